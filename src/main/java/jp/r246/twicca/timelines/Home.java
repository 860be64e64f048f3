/*
 * The home timeline screen on TimelineActivity, supplying its layout, endpoint, "home" scroll
 * state and home.cache file. It ties loading to the "notification.status" preference. While bit 1
 * is set, reloadTimeline and onLoaded fetch only newer items instead of doing a full reload. A
 * completed load clears that bit and refreshes the notifications. Whenever the preference changes,
 * the mentions and direct-message buttons are redrawn from bits 2 and 4, and the polling alarm is
 * rescheduled through PollingService.
 */
package jp.r246.twicca.timelines;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.notification.Notifications;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.polling.PollingService;
import jp.r246.twicca.timelines.state.PrefsStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class Home extends TimelineActivity {

    private ImageButton mentionsButton;
    private ImageButton directMessagesButton;

    // notification.status bits: 1 home, 2 mentions, 4 direct messages
    private void updateNotificationButtons() {
        // Each button gets the "New" theme variant when its bit is set. Status 6 marks both
        // buttons new; status 1 marks neither.
        int status = prefs.getInt("notification.status", 0);
        if ((status & 2) > 0) {
            mentionsButton.setImageResource(ThemeAttributes.getThemeResourceId(Home.this, R.attr.buttonMentionsNew));
        } else {
            mentionsButton.setImageResource(ThemeAttributes.getThemeResourceId(Home.this, R.attr.buttonMentions));
        }

        if ((status & 4) > 0) {
            directMessagesButton.setImageResource(ThemeAttributes.getThemeResourceId(Home.this, R.attr.buttonDirectMessagesNew));
        } else {
            directMessagesButton.setImageResource(ThemeAttributes.getThemeResourceId(Home.this, R.attr.buttonDirectMessages));
        }
        // Called on every status change and every reload, so the alarm is rescheduled each time.
        PollingService.scheduleAlarm(getApplicationContext());
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.timeline_home;
    }

    @Override
    protected final TimelineLoadTask newLoadTask(OAuthSigner request, int mode, int limit) {
        return new TimelineLoadTask(this, request, mode, limit);
    }

    @Override
    public final void onTimelineLoaded(int mode, ArrayList results, int limit) {
        // The base class updates the list first; only then is the home bit cleared.
        super.onTimelineLoaded(mode, results, limit);

        int status = prefs.getInt("notification.status", 0);

        if ((status & 1) > 0) {
            // status & 6 clears bit 1 and keeps bits 2 and 4, so 7 becomes 6.
            prefsEditor.putInt("notification.status", status & 6);
            prefsEditor.commit();

            clearNotifications(this);
            Notifications.show(this, 1);
        }
    }

    @Override
    public final void onLoaded(boolean status, ArrayList results) {
        super.onLoaded(status, results);

        // Only when no refresh task is held and the home bit is still set does this chain a fetch
        // of newer items after the load.
        if (refreshTask == null) {
            if ((prefs.getInt("notification.status", 0) & 1) > 0) {
                overlayMenu.setVisibility(View.GONE);
                loadNewer();
            }
        }
    }

    @Override
    protected final String getTimelineUrlPath() {
        return TwitterEndpoints.homeTimelineUrl();
    }

    @Override
    protected final StateStore createScrollState() {
        return new PrefsStateStore(this, "home");
    }

    @Override
    protected final int getTimelineType() {
        // Home is type 0; the mentions screen returns 1.
        return 0;
    }

    @Override
    protected final View createListHeader() {
        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.MenuStatusUpdateButton).setOnClickListener(this);

        mentionsButton = (ImageButton) findViewById(R.id.MenuMentionsButton);
        mentionsButton.setOnClickListener(this);

        directMessagesButton = (ImageButton) findViewById(R.id.MenuDirectMessageButton);
        directMessagesButton.setOnClickListener(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the ACTION_EXIT action does anything here; this closes the screen. Other new
        // intents are ignored.
        if ("jp.r246.twicca.ACTION_EXIT".equals(intent.getAction())) {
            finish();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        super.onSharedPreferenceChanged(preferences, key);

        if ("notification.status".equals(key)) {
            updateNotificationButtons();
        }
    }

    @Override
    public final void reloadTimeline() {
        // Clears bit 1 from notificationTargets and keeps bits 2 and 4, so 7 becomes 6.
        notificationTargets &= 6;
        updateNotificationButtons();

        // With unseen home items, only newer items are fetched instead of a full reload.
        if ((prefs.getInt("notification.status", 0) & 1) > 0) {
            overlayMenu.setVisibility(View.GONE);
            loadNewer();
        } else {
            super.reloadTimeline();
        }
    }

    @Override
    protected final File getCacheFile() {
        return new File(getCacheRoot(), "home.cache");
    }
}
