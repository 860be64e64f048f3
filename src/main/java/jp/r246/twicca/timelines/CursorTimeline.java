/*
 * Base for timelines that page with a server-supplied cursor value instead of status IDs.
 * buildSinceParams sends cursorMarker and buildMaxIdParams sends the latest nextCursor received
 * through onNextCursor. Subclasses add endpoint-specific parameters through applyTopParams and
 * applyBottomParams. onTimelineLoaded replaces the adapter contents for modes 1 and 3 and appends
 * for mode 2. Each tweet's location is paired with a file-safe name, and those pairs go to a
 * DownloadTask that fills the image cache. nextCursor starts at -1 in onCreate, and a value of 0
 * ends paging.
 */
package jp.r246.twicca.timelines;

import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.friendships.CursorCallback;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.model.Tweet;

public abstract class CursorTimeline extends TimelineActivity implements CursorCallback {

    /**
     * Never reassigned in this class, so every refresh request sends cursor=-1.
     */
    private long cursorMarker = -1;
    /**
     * Last cursor passed to onNextCursor; it is -1 after onCreate and 0 once there are no further
     * pages.
     */
    private long nextCursor;

    @Override
    public void onTimelineLoaded(int mode, ArrayList results, int limit) {
        refreshTask = null;

        Tweet tweet;
        HashMap<String, String> urls = new HashMap<String, String>();
        int count = results.size();

        // Modes 1 and 3 rebuild the list from scratch; mode 2 adds a following page at the end.
        if (mode == 1 || mode == 3) {
            short l;

            timelineAdapter.clear();
            for (l = 0; l < count; l++) {
                tweet = (Tweet) results.get(l);
                timelineAdapter.insert(l, tweet);
                timelineAdapter.notifyDataSetChanged();

                String location = tweet.location;
                // Keyed by location, so tweets that share a location produce a single download
                // entry.
                urls.put(location, TweetParser.toFileSafeName(location));
            }

            // Remember the newest ID, then trim the list down to pageSize items.
            long pivot = timelineState.getLatestId();
            if ((count = timelineAdapter.getCount()) > 0) {
                long itemId = timelineAdapter.getItemId(0);
                // The saved latest ID only moves forward. With pivot 100, a first item of 120 is
                // saved, while a first item of 90 leaves 100 in place.
                if (itemId > pivot) {
                    timelineState.setLatestId(itemId);
                    timelineState.save();
                }

                // Trimming runs only when this load inserted something. Removing at index pageSize
                // count-pageSize times drops the tail; for example, 5003 items with pageSize 5000
                // lose 3.
                if (l > 0) {
                    if (count > pageSize) {
                        for (int n = pageSize; n < count; n++) {
                            timelineAdapter.removeAt(pageSize);
                        }
                    }
                }
            }

            // After a refresh, more items are assumed until onNextCursor reports 0.
            hasMoreItems = true;
            timelineList.clearChoices();
            timelineAdapter.notifyDataSetChanged();
            updateSelectionOverlay();
            timelineList.setSelection(0);
        } else if (mode == 2) {
            for (short l = 0; l < count; l++) {
                tweet = (Tweet) results.get(l);
                timelineAdapter.add(tweet);
                timelineAdapter.notifyDataSetChanged();

                String location = tweet.location;
                urls.put(location, TweetParser.toFileSafeName(location));
            }
        }

        if (urls.size() > 0) {
            File cacheRoot = TwiccaApplication.getCacheDirectory();
            // With no cache directory, images are not prefetched, but the list still updates.
            if (cacheRoot != null) {
                imageCacheTask = new DownloadTask(this, cacheRoot);
                imageCacheTask.execute(new HashMap[]{urls});
            }
        }

        hideLoadingViews();
        headerLoading.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);
    }

    public abstract OAuthSigner applyBottomParams(OAuthSigner params);

    public abstract OAuthSigner applyTopParams(OAuthSigner params);

    @Override
    public final void onNextCursor(long nextCursor) {
        this.nextCursor = nextCursor;

        // A cursor of 0 hides the read-more footer and stops further paging. Otherwise the footer
        // is hidden under autoPager and shown for manual loading.
        if (this.nextCursor == 0) {
            readMoreFooter.setVisibility(View.GONE);
            hasMoreItems = false;
        } else if (autoPager) {
            readMoreFooter.setVisibility(View.GONE);
        } else
            readMoreFooter.setVisibility(View.VISIBLE);
    }

    @Override
    protected final OAuthSigner buildPagingParams(int limit) {
        return OAuthSigner.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.nextCursor = -1;
    }

    @Override
    protected final OAuthSigner buildSinceParams() {
        OAuthSigner params = OAuthSigner.create();
        params.addParameter("cursor", String.valueOf(cursorMarker));

        return applyTopParams(params);
    }

    @Override
    protected final OAuthSigner buildMaxIdParams() {
        OAuthSigner params = OAuthSigner.create();
        params.addParameter("cursor", String.valueOf(nextCursor));

        return applyBottomParams(params);
    }

    @Override
    public final void reloadTimeline() {
        super.reloadTimeline();

        // Runs after the base reload and raises pageSize to at least 5000, which is the cap used
        // by the trimming in onTimelineLoaded. For example, 200 becomes 5000, while 6000 is left
        // unchanged.
        if (pageSize < 5000) pageSize = 5000;
    }

}
