/*
 * Timeline screen for received direct messages, built on TimelineActivity by supplying its layout,
 * loader task, endpoint, scroll-state store, cache file and timeline type 5. It ties the timeline
 * to the "notification.status" preference bitmask, where bit 4 is the DM notification flag. A
 * completed load clears that bit and refreshes the widget; reloads and finished loads that still
 * see the bit fetch newer messages instead of a full reload. A 403 error marked with size 93 shows
 * a re-authentication toast and resets the loading UI.
 */
package jp.r246.twicca.directmessages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.widgets.MenuWidget;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.notification.Notifications;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model2.TimelineSpec;
import jp.r246.twicca.timelines.state.PrefsStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class DirectMessageInbox extends TimelineActivity {

    @Override
    protected final int getLayoutId() {
        return R.layout.timeline_dm_received;
    }

    @Override
    protected final TimelineLoadTask newLoadTask(OAuthSigner signer,
                                                  int pagePosition,
                                                  int pageSize) {
        return new ReceivedMessagesTimeline(this, signer, pagePosition, pageSize);
    }

    @Override
    protected final String getTimelineUrlPath() {
        return TwitterEndpoints.directMessagesUrl();
    }

    @Override
    protected final StateStore createScrollState() {
        // Scroll position is kept in preferences under "dm_inbox", unlike the sent screen, which
        // uses a file.
        return new PrefsStateStore(this, "dm_inbox");
    }

    @Override
    protected final int getTimelineType() {
        // The received messages' timeline type.
        return 5;
    }

    @Override
    protected final File getCacheFile() {
        return new File(getCacheRoot(), "direct_messages_inbox.cache");
    }

    @Override
    protected final View createListHeader() {
        return null;
    }

    @Override
    protected final boolean isQuickPostEnabled() {
        return false;
    }

    @Override
    public final void onTimelineLoaded(
            int updateType,
            ArrayList tweetsLoaded,
            int position) {

        // The base class handles the loaded tweets first; only then is the DM flag cleared.
        super.onTimelineLoaded(updateType, tweetsLoaded, position);

        int notificationStatus = prefs.getInt("notification.status", 0);

        // DM の通知フラグが立っていれば解除する
        if ((notificationStatus & 4) > 0) {
            // Masking with 3 keeps bits 1 and 2 and drops bit 4, for example 6 (binary 110)
            // becomes 2, before the widget and notification calls below.
            prefsEditor.putInt("notification.status", notificationStatus & 3);
            prefsEditor.commit();
            MenuWidget.updateWidget(this);
            Notifications.show(this, 1);
        }
    }

    @Override
    public final void onTimelineFetched(TimelineSpec spec) {
        // Kind 403 together with the size 93 that ReceivedMessagesTimeline.parseTweet sets for
        // error code 93. In that case the refresh is stopped, paging is turned off, the loading
        // indicators are hidden and the refresh icon is reset, all without calling super.
        if (spec.kind == 403 && spec.size == 93) {
            Toast.makeText(this, R.string.YOUR_TWICCA_IS_NOT_ALLOWED_TO_ACCESS_OR_DELETE_YOUR_DIRECT_MESSAGES_PLEASE_RE_AUTHENTICATE, Toast.LENGTH_LONG).show();
            // Clearing refreshTask lets onLoaded and later reloads treat no refresh as running.
            refreshTask = null;
            hideRefreshIndicator();
            hasMoreItems = false;
            headerLoading.setVisibility(View.GONE);
            footerLoading.setVisibility(View.GONE);
            // hasMoreItems was just set to false, so this always shows the read-more footer.
            if (autoPager & hasMoreItems)
                readMoreFooter.setVisibility(View.GONE);
            else
                readMoreFooter.setVisibility(View.VISIBLE);
            if (refreshButton != null)
                refreshButton.setImageDrawable(ThemeAttributes.getThemeDrawable(this, R.attr.buttonRefresh));
        }
        else {
            super.onTimelineFetched(spec);
        }
    }

    @Override
    public final void onLoaded(boolean fromIter, ArrayList loadedStatus) {
        super.onLoaded(fromIter, loadedStatus);

        // Only when no refresh is running and the DM bit is still set does this hide the overlay
        // menu and load newer messages.
        if (refreshTask == null) {
            int notificationStatus = prefs.getInt("notification.status", 0);
            if ((notificationStatus & 4) > 0) {
                overlayMenu.setVisibility(View.GONE);
                loadNewer();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The sent-messages button opens DirectMessageSent; every other view id goes to the base
        // handler.
        if (view.getId() == R.id.MenuDirectMessageSent) {
            Intent intent = new Intent(this, DirectMessageSent.class);
            startActivity(intent);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View sentButton = findViewById(R.id.MenuDirectMessageSent);
        // The long-click is registered with this activity as well; its handling comes from the
        // superclass.
        sentButton.setOnClickListener(this);
        sentButton.setOnLongClickListener(this);
    }

    @Override
    public final void reloadTimeline() {

        // Drops bit 4 from this screen's notification targets, using the same mask as the
        // preference flag.
        notificationTargets &= 3;

        // With items shown and the DM bit set, only newer messages are fetched; an empty list or a
        // cleared bit falls to the base reload.
        if (timelineAdapter.getCount() > 0) {
            int notificationStatus = prefs.getInt("notification.status", 0);
            if ((notificationStatus & 4) > 0) {
                overlayMenu.setVisibility(View.GONE);
                loadNewer();
            } else {
                super.reloadTimeline();
            }
        } else {
            super.reloadTimeline();
        }
    }

}
