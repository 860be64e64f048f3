/*
 * Lists the people a user follows in two stages: a loader task fetches a page of user ids with a
 * cursor, and the base timeline looks those ids up in batches through the users lookup endpoint.
 * loadOlder chooses between fetching ids and looking up users from userIds, offset and cursor.
 * onIdsLoaded installs each id page and re-enters loadOlder, buildMaxIdParams sends the current id
 * slice, and onTimelineLoaded reorders the users and moves offset on. A used-up page with cursor 0
 * ends paging.
 */
package jp.r246.twicca.friendships;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class Following extends TimelineActivity implements View.OnClickListener, IdsCallback {

    private String screenName;
    /**
     * Set while an id page is loading and cleared by onIdsLoaded, so loadOlder never runs two id
     * fetches at once.
     */
    private FollowerIdsTask loader;
    /**
     * Ids of the current page as strings; null until the first page arrives.
     */
    private ArrayList userIds;
    /**
     * -1 before any id page, then the cursor that came with the latest page; 0 stops further id
     * fetches.
     */
    private long cursor = -1;
    /**
     * Position in userIds of the next id to look up.
     */
    private int offset = 0;

    @Override
    protected final int getLayoutId() {
        return R.layout.timeline_no_menu;
    }

    @Override
    protected final TimelineLoadTask newLoadTask(OAuthSigner oauth, int direction, int priority) {
        return new UsersLoader(this, oauth, direction,priority);
    }

    @Override
    public final void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected final OAuthSigner buildPagingParams(int direction) {
        return OAuthSigner.create();
    }

    @Override
    protected final String buildTwitterUrl() {
        return "http://twitter.com/" + screenName + "/following";
    }

    @Override
    protected final String getTimelineUrlPath() {
        return TwitterEndpoints.lookupUsersUrl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // finish() returns, so onCreate must still call through to super before leaving early.
        if (!intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        screenName = intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");

        super.onCreate(savedInstanceState);

        String title = getString(R.string.TWICCA_PEOPLE_SCREEN_NAME_IS_FOLLOWING).replace("%%screen_name%%", screenName); 
        setTitle(title);
        // Resetting cursor and clearing the list starts the screen empty and from the first id
        // page.
        cursor = -1;
        timelineAdapter.clear();
        timelineAdapter.notifyDataSetChanged();
        overlayMenu.setVisibility(View.GONE);
    }

    @Override
    protected final StateStore createScrollState() {
        return new NullStateStore();
    }

    @Override
    protected final int getTimelineType() {
        return 7;
    }

    @Override
    protected final View createListHeader() {
        return null;
    }

    @Override
    protected final OAuthSigner buildSinceParams() {
        return OAuthSigner.create();
    }

    @Override
    protected final OAuthSigner buildMaxIdParams() {
        OAuthSigner params = OAuthSigner.create();
        if (userIds != null) {
            StringBuffer ids = new StringBuffer();
            // The slice is [offset, offset + lookupBatchSize()), clamped to the list size. With
            // pageSize 7 and offset 0, this sends ids 0..6.
            int limit = this.offset + lookupBatchSize();
            if (limit > userIds.size())
                limit = userIds.size();
            for (int i = this.offset; i < limit; i++) {
                if (ids.length() > 0)
                    ids.append(",");
                
                ids.append((String) userIds.get(i));
            }

            params.addParameter("user_id", ids.toString());
        }
        params.addParameter("include_entities", "t");
        return params;
    }

    @Override
    protected final void loadOlder() {
        readMoreFooter.setVisibility(View.GONE);
        // No ids yet: fetch the first id page without a cursor. Page used up: fetch the next page
        // with the stored cursor unless it is 0. Otherwise the base class looks up the next batch.
        if (userIds == null) {
            if (loader == null) {
                loader = new FollowerIdsTask(this, OAuthSigner.create(), screenName);
                loader.execute(new Long[0]);
            }
        }
        else if (offset >= userIds.size()) {
            if (cursor != 0 &&
                loader == null) {
                loader = new FollowerIdsTask(this, OAuthSigner.create(), screenName);
                loader.execute(new Long[]{Long.valueOf(cursor)});
            }
        }
        else {
            super.loadOlder();
        }
    }

    @Override
    protected final void loadNewer() {
        // Newer and older loads use the same forward paging.
        loadOlder();
    }

    @Override
    public final void onIdsLoaded(int direction, ArrayList ids, long cursor) {
        loader = null;
        // A null list means the id fetch failed; the read-more footer is shown so the user can
        // retry.
        if (ids != null) {
            this.cursor = cursor;
            userIds = ids;
            offset = 0;
            // With offset back at 0 this looks up the first batch of the new page.
            loadOlder();
        }
        else {
            headerLoading.setVisibility(View.GONE);
            footerLoading.setVisibility(View.GONE);
            readMoreFooter.setVisibility(View.VISIBLE);
            onTimelineFetched(null);
        }
    }

    /**
     * pageSize capped at 100: 30 gives 30 and 300 gives 100, so 230 ids are looked up at offsets
     * 0, 100 and 200.
     */
    private int lookupBatchSize() {
        return (pageSize <= 100) ? pageSize : 100;
    }

    @Override
    public final void onTimelineLoaded(int direction, ArrayList tweets, int insertPosition) {
        int limit = this.offset + lookupBatchSize();
        if (limit > userIds.size()) {
            limit = userIds.size();
        }

        // Keys are the slice's ids in order, so each returned user takes its id's place. Ids
        // without a user stay null and are skipped, and a user outside the slice is appended.
        // Slice "8","2","4" with users 4, 8 yields 8, 4.
        LinkedHashMap map = new LinkedHashMap();
        for (int i = this.offset; i < limit; i++) {
            map.put(userIds.get(i), null);
        }
        Iterator it = tweets.iterator();
        while (it.hasNext()) {
            Tweet tweet = (Tweet) it.next();
            map.put(String.valueOf(tweet.userId), tweet);
        }

        it = map.keySet().iterator();
        ArrayList sortedTweets = new ArrayList();
        while (it.hasNext()) {
            Tweet tw = (Tweet) map.get(it.next());
            if (tw != null) {
                sortedTweets.add(tw);
            }
        }

        super.onTimelineLoaded(direction, sortedTweets, insertPosition);
        // Advances a full batch even when fewer users came back, so missing ids are not asked for
        // again.
        this.offset += lookupBatchSize();

        if (this.offset >= userIds.size() && 
            cursor == 0) {
            readMoreFooter.setVisibility(View.GONE);
            hasMoreItems = false;
        }
    }
}
