/*
 * Background polling that checks the account's timelines for unseen items. scheduleAlarm arms a
 * repeating wake-up broadcast from the stored interval, and it starts the service at once when the
 * saved trigger time has passed. onStart hands the start intent to a single PollingThread, using
 * the static pollingThread field as the guard. That thread calls fetchContent for its signed
 * requests and writes its result into the shared status fields, which PollingNotifier then saves.
 */
package jp.r246.twicca.polling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.TwiccaReceiver;
import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.oauth.OAuthSigner;

public class PollingService extends Service {
	/**
	 * Non-null while a poll runs. onStart spawns a thread only when this is null, and every return
	 * in PollingThread.run clears it.
	 */
	static Thread pollingThread = null;
	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	int notificationStatus;
	int lastStatus;
	int refreshMethod;
	int pendingFlags;
	Context appContext;
	
	/**
	 * Built with the no-argument constructor during service setup, so posted runnables run on the
	 * main thread's looper.
	 */
	final Handler mainHandler = new Handler();
	
	public static void scheduleAlarm(Context context) {
		Intent alarmIntent = new Intent(context, TwiccaReceiver.class);
		alarmIntent.setAction("jp.r246.twicca.CHECK_UPDATE");
		
		AlarmManager service = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		
		SharedPreferences pref = context.getSharedPreferences("twicca", MODE_PRIVATE);
		
		// Index into AppConstants.checkIntervals. The default 0 turns polling off and only cancels
		// the alarm.
		int currentIdx = pref.getInt("notification.check.interval", 0);
		if (currentIdx > 0) {
			long interval = AppConstants.checkIntervals[currentIdx];
			long triggerAt = pref.getLong("notification.trigger_at_time", 0);
			long current = System.currentTimeMillis();
			
			// Once the saved trigger time has passed, or was never set, this polls now and moves
			// the next trigger one interval ahead. Otherwise the alarm keeps its saved time.
			if (triggerAt < current) {
				triggerAt = current + interval;
				
				Intent intent = new Intent(context, PollingService.class);
				
				// Bit set of channels to check: home 1, mentions 2, direct messages 4. With
				// default preferences this is 2|4 = 6.
				int target = 0;
				if (pref.getBoolean("notification.target.home", false)) {
					target |= 1;
				}
				if (pref.getBoolean("notification.target.mentions", true)) {
					target |= 2;
				}
				if (pref.getBoolean("notification.target.direct_messages", true)) {
					target |= 4;
				}
				
				intent.putExtra("target", target);
				intent.putExtra("method", 2);
				context.startService(intent);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("notification.trigger_at_time", triggerAt);
				// Also records a refresh trigger one minute from now.
				editor.putLong("notification.refresh.trigger_at_time", current + 60 * 1000);
				editor.commit();
			}
			
			// Cancelling first replaces any alarm armed with the same PendingIntent before the new
			// repeating one is set.
			service.cancel(sender);
			service.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, sender);
		} else {
			service.cancel(sender);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		prefs = getSharedPreferences("twicca", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		appContext = getApplicationContext();
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (pollingThread == null) {
			pollingThread = new PollingThread(this, intent);
			pollingThread.start();
		}
	}
	
	/**
	 * Returns the response body with its line breaks dropped, since readLine strips them. It
	 * returns null on a non-success status or on any exception. The response goes to the
	 * rate-limit monitor before success is checked.
	 */
	static String fetchContent(String baseUri, OAuthSigner signer) {
		HttpClient conn = null;
		
		try {
			String uri = signer.buildSignedUrl("GET", baseUri);
			
			conn = new HttpClient();
			HttpResponse2 result = conn.get2(uri);
			
			RateLimitMonitor.getInstance().track(result);
			
			String content = null;
			if (result.isSuccess()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(result.content, "UTF-8"), 8192);
				StringBuffer buff = new StringBuffer();
				String line;
				while ((line = reader.readLine()) != null) {
					buff.append(line);
				}
				reader.close();
				
				content = buff.toString();
			}
			conn.disconnect();
			return content;
		} catch (Exception e) {
		} finally {
			try { conn.disconnect(); } catch (Exception e) { /* ignore */ }
		}
		return null;
	}
}
