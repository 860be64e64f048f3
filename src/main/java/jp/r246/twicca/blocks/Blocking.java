package jp.r246.twicca.blocks;

import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.users.UserListTimeline;

/**
 * The users the signed-in account blocks on API 1 (blocks/blocking), which returns a bare array
 * paged by page number. Started from the timeline menu in place of BlocksList.
 */
public class Blocking extends BlocksList {
    /**
     * Page the next older load asks for.
     */
    private int page = 1;

    @Override
    protected TimelineLoadTask newLoadTask(OAuthSigner request, int direction, int insertPosition) {
        // Uses UserListTimeline instead of the parent's FriendsLoader, as this endpoint has no
        // cursor.
        return new UserListTimeline(this, request, direction, insertPosition);
    }

    @Override
    protected String getTimelineUrlPath() {
        return TwitterEndpoints.blockingUrl();
    }

    @Override
    protected OAuthSigner buildSinceParams() {
        OAuthSigner request = OAuthSigner.create();
        // A newer load or reload starts again from page 1; a non-empty result then moves page to 2
        // for the next older load.
        page = 1;
        request.addParameter("page", String.valueOf(page));
        request.addParameter("include_entities", "t");
        return request;
    }

    @Override
    protected OAuthSigner buildMaxIdParams() {
        OAuthSigner request = OAuthSigner.create();
        // Reads the page hasMorePages last advanced to, without changing it.
        request.addParameter("page", String.valueOf(page));
        request.addParameter("include_entities", "t");
        return request;
    }

    @Override
    protected boolean hasMorePages(int loadedCount) {
        // Each load moves on to the next page; an empty page ends the list.
        page++;
        // Always true, so only an empty page hides the read-more footer.
        return true;
    }
}
