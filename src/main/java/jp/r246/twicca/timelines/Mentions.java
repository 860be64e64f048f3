/*
 * The mentions timeline on TimelineActivity, with its own layout, endpoint, "mentions" scroll
 * state and mentions.cache file. It adds include_rts=0 to all three request builders. It uses bit
 * 2 of "notification.status" for unseen mentions. While that bit is set, reloadTimeline and
 * onLoaded fetch only newer items, and a completed load clears the bit and refreshes
 * notifications. reloadTimeline also puts the user's @name into the window title.
 */
package jp.r246.twicca.timelines;

import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.notification.Notifications;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.state.PrefsStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class Mentions extends TimelineActivity {

    @Override
    protected final int getLayoutId() {
        return R.layout.timeline_mentions;
    }

    @Override
    protected final TimelineLoadTask newLoadTask(OAuthSigner request, int mode, int limit) {
        return new TimelineLoadTask(this, request, mode, limit);
    }

    @Override
    public final void onTimelineLoaded(int mode, ArrayList results, int limit) {
        super.onTimelineLoaded(mode, results, limit);

        int status = prefs.getInt("notification.status", 0);

        if ((status & 2) > 0) {
            // status & 5 clears bit 2 and keeps bits 1 and 4, so 7 becomes 5.
            prefsEditor.putInt("notification.status", status & 5);
            prefsEditor.commit();

            clearNotifications(this);
            Notifications.show(this, 1);
        }
    }

    @Override
    public final void onLoaded(boolean status, ArrayList results) {
        super.onLoaded(status, results);

        // When no refresh task is held and the mentions bit is still set, newer items are fetched
        // right after loading.
        if (refreshTask == null) {
            if ((prefs.getInt("notification.status", 0) & 2) > 0) {
                overlayMenu.setVisibility(View.GONE);
                loadNewer();
            }
        }
    }

    @Override
    protected final OAuthSigner buildPagingParams(int limit) {
        OAuthSigner params = super.buildPagingParams(limit);
        // include_rts=0 is added here and in the since and max-id builders, so every request
        // carries it.
        params.addParameter("include_rts", "0");
        return params;
    }

    @Override
    protected final String getTimelineUrlPath() {
        return TwitterEndpoints.mentionsUrl();
    }

    @Override
    protected final StateStore createScrollState() {
        return new PrefsStateStore(this, "mentions");
    }

    @Override
    protected final int getTimelineType() {
        // Mentions is type 1; the home screen returns 0.
        return 1;
    }

    @Override
    protected final View createListHeader() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.MenuStatusUpdateButton).setOnClickListener(this);
    }

    @Override
    protected final OAuthSigner buildSinceParams() {
        OAuthSigner params = super.buildSinceParams();
        params.addParameter("include_rts", "0");
        return params;
    }

    @Override
    protected final OAuthSigner buildMaxIdParams() {
        OAuthSigner params = super.buildMaxIdParams();
        params.addParameter("include_rts", "0");

        return params;
    }

    @Override
    public final void reloadTimeline() {
        // The placeholder %%screen_name%% in the string resource is replaced. For example, user
        // abc yields "@abc" in the title.
        String screenName = "@" + getScreenName();
        setTitle(getString(R.string.TWICCA_MENTIONING_SCREEN_NAME).replace("%%screen_name%%", screenName));

        // Clears bit 2 from notificationTargets and keeps bits 1 and 4, so 7 becomes 5.
        notificationTargets &= 5;

        // Fetching only newer items needs items already on screen; an empty list always gets a
        // full reload.
        if (timelineAdapter.getCount() > 0) {
            if ((prefs.getInt("notification.status", 0) & 2) > 0) {
                overlayMenu.setVisibility(View.GONE);
                loadNewer();
            } else {
                super.reloadTimeline();
            }
        } else {
            super.reloadTimeline();
        }
    }

    @Override
    protected final File getCacheFile() {
        return new File(getCacheRoot(), "mentions.cache");
    }

}
