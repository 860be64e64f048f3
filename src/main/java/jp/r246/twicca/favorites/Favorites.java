/*
 * Shows one user's favorite tweets as a timeline screen built on TimelineActivity. onCreate reads
 * the screen name from the launching intent and closes the activity when the extra is absent.
 * Every request builder below then adds that name as the "id" parameter, so paging, newer and
 * older loads all ask for the same user's favorites. loadNewer empties the adapter before handing
 * off to the base refresh, so a refresh starts from an empty list.
 */
package jp.r246.twicca.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.r246.twicca.R;
import jp.r246.twicca.net.Sha1Util;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class Favorites extends TimelineActivity {

    /**
     * Target user screen name.
     */
    String screenName;

    /**
     * Key derived from the target user screen name.
     */
    String userKey;

    @Override
    protected final int getLayoutId() {
        return R.layout.timeline_mentions;
    };

    @Override
    protected final TimelineLoadTask newLoadTask(OAuthSigner user, int position, int mode) {
        return new TimelineLoadTask(this, user, position, mode);
    }

    /**
     * Takes the base paging signer and adds the screen name as "id". The since and max-id builders
     * below do the same, so each kind of request names the user whose favorites are loaded.
     */
    @Override
    protected final OAuthSigner buildPagingParams(int page) {
        OAuthSigner user = super.buildPagingParams(page);
        user.addParameter("id", screenName);
        return user;
    }

    @Override
    protected final String getTimelineUrlPath() {
        return TwitterEndpoints.favoritesUrl();
    }

    @Override
    protected final String buildTwitterUrl() {
        return "http://twitter.com/" + screenName + "/favorites";
    }

    @Override
    protected final StateStore createScrollState() {
        return new NullStateStore();
    }

    @Override
    protected final int getTimelineType() {
        return 3;
    }

    @Override
    protected final View createListHeader() {
        return null;
    }

    @Override
    protected final OAuthSigner buildSinceParams() {
        OAuthSigner user = super.buildSinceParams();
        user.addParameter("id", screenName);
        return user;
    }

    @Override
    protected final OAuthSigner buildMaxIdParams() {
        final OAuthSigner user = super.buildMaxIdParams();
        user.addParameter("id", screenName);
        return user;
    }

    /**
     * Runs only when no refresh task is in progress, so repeated requests while loading do
     * nothing. It shows the spinning header, hides both footers, and clears the adapter before
     * calling the base load.
     */
    @Override
    protected final void loadNewer() {
        if (refreshTask == null) {
            headerLoadingIcon.clearAnimation();
            rotateAnimation.reset();
            headerLoading.setVisibility(View.VISIBLE);
            headerLoadingIcon.startAnimation(rotateAnimation);
            footerLoading.setVisibility(View.GONE);
            readMoreFooter.setVisibility(View.GONE);
            timelineList.requestLayout();
            // Clearing and notifying here empties the visible list at once, before the base class
            // starts its load.
            timelineAdapter.clear();
            timelineAdapter.notifyDataSetChanged();
            super.loadNewer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent i = getIntent();
        // Without a screen name there is nothing to load, so the activity closes right after the
        // base setup runs.
        if (!i.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
            // odd request, so we finish it
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        screenName = i.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
        userKey = Sha1Util.sha1Hex(screenName);

        // screenName is assigned before the base setup, so the overrides above already have it if
        // that setup calls them.
        super.onCreate(savedInstanceState);
        // Any %%screen_name%% placeholder in the title string is replaced with the user's screen
        // name.
        setTitle(getString(R.string.TWICCA_SCREEN_NAME_S_FAVORITE).replace("%%screen_name%%", screenName));

        // Set button listeners.
        findViewById(R.id.MenuStatusUpdateButton).setOnClickListener(this);
    }

}
