/*
 * Drives the background poll end to end. poll() stores a check-interval index and a trigger time,
 * then lets PollingService.scheduleAlarm set the repeating alarm. It fires that alarm, builds the
 * service the broadcast asks for and waits for its polling thread to end. The tests then read the
 * notification.status bit field from preferences and notification id 1, whose content intent opens
 * the screen that clears a bit. Here bit 1 is the home mark, 2 is mentions and 4 is direct
 * messages.
 */
package jp.r246.twicca.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.directmessages.DirectMessageInbox;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.Mentions;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class PollingTest {
    /**
     * Shared by both helpers: the application context and the shadow that records posted
     * notifications.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    /** Fires the CHECK_UPDATE alarm that scheduleAlarm set and runs the service it starts. */
    private PollingService poll() throws Exception {
        // The stored index 1 must select checkIntervals[1] as the alarm's repeat interval, which
        // the assertion below confirms.
        Tries.prefs().edit().putInt("notification.check.interval", 1)
                .putLong("notification.trigger_at_time", System.currentTimeMillis() + 60000).commit();
        PollingService.scheduleAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AppConstants.checkIntervals[1], alarm.getIntervalMs());
        // Sending the alarm's PendingIntent and idling the main looper delivers the broadcast that
        // starts PollingService.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PollingService.class.getName(), started.getComponent().getClassName());
        PollingService service = Robolectric.buildService(PollingService.class, started)
                .create().startCommand(0, 1).get();
        // The poll runs on its own thread, and pollingThread is null again once that thread ends.
        // The looper is then idled so anything the thread posted to the main thread runs before
        // the checks.
        Tries.waitFor(() -> PollingService.pollingThread == null);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private <T extends android.app.Activity> T open(Class<T> screen) {
        // Takes the intent saved in notification 1's content PendingIntent, checks it targets the
        // given screen, and builds that screen from it, as a tap would.
        Intent tapped = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tapped.getComponent().getClassName());
        return Robolectric.buildActivity(screen, tapped).setup().get();
    }

    @Test
    public void theAlarmPollsNotifiesAndTheOpenedScreensClearTheMarks() throws Exception {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        server.follow(me, friend);
        server.post(friend, "@" + me.screenName + " are you there?");
        server.sendDirectMessage(friend, me, "psst");
        Tries.signIn(me);
        Tries.prefs().edit().putInt("notification.led_color", 3)
                .putBoolean("notification.method.vibrate", false).commit();

        poll();
        // The default targets are mentions and direct messages.
        assertEquals(2 | 4, Tries.prefs().getInt("notification.status", 0));
        Notification n = notifications.getNotification(1);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
        assertEquals(AppConstants.LED_COLORS[3], n.ledARGB);
        // With vibration turned off in preferences, DEFAULT_VIBRATE must be absent from the
        // defaults.
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);

        open(Mentions.class);
        // Opening Mentions clears bit 2, so 6 becomes 4. The wait allows the clearing to land
        // after setup returns.
        Tries.waitFor(() -> Tries.prefs().getInt("notification.status", 0) == 4);
        open(DirectMessageInbox.class);
        Tries.waitFor(() -> Tries.prefs().getInt("notification.status", 0) == 0);
        // Once no bits remain, notification 1 is cancelled.
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void anUnreachableServerLeavesTheMarksAsTheyWere() throws Exception {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Tries.server().follow(me, friend);
        Tries.server().post(friend, "@" + me.screenName + " are you there?");
        Tries.signIn(me);
        // An earlier poll left the home mark; the server now refuses the token, so no poll gets content.
        Tries.prefs().edit().putInt("notification.status", 1).putInt("notification.last_status", 1)
                .putString("account.oauth.token", "revoked").commit();
        // The signer's static token is set to the same revoked value as the stored preference, so
        // the poll's requests carry it.
        OAuthSigner.setAccessToken("revoked");

        PollingService service = poll();
        // After the failed poll the service stops itself, as the comment below relies on.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The earlier home mark (1) survives unchanged, and no notification is posted.
        assertEquals(1, Tries.prefs().getInt("notification.status", 0));
        assertEquals(0, notifications.size());

        // The failed poll let go of the service, so the next alarm polls again.
        OAuthSigner.setAccessToken(me.accessToken);
        poll();
        // 1 | 2 = 3: the kept home mark plus the mention this poll found.
        assertEquals(1 | 2, Tries.prefs().getInt("notification.status", 0));
    }
}
