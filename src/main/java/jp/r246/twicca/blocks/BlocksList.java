/*
 * Lists blocked users with cursor paging: FriendsLoader does the load, onNextCursor stores the
 * cursor an older load will send, and onTimelineLoaded fills the adapter and picks the footer
 * state. A newer load or reload always asks for cursor -1, while an older load sends the stored
 * nextCursor. hasMorePages decides whether the read-more footer stays, and Blocking overrides it
 * and the parameter builders to page by number instead.
 */
package jp.r246.twicca.blocks;

import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.friendships.CursorCallback;
import jp.r246.twicca.friendships.FriendsLoader;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;

/**
 * The users the signed-in account blocks (API 1.1 blocks/list), paged with a cursor. Started from
 * the timeline menu.
 */
public class BlocksList extends TimelineActivity implements CursorCallback {
    /**
     * -1 asks for the first page; 0 means there are no more pages.
     */
    private long nextCursor = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.timeline_no_menu;
    }

    @Override
    protected TimelineLoadTask newLoadTask(OAuthSigner request, int direction, int insertPosition) {
        return new FriendsLoader(this, request, direction, insertPosition);
    }

    @Override
    public void onNextCursor(long cursor) {
        // Called through CursorCallback; the stored value is what buildMaxIdParams sends next and
        // what hasMorePages tests.
        nextCursor = cursor;
    }

    @Override
    protected String getTimelineUrlPath() {
        return TwitterEndpoints.blocksListUrl();
    }

    @Override
    protected StateStore createScrollState() {
        return new NullStateStore();
    }

    @Override
    protected int getTimelineType() {
        return 20;
    }

    @Override
    protected View createListHeader() {
        return null;
    }

    @Override
    protected String buildTwitterUrl() {
        return "http://twitter.com/settings/blocked";
    }

    @Override
    protected OAuthSigner buildSinceParams() {
        OAuthSigner request = OAuthSigner.create();
        // Always the first page, whatever nextCursor holds, so a newer load or reload restarts the
        // list.
        request.addParameter("cursor", "-1");
        request.addParameter("include_entities", "t");
        return request;
    }

    @Override
    protected OAuthSigner buildMaxIdParams() {
        OAuthSigner request = OAuthSigner.create();
        // If no cursor has been reported yet, nextCursor is still -1 and this asks for the first
        // page again.
        request.addParameter("cursor", String.valueOf(nextCursor));
        request.addParameter("include_entities", "t");
        return request;
    }

    /**
     * Whether a further page can be asked for after the last load.
     */
    protected boolean hasMorePages(int loadedCount) {
        // loadedCount is not used here; Blocking overrides this method to advance its page number
        // instead.
        return nextCursor != 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.BLOCKING_USERS));
    }

    @Override
    public void onTimelineLoaded(int direction, ArrayList users, int insertPosition) {
        // Drops the reference to the finished load before the list is rebuilt.
        refreshTask = null;
        HashMap<String, String> urls = new HashMap<String, String>();

        // A newer load (1) or a reload (3) starts the list again; an older load (2) appends.
        if (direction == 1 || direction == 3) {
            timelineAdapter.clear();
        }
        for (int i = 0; i < users.size(); i++) {
            Tweet user = (Tweet) users.get(i);
            timelineAdapter.add(user);
            // Keyed by thumbnail URL, so users sharing one thumbnail lead to a single download;
            // the value is the file-safe cache name.
            urls.put(user.thumbnailUrl, TweetParser.toFileSafeName(user.thumbnailUrl));
        }
        timelineAdapter.notifyDataSetChanged();

        if (urls.size() > 0) {
            File dir = TwiccaApplication.getCacheDirectory();
            // With no cache directory, no download task starts and thumbnails are not cached.
            if (dir != null) {
                imageCacheTask = new DownloadTask(this, dir);
                imageCacheTask.execute(new HashMap[]{urls});
            }
        }

        hideLoadingViews();
        headerLoading.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);
        // The size test comes first, so hasMorePages runs only for a non-empty page. For example,
        // 20 users with nextCursor 0 hide the footer and set hasMoreItems to false, and an empty
        // page does so whatever the cursor.
        if (users.size() > 0 && hasMorePages(users.size())) {
            readMoreFooter.setVisibility(View.VISIBLE);
        } else {
            readMoreFooter.setVisibility(View.GONE);
            hasMoreItems = false;
        }
    }
}
