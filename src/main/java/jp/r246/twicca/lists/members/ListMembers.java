/*
 * Timeline activity that lists the members of one list, loaded through FriendsLoader and paged by
 * cursor. The list is given either as a serialized TwitterList extra or as an owner screen name
 * plus slug. In the second case it is looked up in the shared list cache, or fetched by
 * FetchListTask, whose result comes back through onListModified. onListModified sets the title, or
 * closes the activity on an error. The owner and slug fields go into every request builder.
 * onTimelineLoaded merges each loaded page into the adapter, trims it, queues thumbnail downloads
 * and decides whether the read-more footer shows.
 */
package jp.r246.twicca.lists.members;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.listcache.SharedListsHolder;
import jp.r246.twicca.friendships.CursorCallback;
import jp.r246.twicca.friendships.FriendsLoader;
import jp.r246.twicca.lists.FetchListTask;
import jp.r246.twicca.lists.ListModifiedCallback;
import jp.r246.twicca.lists.adapter.ListItemStore;
import jp.r246.twicca.lists.adapter.TwitterList;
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
 * リストメンバー用Activityクラス
 */
public class ListMembers extends TimelineActivity implements CursorCallback,
        ListModifiedCallback {
    private TwitterList list;
    private String ownerScreenName;
    private String slug;
    /**
     * -1 asks the cursored API for its first page. onNextCursor replaces it with the cursor for
     * the following page.
     */
    private long nextCursor = -1;
    private long prevCursor = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.timeline_no_menu;
    }

    @Override
    protected TimelineLoadTask newLoadTask(OAuthSigner request,
            int pagingMode, int pageSize) {
        // The activity is passed in and implements CursorCallback. onNextCursor keeps the cursor
        // that buildMaxIdParams sends next.
        return new FriendsLoader(this, request, pagingMode, pageSize);
    }

    @Override
    public void onTimelineLoaded(int pagingMode, ArrayList tweets, int statusCode) {
        // The task has finished, so it is cleared; onListModified then has nothing to cancel.
        refreshTask = null;
        boolean loaded = false;
        int resultCount = tweets.size();

        HashMap<String, String> urlList = new HashMap<String, String>();

        // 新しく取得したツイートデータをタイムラインに追加
        if (pagingMode == 1 || pagingMode == 3) {
            // prepend
            timelineAdapter.clear();
            // Modes 1 and 3 clear the adapter and insert the rows in their returned order, mode 2
            // appends them, and any other mode only counts as loaded.
            for (short i = 0; i < resultCount; i++) {
                Tweet item = (Tweet) (tweets.get(i));
                timelineAdapter.insert(i, item);
                timelineAdapter.notifyDataSetChanged();
                String url = item.thumbnailUrl;
                // Keys are thumbnail URLs, so a URL repeated across rows is queued for download
                // once.
                urlList.put(url, TweetParser.toFileSafeName(url));
            }

            // The saved latest id only moves forward. For example, a state of 100 with a first row
            // of 120 saves 120, but a first row of 90 leaves it at 100.
            final long stateLatestId = timelineState.getLatestId();
            int adapterCount = timelineAdapter.getCount();
            if (adapterCount > 0) {
                long adapterLatestId = timelineAdapter.getItemId(0);
                if (adapterLatestId > stateLatestId) {
                    timelineState.setLatestId(adapterLatestId);
                    timelineState.save();
                }
                // Trims back to one page by removing index pageSize again and again. For example,
                // with pageSize 20 and 25 rows, five removals leave 20.
                if (resultCount > 0 && adapterCount > pageSize) {
                    for (int j = pageSize; j < adapterCount; j++) {
                        timelineAdapter.removeAt(pageSize);
                    }
                }
            }
            hasMoreItems = true;
            timelineList.clearChoices();
            timelineAdapter.notifyDataSetChanged();
            updateSelectionOverlay();

            // After a replace, the list scrolls back to the first row.
            timelineList.setSelection(0);

            loaded = true;
        } else if (pagingMode == 2) {
            // append
            for (short i = 0; i < resultCount; i++) {
                Tweet item = (Tweet) (tweets.get(i));
                timelineAdapter.add(item);
                timelineAdapter.notifyDataSetChanged();
                String url = item.thumbnailUrl;
                urlList.put(url, TweetParser.toFileSafeName(url));
            }

            // An empty appended page leaves loaded false. That hides the footer and sets
            // hasMoreItems to false below.
            if (resultCount > 0) {
                loaded = true;
            }
        } else {
            loaded = true;
        }
        // All thumbnails from this load go to one DownloadTask. The task is skipped when there is
        // no cache directory.
        if (urlList.size() > 0) {
            File dir = TwiccaApplication.getCacheDirectory();
            if (dir != null) {
                imageCacheTask = new DownloadTask(this, dir);
                imageCacheTask.execute(new HashMap[]{urlList});
            }
        }

        hideLoadingViews();

        // Show read more
        final int count = timelineAdapter.getCount();
        // With auto paging on but not set to always, paging stops once the last row is already
        // read. For example, a read id of 500 and a last tweetId of 480 set hasMoreItems to false.
        if (count > 0 && autoPager && !autoPagerAlways) {
            long lastReadId = timelineState.getReadId();
            long latestId = ((Tweet) (timelineAdapter.getItem(count - 1))).tweetId;
            if (latestId <= lastReadId) {
                hasMoreItems = false;
            }
        }
        headerLoading.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);

        if (loaded) {
            // The footer is hidden when auto paging will fetch more on its own, and shown as a
            // manual read-more otherwise.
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

    @Override
    public void onNextCursor(long cursor) {
        nextCursor = cursor;
    }

    @Override
    protected OAuthSigner buildPagingParams(int pagingMode) {
        // This builder sends owner and slug but no cursor, unlike the since and max-id builders.
        OAuthSigner request = OAuthSigner.create();
        request.addParameter("include_entities", "t");
        request.addParameter("count", "0");
        request.addParameter("owner_screen_name", ownerScreenName);
        request.addParameter("slug", slug);

        return request;
    }

    @Override
    public void onListModified(int statusCode, TwitterList modifiedList) {
        // 200 or 201 adopts the fetched list. 404 and every other status cancel any running load
        // and close the activity; 404 gets its own not-found message.
        switch (statusCode) {
        case HttpURLConnection.HTTP_CREATED:
        case HttpURLConnection.HTTP_OK:
            list = modifiedList;
            // The string resource carries a %%full_name%% placeholder, which is filled with the
            // list's full name.
            setTitle(this.getString(R.string.TWICCA_FULL_NAME_FOLLOWING).replace("%%full_name%%", list.fullName));
            break;

        case HttpURLConnection.HTTP_NOT_FOUND:
            Toast.makeText(this, this.getString(R.string.LIST_NOT_FOUND), Toast.LENGTH_SHORT).show();
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            finish();
            break;

        default:
            showError(statusCode);
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            finish();
            break;
        }
    }

    @Override
    protected String buildTwitterUrl() {
        // Returns null while the list is still unknown and for private lists; otherwise it builds
        // the list's members page from the owner and slug.
        if (list == null || list.mode == TweetParser.modePrivate) {
            return null;
        } else {
            return "http://twitter.com/" + list.screenName + "/" + list.slug + "/members";
        }
    }

    @Override
    protected String getTimelineUrlPath() {
        return TwitterEndpoints.listMembersUrl();
    }

    @Override
    protected StateStore createScrollState() {
        // Scroll position is not kept for this timeline.
        return new NullStateStore();
    }

    @Override
    protected int getTimelineType() {
        // The list members' timeline type.
        return 11;
    }

    @Override
    protected View createListHeader() {
        // No list header is added.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // In this branch the fields are set before super.onCreate runs; the screen-name branch
        // sets them after it.
        if (intent.hasExtra("jp.r246.twicca.LIST")) {
            TwitterList list = (TwitterList) intent.getSerializableExtra("jp.r246.twicca.LIST");
            this.list = list;
            this.ownerScreenName = list.screenName;
            this.slug = list.slug;
            super.onCreate(savedInstanceState);
            setTitle(this.getString(R.string.TWICCA_FULL_NAME_FOLLOWING).replace("%%full_name%%", list.fullName));

        } else if (intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME") && intent.hasExtra("jp.r246.twicca.LIST_SLUG")) {
            super.onCreate(savedInstanceState);

            String screenName = intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
            // Removes every ASCII or full-width at sign anywhere in the name, so "@name" becomes
            // "name".
            screenName = screenName.replaceAll("[＠@]", "");
            this.ownerScreenName = screenName;

            this.slug = intent.getStringExtra("jp.r246.twicca.LIST_SLUG");

            ListItemStore listCache = SharedListsHolder.getInstance();

            // A loaded cache that has the list avoids a request. Otherwise FetchListTask runs with
            // this activity as its ListModifiedCallback.
            if (listCache.loaded) {
                TwitterList targetList = listCache.findByOwnerAndSlug(this.ownerScreenName, this.slug);
                if (targetList != null) {
                    this.list = targetList;
                } else {
                    FetchListTask fetcher = new FetchListTask(this, OAuthSigner.create(), this.ownerScreenName, this.slug);
                    fetcher.execute(new String[0]);
                }
            } else {
                FetchListTask fetcher = new FetchListTask(this, OAuthSigner.create(), this.ownerScreenName, this.slug);
                fetcher.execute(new String[0]);
            }
        } else {
            // With neither kind of extra, the activity still calls super.onCreate, then closes at
            // once.
            super.onCreate(savedInstanceState);
            this.finish();
        }
    }

    @Override
    protected OAuthSigner buildSinceParams() {
        OAuthSigner request = OAuthSigner.create();
        // Uses prevCursor, while buildMaxIdParams uses nextCursor. Both request pageSize rows.
        request.addParameter("count", String.valueOf(pageSize));
        request.addParameter("cursor", String.valueOf(prevCursor));
        request.addParameter("owner_screen_name", ownerScreenName);
        request.addParameter("slug", slug);
        request.addParameter("include_entities", "t");

        return request;
    }

    @Override
    protected OAuthSigner buildMaxIdParams() {
        OAuthSigner request = OAuthSigner.create();
        request.addParameter("count", String.valueOf(pageSize));
        request.addParameter("cursor", String.valueOf(nextCursor));
        request.addParameter("owner_screen_name", ownerScreenName);
        request.addParameter("slug", slug);
        request.addParameter("include_entities", "t");

        return request;
    }
}
