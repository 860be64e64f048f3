/*
 * Performs one background poll. run reads the channel bit set and refresh method from the start
 * intent. For each requested channel that has no pending notification, it fetches up to two items
 * around the stored latest id and sets that channel's bit in status when a newer item passes the
 * checks. New bits, or pending bits that differ from the last saved status, cause PollingNotifier
 * to be posted to the service's main handler. The thread then clears the static guard and stops
 * the service.
 */
package jp.r246.twicca.polling;

import android.app.PendingIntent;
import android.content.Intent;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.filter.TimelineFilter;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.state.PrefsStateStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PollingThread extends Thread {
	final Intent intent;
	final PollingService service;
	
	PollingThread(PollingService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}
	
	@Override
	public final void run() {
		TimelineFilter filter = TimelineFilter.getInstance(service.appContext);
		
		String userName = service.prefs.getString("account.user.screen_name", "");
		
		if (userName == null) {
			PollingService.pollingThread = null;
			return;
		}
		
		// Without a start intent or a "target" extra there is nothing to check, so the guard is
		// cleared and the thread ends.
		if (intent == null) {
			PollingService.pollingThread = null;
			return;
		}
		
		if (!intent.hasExtra("target")) {
			PollingService.pollingThread = null;
			return;
		}
		
		int target = intent.getIntExtra("target", 0);
		boolean watchHome = (target & 1) > 0;
		boolean watchMentions = (target & 2) > 0;
		boolean watchDirectMessages = (target & 4) > 0;
		// Passed on through the service to Notifications.show; scheduleAlarm sends 2.
		service.refreshMethod = intent.getIntExtra("method", 0);
		
		boolean hideRetweetFromHome = service.prefs.getBoolean("timeline.hidden_retweet", false);
		String identifier = service.prefs.getString("account.user.screen_name", "");
		
		// Channels whose bit is already set in notification.status are skipped below.
		// notification.last_status is compared with it later to decide whether to post again.
		service.notificationStatus = service.prefs.getInt("notification.status", 0);
		service.lastStatus = service.prefs.getInt("notification.last_status", 0);
		
		int status = 0;
		
		OAuthSigner defaultSigner = OAuthSigner.create();
		if (defaultSigner == null) {
			service.stopSelf();
			PollingService.pollingThread = null;
			service.stopSelf();
			return;
		}
		
		if (watchHome) {
			if ((service.notificationStatus & 1) == 0) {
				long lastTweetId = new PrefsStateStore(service.getApplicationContext(), "home").getLatestId();
				OAuthSigner signer = defaultSigner.copy();
				signer.addParameter("count", "2");
				// A since_id one below the stored id makes the known item come back too, and the
				// strict comparison below drops it. Example: a stored id of 100 gives since_id 99,
				// and a reply with ids 101 and 100 sets the bit through 101 alone.
				signer.addParameter("since_id", String.valueOf(lastTweetId - 1));
				
				String content = PollingService.fetchContent(TwitterEndpoints.homeTimelineUrl(), signer);
				if (content != null) {
					try {
						JSONArray json = new JSONArray(content);
						for (short i = 0, m = (short)json.length(); i < m; i++) {
							JSONObject obj = json.getJSONObject(i);
							Tweet tweet = TweetParser.parseStatusWithQuotes(obj, false);
							
							if (tweet != null) {
								if ((lastTweetId < tweet.tweetId)) {
									// Retweets count here only when hiding them from home is
									// turned off.
									if (hideRetweetFromHome == false
											|| (hideRetweetFromHome && tweet.retweetedStatus == null)) {
										if (filter.isFiltered(tweet) == false) {
											// 自分のツイート以外の時だけ通知する
											String un = obj.getJSONObject("user").getString("screen_name");
											if (un.equals(identifier) == false) {
												status |= 1;
												// One qualifying item is enough to raise the
												// channel's bit, so the scan stops.
												break;
											}
										}
									}
								}
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		}
		
		if (watchMentions) {
			if ((service.notificationStatus & 2) == 0) {
				long lastTweetId = new PrefsStateStore(service.getApplicationContext(), "mentions").getLatestId();
				
				OAuthSigner signer = defaultSigner.copy();
				signer.addParameter("count", "2");
				signer.addParameter("since_id", String.valueOf(lastTweetId - 1));
				signer.addParameter("include_rts", "0");
				
				String content = PollingService.fetchContent(TwitterEndpoints.mentionsUrl(), signer);
				if (content != null) {
					try {
						JSONArray json = new JSONArray(content);
						for (short i = 0, m = (short)json.length(); i < m; i++) {
							JSONObject obj = json.getJSONObject(i);
							Tweet tweet = TweetParser.parseStatusWithQuotes(obj, false);
							
							if (tweet != null) {
								if (lastTweetId < tweet.tweetId) {
									// Mentions written by the account itself are ignored.
									if (tweet.screenName.equals(identifier) == false) {
										if (filter.isFiltered(tweet) == false) {
											status |= 2;
											break;
										}
									}
								}
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		}
		
		if (watchDirectMessages) {
			if ((service.notificationStatus & 4) == 0) {
				long lastTweetId = new PrefsStateStore(service.getApplicationContext(), "dm_inbox").getLatestId();
				
				OAuthSigner signer = defaultSigner.copy();
				signer.addParameter("count", "2");
				signer.addParameter("since_id", String.valueOf(lastTweetId - 1));
				
				String content = PollingService.fetchContent(TwitterEndpoints.directMessagesUrl(), signer);
				if (content != null) {
					try {
						JSONArray json = new JSONArray(content);
						for (short i = 0, m = (short)json.length(); i < m; i++) {
							JSONObject obj = json.getJSONObject(i);
							Tweet tweet = TweetParser.parseDirectMessage(obj);
							
							if (lastTweetId < tweet.tweetId) {
								if (filter.isFiltered(tweet) == false) {
									status |= 4;
									break;
								}
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		}
		
		service.pendingFlags = 0;
		// Posts when this poll found something new, or when channels are still pending but differ
		// from the last saved status. Example: status 0, saved status 2 and last 6 posts; status 0
		// with both values at 2 does not.
		if (status > 0) {
			service.pendingFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
		} else if (service.notificationStatus > 0) {
			if (service.notificationStatus != service.lastStatus) {
				service.pendingFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
			}
		}
		
		if (service.pendingFlags > 0) {
			// Merges the new bits into the pending set. lastStatus gets the same value, and
			// PollingNotifier writes notificationStatus to both preference keys.
			service.notificationStatus |= status;
			service.lastStatus = service.notificationStatus | status;
			
			service.mainHandler.post(new PollingNotifier(this));
		}
		
		// Cleared before stopSelf so the next start of the service can spawn a new thread.
		PollingService.pollingThread = null;
		service.stopSelf();
	}
}
