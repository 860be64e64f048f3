/*
 * Handles broadcasts for the app: a periodic update check that starts PollingService and records
 * the next trigger times, a cache-clear request, boot, package-replace and external-apps events
 * that reschedule polling and cleanup, and a secret dialer code that opens hidden settings. Null
 * intents and actions are ignored.
 */
package jp.r246.twicca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.cache.CacheClearService;
import jp.r246.twicca.notification.Notifications;
import jp.r246.twicca.polling.PollingService;
import jp.r246.twicca.settings.SettingsHiddenFeatures;

public class TwiccaReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (action == null) {
			return;
		} else if ("jp.r246.twicca.CHECK_UPDATE".equals(action)) {
			SharedPreferences preferences = context.getSharedPreferences(
					"twicca", Context.MODE_PRIVATE);
			// A stored interval index of 0 or less disables the check; a positive value indexes
			// AppConstants.checkIntervals.
			int time = preferences.getInt("notification.check.interval", 0);
			if (time > 0) {
				try {
					// Bit flags: 1 = home, 2 = mentions, 4 = direct messages
					int targetFlags = 0;
					if (preferences.getBoolean("notification.target.home", false)) {
						targetFlags |= 1;
					}
					if (preferences.getBoolean("notification.target.mentions", true)) {
						targetFlags |= 2;
					}
					if (preferences.getBoolean("notification.target.direct_messages", true)) {
						targetFlags |= 4;
					}
					// The service starts before the interval lookup, so an index past the end of
					// checkIntervals still polls, but the exception is swallowed and no trigger
					// times are saved.
					Intent service = new Intent(context, PollingService.class);
					service.putExtra("target", targetFlags);
					service.putExtra("method", 2);
					context.startService(service);
					long period = AppConstants.checkIntervals[time];
					SharedPreferences.Editor editor = preferences.edit();
					// The next check falls one interval from now and the refresh trigger one
					// minute from now (60 × 1000 ms).
					editor.putLong("notification.trigger_at_time", System.currentTimeMillis() + period);
					editor.putLong(
							"notification.refresh.trigger_at_time",
							System.currentTimeMillis() + 60L * 1000L);
					editor.commit();
				} catch (Exception e) {
					;
				}
			}
		} else if ("jp.r246.twicca.CLEAR_CACHE".equals(action)) {
			context.startService(new Intent(context, CacheClearService.class));
		} else if ("android.intent.action.BOOT_COMPLETED".equals(action)
				|| Intent.ACTION_PACKAGE_REPLACED.equals(action)
				|| "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE".equals(action)) {
			PollingService.scheduleAlarm(context);
			CacheClearService.scheduleCleanup(context);
			Notifications.show(context, 0);
		} else if ("android.provider.Telephony.SECRET_CODE".equals(action)) {
			Intent intent2 = new Intent(context, SettingsHiddenFeatures.class);
			// Required because a receiver's context is not an Activity and cannot start one inside
			// an existing task.
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent2);
		}
	}
}
