/*
 * Builds the intents the app exchanges with its own screens and with plugins: fixed-action
 * intents, upload and edit-tweet intents with text and optional reply and location extras, and
 * tweet and user intents whose extras are copied from Tweet objects. One stored profile image URL
 * is expanded into original, mini, normal and bigger variants. queryPluginActivities turns the
 * activities answering a given intent into AccountInfo entries for listing plugins.
 */
package jp.r246.twicca;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.r246.twicca.plugin.AccountInfo;
import jp.r246.twicca.timelines.model.Tweet;

public class TwiccaIntent extends Intent {
	public final static Intent createPluginSettingsIntent() {
		return new Intent("jp.r246.twicca.ACTION_PLUGIN_SETTINGS");
	}
	public final static Intent createUploadIntent(Uri uri, String type, String username, String text, String inReplyToStatusId, String latitude, String longitude) {
		Intent intent = new Intent("jp.r246.twicca.ACTION_UPLOAD");
		intent.setDataAndType(uri, type);
		intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", username);
		intent.putExtra("user_screen_name", username);
		intent.putExtra("android.intent.extra.TEXT", text);
		if (inReplyToStatusId != null) {
			intent.putExtra("in_reply_to_status_id", inReplyToStatusId);
		}
		// Coordinates are added only as a pair; a lone latitude or longitude is dropped.
		if (latitude != null && longitude != null) {
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
		}
		return intent;
	}
	/**
	 * prefix and suffix must be non-null, since the checks below call text.startsWith and
	 * text.lastIndexOf with them.
	 */
	public final static Intent createEditTweetIntent(String text, String inReplyToStatusId, String latitude, String longitude, String prefix, String suffix, int index) {
		Intent intent = new Intent("jp.r246.twicca.ACTION_EDIT_TWEET");
		intent.putExtra("android.intent.extra.TEXT", text);
		if (inReplyToStatusId != null) {
			intent.putExtra("in_reply_to_status_id", inReplyToStatusId);
		}
		if (latitude != null && longitude != null) {
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
		}
		// A prefix that is empty or not at the start of text is reported as an empty prefix and
		// nothing is removed.
		if (!"".equals(prefix) && text.startsWith(prefix)) {
			text = text.substring(prefix.length());
		} else {
			prefix = "";
		}
		// The suffix is cut at its last occurrence anywhere in the text, not only at the end; with
		// text "@bob hi #x", prefix "@bob " and suffix " #x", user_input becomes "hi".
		if (!"".equals(suffix) && text.lastIndexOf(suffix) != -1) {
			text = text.substring(0, text.lastIndexOf(suffix));
		} else {
			suffix = "";
		}
		intent.putExtra("prefix", prefix);
		intent.putExtra("suffix", suffix);
		intent.putExtra("user_input", text);
		intent.putExtra("cursor", index);
		return intent;
	}
	public final static Intent createShowTweetIntent(Tweet tweet) {
		Intent startIntent = new Intent("jp.r246.twicca.ACTION_SHOW_TWEET");
		startIntent.putExtra("user_screen_name", tweet.screenName);
		startIntent.putExtra("user_name", tweet.displayName);
		// The image URL comes from tweet.location. A default avatar such as
		// ".../default_profile_3_normal.png" is raised to its _bigger form; any other URL loses
		// its size suffix, so ".../abc_normal.jpg" becomes ".../abc.jpg".
		if (tweet.location.matches("^.+/images/default_profile_[0-6]_(mini|normal|bigger)\\.png$")) {
			startIntent.putExtra("user_profile_image_url", tweet.location.replace("_normal", "_bigger").replace("_mini", "_bigger"));
		} else {
			startIntent.putExtra("user_profile_image_url", tweet.location.replace("_mini.", ".").replace("_normal.", ".").replace("_bigger.", "."));
		}
		// Each size variant swaps the other two suffixes for its own, so ".../abc_normal.jpg"
		// yields ".../abc_mini.jpg" here; a URL without a size suffix passes unchanged.
		startIntent.putExtra("user_profile_image_url_mini", tweet.location
				.replace("_normal.", "_mini.").replace("_bigger.", "_mini."));
		startIntent.putExtra("user_profile_image_url_normal", tweet.location
				.replace("_mini.", "_normal.").replace("_bigger.", "_normal."));
		startIntent.putExtra("user_profile_image_url_bigger", tweet.location
				.replace("_mini.", "_bigger.").replace("_normal.", "_bigger."));
		startIntent.putExtra("id", String.valueOf(tweet.tweetId));
		// String.valueOf turns a null field into the text "null" rather than leaving the extra
		// out.
		startIntent.putExtra("android.intent.extra.TEXT", String
				.valueOf(tweet.spannedText));
		if (tweet.replyToId != null) {
			startIntent.putExtra("in_reply_to_status_id", String
					.valueOf(tweet.replyToId));
		}
		// Coordinates are copied only when mediaCount is exactly 1.
		if (tweet.mediaCount == 1) {
			startIntent.putExtra("latitude", String.valueOf(tweet.latitude));
			startIntent.putExtra("longitude", String.valueOf(tweet.longitude));
		}
		startIntent.putExtra("created_at", String.valueOf(tweet.createdAt));
		startIntent.putExtra("source", String.valueOf(tweet.sourceLabel));
		return startIntent;
	}
	public final static Intent createShowUserIntent(Tweet tweet, Tweet owner) {
		Intent intent = new Intent("jp.r246.twicca.ACTION_SHOW_USER");
		// A case-sensitive screen-name match decides whether receivers see the OWNER or the USER
		// category.
		if (owner.screenName.equals(tweet.screenName)) {
			intent.addCategory("jp.r246.twicca.category.OWNER");
		} else {
			intent.addCategory("jp.r246.twicca.category.USER");
		}
		intent.putExtra("android.intent.extra.TEXT", tweet.screenName);
		intent.putExtra("name", tweet.displayName);
		// Extras are filled from the Tweet fields exactly as paired here, for the user and again
		// for the owner below.
		intent.putExtra("id", String.valueOf(tweet.userId));
		intent.putExtra("location", String.valueOf(tweet.profileUrl));
		intent.putExtra("url", String.valueOf(tweet.description));
		intent.putExtra("description", String.valueOf(tweet.thumbnailUrl));
		if (tweet.location.matches("^.+/images/default_profile_[0-6]_(mini|normal|bigger)\\.png$")) {
			intent.putExtra("profile_image_url", tweet.location.replace("_normal", "_bigger").replace("_mini", "_bigger"));
		} else {
			intent.putExtra("profile_image_url", tweet.location.replace("_mini.", ".").replace("_normal.", ".").replace("_bigger.", "."));
		}
		intent.putExtra("profile_image_url_mini", tweet.location
				.replace("_normal.", "_mini.").replace("_bigger.", "_mini."));
		intent.putExtra("profile_image_url_normal",
				tweet.location.replace("_mini.", "_normal.").replace("_bigger.", "_normal."));
		intent.putExtra("profile_image_url_bigger",
				tweet.location.replace("_mini.", "_bigger.").replace("_normal.", "_bigger."));
		intent.putExtra("owner_screen_name", owner.screenName);
		intent.putExtra("owner_name", owner.displayName);
		intent.putExtra("owner_id", String.valueOf(owner.userId));
		intent.putExtra("owner_location", String.valueOf(owner.profileUrl));
		intent.putExtra("owner_url", String.valueOf(owner.description));
		intent.putExtra("owner_description", String
				.valueOf(owner.thumbnailUrl));
		// The owner's image URLs follow the same default-avatar and size-suffix rules as the
		// user's.
		if (owner.location.matches("^.+/images/default_profile_[0-6]_(mini|normal|bigger)\\.png$")) {
			intent.putExtra("owner_profile_image_url", owner.location.replace("_normal", "_bigger").replace("_mini", "_bigger"));
		} else {
			intent.putExtra("owner_profile_image_url", owner.location.replace("_mini.", ".").replace("_normal.", ".").replace("_bigger.", "."));
		}
		intent.putExtra("owner_profile_image_url_mini", owner.location
				.replace("_normal.", "_mini.").replace("_bigger.", "_mini."));
		intent.putExtra("owner_profile_image_url_normal", owner.location
				.replace("_mini.", "_normal.").replace("_bigger.", "_normal."));
		intent.putExtra("owner_profile_image_url_bigger", owner.location
				.replace("_mini.", "_bigger.").replace("_normal.", "_bigger."));
		return intent;
	}
	public final static ArrayList queryPluginActivities(Context context,
			Intent intent) {
		// Raw list of AccountInfo objects, one per matching activity, in the order PackageManager
		// returns them.
		ArrayList activityInfos = new ArrayList();
		PackageManager pm = context.getPackageManager();
		// GET_META_DATA is what fills activityInfo.metaData, which the banner lookup below depends
		// on.
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA);
		int size = resolveInfos.size();
		for (int i = 0; i < size; i++) {
			ResolveInfo resolveInfo = resolveInfos.get(i);
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			AccountInfo accountInfo = new AccountInfo();
			// AccountInfo fields hold plugin data here: name is the activity label, screenName the
			// application label, location the package name and url the activity class name.
			accountInfo.name = resolveInfo.loadLabel(pm).toString();
			accountInfo.icon = resolveInfo.loadIcon(pm);
			accountInfo.screenName = pm.getApplicationLabel(
					activityInfo.applicationInfo).toString();
			accountInfo.location = activityInfo.packageName;
			accountInfo.url = activityInfo.name;
			if (activityInfo.metaData == null) {
				accountInfo.banner = null;
			} else if (activityInfo.metaData.containsKey("jp.r246.twicca.pluginicon")) {
				// The banner is the drawable whose resource id the plugin declares under the
				// pluginicon meta-data key, loaded from the plugin's own package; without that key
				// it stays null.
				accountInfo.banner = pm.getDrawable(accountInfo.location,
						activityInfo.metaData.getInt("jp.r246.twicca.pluginicon"), null);
			} else {
				accountInfo.banner = null;
			}
			activityInfos.add(accountInfo);
		}
		return activityInfos;
	}
	public final static Intent createPickTrendIntent() {
		return new Intent("jp.r246.twicca.ACTION_PICK_TREND");
	}
}
