/*
 * Shows the subscribers of one list as a paged timeline, reusing the TimelineActivity machinery
 * with FriendsLoader as the load task. onCreate takes the owner screen name and slug from a
 * serialized list in the intent or from two string extras. In the second case it looks the list up
 * in the shared holder or starts a FetchListTask, whose result comes back through onListModified.
 * Every request builder sends owner_screen_name and slug. Paging is by cursor: prevCursor feeds
 * buildMaxIdParams and nextCursor feeds buildSinceParams. onTimelineLoaded merges the loaded users
 * into the adapter, queues avatar downloads and sets the footer and paging state.
 */
package jp.r246.twicca.lists.subscribers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.friendships.CursorCallback;
import jp.r246.twicca.friendships.FriendsLoader;
import jp.r246.twicca.lists.FetchListTask;
import jp.r246.twicca.lists.ListModifiedCallback;
import jp.r246.twicca.lists.adapter.ListItemStore;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.listcache.SharedListsHolder;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class ListSubscribers extends TimelineActivity implements CursorCallback, ListModifiedCallback {
    /**
     * Holds the last cursor passed to onNextCursor; buildMaxIdParams sends it to fetch the next
     * page, starting from -1.
     */
    private long prevCursor = -1;
    /**
     * Sent by buildSinceParams; no code in this class reassigns it, so it stays -1.
     */
    private long nextCursor = -1;
    /**
     * Comes from the intent, the shared holder or a successful onListModified; while it is null,
     * buildTwitterUrl returns null.
     */
    private TwitterList list;
    /**
     * Together with listSlug, identifies the list in every request built by this class.
     */
    private String ownerScreenName;
    private String listSlug;

    @Override protected final int getLayoutId() {
        return R.layout.timeline_no_menu;
    }

    @Override protected final TimelineLoadTask newLoadTask(
            OAuthSigner request, int pageSize, int maxPage) {
        // The loader gets this activity, which implements CursorCallback, so cursors can come back
        // through onNextCursor.
        return new FriendsLoader(this, request, pageSize, maxPage);
    }

    @SuppressWarnings("unchecked")
    @Override public final void onTimelineLoaded(int since, ArrayList newTweets, int fetched) {
        // Clearing the finished task means onListModified will not try to cancel it later.
        refreshTask = null;

        boolean success = false;
        final HashMap<String, String> imageUrlMap = new HashMap<String, String>();
        final int newTweetsSize = newTweets.size();
        int i;

        switch (since) {
        case 1:
        case 3:
            success = true;

            // A refresh rebuilds the list from scratch, inserting the new items in server order.
            timelineAdapter.clear();
            for (i = 0; i < newTweetsSize; i++) {
                Tweet tweet = (Tweet) newTweets.get(i);

                timelineAdapter.insert(i, tweet);
                timelineAdapter.notifyDataSetChanged();

                // The avatar URL is keyed to its file-safe
                // name so each URL is downloaded once per load.
                String imageUrl = tweet.thumbnailUrl;
                imageUrlMap.put(imageUrl, TweetParser.toFileSafeName(imageUrl));
            }

            // The newest id is saved only when it is greater than the stored one, so an older
            // refresh never moves it back.
            long lastReadId = timelineState.getLatestId();
            int tweetsNum = timelineAdapter.getCount();
            if (tweetsNum > 0) {
                long currentNewestId = timelineAdapter.getItemId(0);
                if (currentNewestId > lastReadId) {
                    timelineState.setLatestId(currentNewestId);
                    timelineState.save();
                }

                // Trims the list back to one page; removing index pageSize repeatedly shifts later
                // items down, so 25 items with pageSize 20 loses 5.
                if (newTweetsSize > 0 && tweetsNum > pageSize) {
                    for (i = pageSize; i < tweetsNum; i++) {
                        timelineAdapter.removeAt(pageSize);
                    }
                }
            }

            hasMoreItems = true;

            // After a refresh, the selection is reset and the view jumps to the top.
            timelineList.clearChoices();
            timelineAdapter.notifyDataSetChanged();
            updateSelectionOverlay();
            timelineList.setSelection(0);

            break;
        case 2:
            // Appends the page at the end. An empty page counts as failure, which hides the footer
            // and stops paging below.
            for (i = 0; i < newTweetsSize; i++) {
                Tweet tweet = (Tweet) newTweets.get(i);
                timelineAdapter.add(tweet);
                timelineAdapter.notifyDataSetChanged();

                String imageUrl = tweet.thumbnailUrl;
                imageUrlMap.put(imageUrl, TweetParser.toFileSafeName(imageUrl));
            }
            success = (newTweetsSize != 0);
            break;
        default:
            success = true;
            break;
        }

        // A download starts only if at least one URL was collected and a cache directory exists;
        // the map goes in as the task's single parameter.
        if (imageUrlMap.size() > 0) {
            // cache image
            File imageCacheDir = TwiccaApplication.getCacheDirectory();
            if (imageCacheDir != null) {
                imageCacheTask = new DownloadTask(this, imageCacheDir);
                @SuppressWarnings("unchecked")
                HashMap<String, String>[] imageLoadParam = new HashMap[1];
                imageLoadParam[0] = imageUrlMap;
                imageCacheTask.execute(imageLoadParam);
            }
        }

        hideLoadingViews();

        if (timelineAdapter.getCount() > 0) {
            // When auto-paging is on but not always on, paging stops once the last item's id is at
            // or below the stored read id; for example, read id 500 and last id 480 sets
            // hasMoreItems false.
            if (autoPager && !autoPagerAlways) {
                long readFromId = timelineState.getReadId();

                Tweet obj = (Tweet) timelineAdapter
                        .getItem(timelineAdapter.getCount() - 1);
                if (obj.tweetId <= readFromId) {
                    hasMoreItems = false;
                }
            }
        }

        headerLoading.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);

        if (success) {
            // The footer is hidden only while auto-paging is on and more items are expected;
            // otherwise it shows so the user can load more manually.
            if (autoPager & hasMoreItems) {
                readMoreFooter.setVisibility(View.GONE);
            } else {
                readMoreFooter.setVisibility(View.VISIBLE);
            }
        } else {
            readMoreFooter.setVisibility(View.GONE);
            hasMoreItems = false;
        }
    }

    @Override public final void onNextCursor(long cursor) {
        // Only prevCursor is updated, so only the max-id request moves forward through pages.
        prevCursor = cursor;
    }

    /**
     * Ignores since and sends count 0 plus the list's owner and slug.
     */
    @Override protected final OAuthSigner buildPagingParams(int since) {

        final OAuthSigner request = OAuthSigner.create();
        request.addParameter("include_entities", "t");
        request.addParameter("count", "0");
        request.addParameter("owner_screen_name", this.ownerScreenName);
        request.addParameter("slug", this.listSlug);

        return request;
    }

    @Override public final void onListModified(int statusCode, TwitterList list) {
        // 200 and 201 both accept the returned list and retitle the screen. 404 and any other code
        // cancel a pending refresh and close the activity, after a toast or showError
        // respectively.
        if (statusCode == 201 || statusCode == 200) {
            this.list = list;
            // Fills the %%full_name%% placeholder in the title template with the list's full name.
            setTitle(getString(R.string.TWICCA_FULL_NAME_FOLLOWERS).replace(
                    "%%full_name%%", this.list.fullName));
        } else if (statusCode == 404) {
            Toast.makeText(this, getString(R.string.LIST_NOT_FOUND), Toast.LENGTH_SHORT).show();
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            finish();
        } else {
            showError(statusCode);
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            finish();
        }
    }

    @Override protected final String buildTwitterUrl() {
        // A web link exists only for a known list that is not private; otherwise null.
        if (list != null && list.mode != TweetParser.modePrivate) {
            return "http://twitter.com/" + list.screenName + "/" + list.slug + "/subscribers";
        } else {
            return null;
        }
    }

    @Override protected final String getTimelineUrlPath() {
        return TwitterEndpoints.listSubscribersUrl();
    }

    @Override protected final StateStore createScrollState() {
        return new NullStateStore();
    }

    @Override protected final int getTimelineType() {
        return 12;
    }

    @Override protected final View createListHeader() {
        return null;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A serialized list gives everything at once. Otherwise both the screen name and slug
        // extras are required, and with neither form present the activity finishes right after
        // creation.
        if (intent.hasExtra("jp.r246.twicca.LIST")) {
            list = (TwitterList) intent.getSerializableExtra("jp.r246.twicca.LIST");
            ownerScreenName = list.screenName;
            listSlug = list.slug;
            super.onCreate(savedInstanceState);

            setTitle(getString(R.string.TWICCA_FULL_NAME_FOLLOWERS).replace(
                    "%%full_name%%", list.fullName));
        } else if (intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")
                && intent.hasExtra("jp.r246.twicca.LIST_SLUG")) {
            super.onCreate(savedInstanceState);
            ownerScreenName = intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
            // Strips both the ASCII and the full-width at sign, so "@alice" becomes "alice".
            ownerScreenName = ownerScreenName.replaceAll("[＠@]", "");
            listSlug = intent.getStringExtra("jp.r246.twicca.LIST_SLUG");
            // The shared holder is used only if it has loaded and contains the list; in every
            // other case a FetchListTask fetches it and reports to onListModified.
            ListItemStore holder = SharedListsHolder.getInstance();
            if (holder.loaded) {
                list = holder.findByOwnerAndSlug(ownerScreenName, listSlug);
                if (list == null) {
                    FetchListTask task = new FetchListTask(this, OAuthSigner.create(),
                            ownerScreenName, listSlug);
                    task.execute(new String[0]);
                }
            } else {
                FetchListTask task = new FetchListTask(this, OAuthSigner.create(),
                        ownerScreenName, listSlug);
                task.execute(new String[0]);
            }
        } else {
            super.onCreate(savedInstanceState);
            finish();
        }
    }

    @Override protected final OAuthSigner buildSinceParams() {

        final OAuthSigner request = OAuthSigner.create();
        request.addParameter("count", String.valueOf(pageSize));
        // Sends nextCursor with a page-sized count.
        request.addParameter("cursor", String.valueOf(nextCursor));
        request.addParameter("owner_screen_name", this.ownerScreenName);
        request.addParameter("slug", this.listSlug);
        request.addParameter("include_entities", "t");

        return request;
    }

    @Override protected final OAuthSigner buildMaxIdParams() {

        final OAuthSigner request = OAuthSigner.create();
        request.addParameter("count", String.valueOf(pageSize));
        // Sends prevCursor, the last cursor the loader reported, to fetch the following page.
        request.addParameter("cursor", String.valueOf(prevCursor));
        request.addParameter("owner_screen_name", this.ownerScreenName);
        request.addParameter("slug", this.listSlug);
        request.addParameter("include_entities", "t");

        return request;
    }
}
