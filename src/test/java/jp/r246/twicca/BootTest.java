/*
 * Checks that both a boot and a replacement of this package make TwiccaReceiver schedule exactly
 * two repeating alarms, the update check at the chosen interval and the hourly cache clearing.
 * Each event is tested from an empty alarm list, and afterwards the test checks that
 * PollingService was started.
 */
package jp.r246.twicca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.polling.PollingService;

@RunWith(TryRunner.class)
public class BootTest {
    @Test
    public void bootAndAnUpdateRescheduleThePollAndTheCacheClearing() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // A signed-in user and interval index 2 are set before any event, so the expected poll
        // period is AppConstants.checkIntervals[2].
        Tries.signIn(Tries.newUser("me"));
        Tries.prefs().edit().putInt("notification.check.interval", 2).commit();

        Intent[] events = { new Intent(Intent.ACTION_BOOT_COMPLETED),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())) };
        for (Intent event : events) {
            // Every alarm is cancelled first so the list below holds only what this event
            // scheduled.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                alarmManager.cancel(alarm.operation);
            }
            // The manifest routes both events to the receiver (Robolectric's own delivery drops
            // the filter's package: data, so the receiver is called as the system would).
            assertEquals(TwiccaReceiver.class.getName(), app.getPackageManager()
                    .queryBroadcastReceivers(event, 0).get(0).activityInfo.name);
            new TwiccaReceiver().onReceive(app, event);

            Map<String, Long> intervals = new HashMap<>();
            // Alarms are keyed by their pending intent's action, so size 2 means two distinct
            // actions; a second alarm with the same action would replace the first entry.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                intervals.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.getIntervalMs());
            }
            assertEquals(2, intervals.size());
            assertEquals(AppConstants.checkIntervals[2], (long) intervals.get("jp.r246.twicca.CHECK_UPDATE"));
            // 60 * 60 * 1000 ms is one hour.
            assertEquals(60 * 60 * 1000L, (long) intervals.get("jp.r246.twicca.CLEAR_CACHE"));
        }
        // The first reschedule found the check overdue and polled at once.
        assertEquals(PollingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
