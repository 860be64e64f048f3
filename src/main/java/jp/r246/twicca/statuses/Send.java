/*
 * Runs the screen for composing and sending a status or a direct message. It counts characters,
 * attaches media, adds a location and lets plugins edit the text. onCreate fills the text from the
 * launching Intent and onStart re-reads the preferences. Every edit passes through onTextChanged,
 * which refreshes the remaining count, the send button and the mention autocomplete. Text goes
 * submit, then dispatch, which either queues the status to a file for a background service or runs
 * a network task whose callback closes the screen. Media goes through uploadMedia to an external
 * upload activity, and every child activity reports back through onActivityResult, keyed by
 * request code.
 */
package jp.r246.twicca.statuses;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.TwiccaIntent;
import jp.r246.twicca.profile.accounts.AccountStore;
import jp.r246.twicca.profile.session.CurrentUser;
import jp.r246.twicca.autocomplete.AutoCompleteDialog;
import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.directmessages.SendDirectMessageTask;
import jp.r246.twicca.directmessages.SendResultListener;
import jp.r246.twicca.friendships.Friendship;
import jp.r246.twicca.friendships.RelationshipResultCallback;
import jp.r246.twicca.friendships.RelationshipTask;
import jp.r246.twicca.pending.FileCallback;
import jp.r246.twicca.pending.PendingStatusSaver;
import jp.r246.twicca.twitlonger.StringListener;
import jp.r246.twicca.twitlonger.StringRequestTask;
import jp.r246.twicca.map.MapLocationPicker;
import jp.r246.twicca.net.TextPatterns;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.plugin.AccountInfo;
import jp.r246.twicca.preview.image.DefaultImageViewer;
import jp.r246.twicca.recenthashtags.RecentHashTagsDialog;
import jp.r246.twicca.services.StatusUpdateService;
import jp.r246.twicca.settings.SettingsAccountManage;
import jp.r246.twicca.timelines.TimelineListener;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model2.TimelineSpec;
import jp.r246.twicca.timelines.references.ReferencesDialog;
import jp.r246.twicca.title.TitleFetchListener;
import jp.r246.twicca.title.TitleFetchTask;

/**
 * The activity is itself every listener it registers: the text watcher, click handler, dialog
 * cancel handler and each async task callback. All progress is therefore shared through the fields
 * below, such as the task references and the posting and sending flags, rather than through
 * separate objects.
 */
public class Send
extends BaseActivity
implements DialogInterface.OnCancelListener, TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, SendResultListener, RelationshipResultCallback, FileCallback, StringListener, TitleFetchListener, StatusSentCallback, TimelineListener {
	private static Pattern mentionPattern = Pattern.compile(
		"(?:^| |　|\\.)(@|＠)([0-9a-zA-Z_]+)$",
		Pattern.CASE_INSENSITIVE
	);
	/**
	 * Splits the text into blocks for trimToLimit: hashtags in two forms, runs of printable ASCII
	 * such as words and URLs, and runs of whitespace or other characters. Every character is
	 * matched by at least one alternative, so consecutive find() results cover the whole text in
	 * order. A block that starts with whitespace is a single character, because the whitespace
	 * alternative is tried before the wider run.
	 */
	private static Pattern tokenPattern = Pattern.compile(
		"(" +
			"(?<=　| |\n|^)(?:＃|#)[^!\"#$%&'()*+,./:;<=>?@\\[\\\\\\]^`{|}~ ]+[0-9a-zA-Z_](?=　|\\.|,| |\n|$)" +
			"|(?:＃|#)[a-z0-9_]+(?=[^a-z0-9_])" +
			"|[!-~]+" +
			"|(?:(?:\\s|　)|[^!-~]+)" +
		")",
		Pattern.CASE_INSENSITIVE
	);
	/**
	 * True when a block is nothing but ASCII whitespace or full-width spaces. trimToLimit
	 * collapses such blocks to a single space.
	 */
	private static Pattern blankPattern = Pattern.compile(
		"^(?:\\s|　)+$"
	);
	/**
	 * When false, the recipient's relationship has not been confirmed. onStart then starts a
	 * RelationshipTask, provided no friendshipDialog exists yet.
	 */
	private Boolean canSendDm = true;
	private EditText editText;
	private TextView remainingText;
	private ImageButton attachButton;
	private ImageButton locationButton;
	private ImageButton pluginsButton;
	private ImageButton referenceButton;
	private ImageButton hashtagsButton;
	private RadioButton sendButton;

	private RadioButton previewButton;
	private RadioButton attachPhotoButton;
	private RadioButton takePhotoButton;
	private RadioButton attachVideoButton;
	private RadioButton takeVideoButton;
	private RadioButton removeMediaButton;

	private LinearLayout pluginContainer;

	private RadioButton addressButton;
	private RadioButton latLngButton;
	private RadioButton noLocationButton;
	private RadioButton googleMapsButton;
	private CheckBox geoTagCheckBox;
	private AlertDialog attachDialog;
	private AlertDialog locationDialog;
	private AlertDialog geoDialog;
	private AlertDialog pluginDialog;
	private ProgressDialog postDialog;
	private ProgressDialog longTweetDialog;
	ProgressDialog resizeDialog;
	private ProgressDialog replyDialog;
	private ProgressDialog titleDialog;
	private ProgressDialog friendshipDialog;
	/**
	 * The attached media as chosen by the user. tempMediaUri, when set, is a derived copy that
	 * uploads prefer over this one, and cameraUri is the MediaStore row made for a capture that
	 * has not yet returned.
	 */
	private Uri mediaUri;
	Uri tempMediaUri;
	private Uri cameraUri;
	private String mediaType;
	private Intent autoCompleteIntent;
	private Intent pluginIntent;
	private String suffix;
	private String originalText;
	private String originalPrefix;
	/**
	 * -1 means the text is not a reply. Every place that sends a reply id checks for a value above
	 * zero first, so zero also counts as no reply.
	 */
	private long inReplyToId = -1;
	private String userScreenName;
	private String title;
	private ArrayList plugins;
	private ArrayList recentHashtags;
	private ArrayList referenceStatuses;
	private String latitude;
	private String longitude;
	private String mapLatitude;
	private String mapLongitude;
	/**
	 * The action of the launching Intent. It is compared with the direct message, reply and quote
	 * action strings throughout to choose labels, checks and the send path.
	 */
	private String action;
	/**
	 * posting blocks a second upload while an upload activity is open. sending is raised by submit
	 * while the length is handled.
	 */
	private boolean posting = false;
	private boolean sending = false;
	private boolean addSuffix;
	private boolean addSuffixOnReply;
	private boolean saveRecentHashtags;
	private boolean sendAfterUpload;
	private boolean rememberGeotag;
	private boolean enableAutocomplete;
	/**
	 * A copy of the whole text taken when the autocomplete dialog opens. Request code 9 rebuilds
	 * the text from it using autoCompleteStart and autoCompleteEnd, so later edits made while the
	 * dialog was open are replaced.
	 */
	private String textSnapshot;
	private String previousText;
	private String quoteUrl;
	private boolean noDeleteUrl;
	private boolean noDeleteHashtag;
	private boolean noDeleteScreenName;
	private boolean autoCompleteShowing = false;
	private int autoCompleteStart = 0;
	private int autoCompleteEnd = 0;
	/**
	 * Chosen over-limit behaviour: 0 refuses to send, 1 posts through StringRequestTask, and 2
	 * trims the text. Any other value makes submit do nothing.
	 */
	private int over140Mode;
	/**
	 * Each task field is non-null only while its task runs. dispatch refuses to start while any of
	 * statusUpdateTask, directMessageTask or longTweetTask is set, and each callback clears its
	 * own field.
	 */
	private StringRequestTask longTweetTask;
	private StatusUpdateTask statusUpdateTask;

	//Reply用
	StatusesLoader replyTask;
	private SendDirectMessageTask directMessageTask;
	private boolean fetchPageTitle;
	private boolean postAsync;
	private TitleFetchTask pageTitleTask;
	/**
	 * Comes from the IMAGE_SIZE_VALUES array, indexed by a preference. A value of zero or less
	 * makes onClick upload images without starting ImageResizeTask.
	 */
	private int maxImageSize;
	ImageResizeTask imageResizeTask;
	private boolean sendOnEnter;
	private AccountStore accountManager;
	private Button accountButton;
	/**
	 * The account id seen when the screen was created or last started. onStart compares it with
	 * the stored id to detect an account switch while composing a direct message.
	 */
	private long accountUserId;
	private RelationshipTask friendshipTask;

	private TextView titleView;

	// Drops text from the end until it fits the limit, keeping protected tokens when asked
	private String trimToLimit(int limit, boolean preserve) {
		// Limit and remaining are both in raw characters of the edit box, and callers convert the
		// counted limit into that unit. The loop walks the blocks from the last one. threshold is
		// how many characters are still over, and each dropped block lowers remaining.
		String message = editText.getText().toString();
		Matcher matcher = tokenPattern.matcher(message);

		// The blocks, joined in order, reproduce the message, because tokenPattern covers every
		// character.
		ArrayList blocks = new ArrayList();
		while(matcher.find()) {
			blocks.add(matcher.group());
		}

		int max_index = blocks.size();
		int remaining = editText.length();

		StringBuffer result = new StringBuffer();
		// Blocks are taken from the end so that the tail is dropped first. Each kept block is
		// inserted at the front, so the result keeps the original order.
		for(int i = max_index - 1; i >= 0; i--) {
			int threshold = remaining - limit;
			String token = (String) blocks.get(i);
			int blockLength = token.length();


			// A URL is kept or dropped whole, never cut. Dropping one lowers remaining by 23 for
			// https and 22 otherwise, the same weight remainingChars gives such a URL. It is also
			// kept while preserve is set and noDeleteUrl is on.
			if(TextPatterns.URL_PATTERN.matcher(token).find()){
				if((preserve && noDeleteUrl) || threshold <= 0) {
					result.insert(0, token);
				} else {
					remaining -= token.startsWith("https://")? 23: 22;
				}
			}else if(TextPatterns.MENTION_SLUG_PATTERN.matcher(token).find()) {
				if(threshold <= 0) {
					result.insert(0, token);
				} else {
					remaining -= blockLength;
				}
			}else if(TextPatterns.COORDINATES_PATTERN.matcher(token).find()) {
				if(threshold <= 0) {
					result.insert(0, token);
				} else {
					remaining -= blockLength;
				}
			}else if(TextPatterns.MENTION_PATTERN.matcher(token).find()) {
				if((preserve && noDeleteScreenName) || threshold <= 0) {
					result.insert(0, token);
				} else {
					remaining -= blockLength;
				}
			}else if(TextPatterns.HASHTAG_PATTERN.matcher(token).find()) {
				if((preserve && noDeleteHashtag) || threshold <= 0) {
					result.insert(0, token);
				} else {
					remaining -= blockLength;
				}
			}else if(blankPattern.matcher(token).find()) {
				result.insert(0, " ");
				remaining -= (blockLength - 1);
			}else if(threshold <= 0) {
				result.insert(0, token);
			}else if(threshold > blockLength) {
				remaining -= blockLength;
			}else {
				result.insert(0, token.substring(0, blockLength - threshold));
				remaining -= threshold;
			}
		}

		return result.toString();
	}

	/**
	 * Builds a reply to one or more statuses and opens this screen with it. A retweet is replaced
	 * by its original status. The header holds an optional dot and each author's mention once,
	 * compared case-insensitively. The body holds further mentions found in each status's
	 * screenNameLabel that are neither authors nor the user. The selection covers the body
	 * mentions so the user can type over them.
	 */
	public static void startReply(Context context, ArrayList statuses) {
		SharedPreferences prefs = context.getSharedPreferences("twicca", MODE_PRIVATE);
		StringBuffer headerMentions = new StringBuffer();
		StringBuffer bodyMentions = new StringBuffer();
		Map mentions = new HashMap();
		long tweetId = -1;
		int count = statuses.size();
		String title;
		// With one status, the dot defaults to off and the status id becomes the reply target.
		// With several, the dot defaults to on and tweetId stays -1, so no reply id extra is
		// added.
		if(count == 1) {
			Tweet status = (Tweet) statuses.get(0);
			if(status.retweetedStatus != null) { status = status.retweetedStatus; }
			if(prefs.getBoolean("status_update.dot_reply_single", false)) {
				headerMentions.append(".");
			}
			title = context.getString(R.string.REPLY_TO_SCREEN_NAME).replace("%%screen_name%%", status.screenName);
			tweetId = status.tweetId;
		}else {
			if(prefs.getBoolean("status_update.dot_reply_plural", true)) {
				headerMentions.append(".");
			}
			title = context.getString(R.string.REPLY_TO_NUM_USERS).replace("%%num%%", String.valueOf(count));
		}
		for(int i = 0; i < count; i++) {
			Tweet status = (Tweet) statuses.get(i);
			if(status.retweetedStatus != null) { status = status.retweetedStatus; }
			String mention = "@" + status.screenName;
			if(mentions.containsKey(mention.toLowerCase()) == false) {
				mentions.put(mention.toLowerCase(), mention);
				headerMentions.append(mention);
				headerMentions.append(" ");
			}
		}
		// Putting the user's own mention into the map means the body loop below never copies it.
		String self = "@" + prefs.getString("account.user.screen_name", null);
		if(self != null) {
			mentions.put(self.toLowerCase(), self);
		}
		// Example: a single status by "Ann" whose label mentions "@bob" and "@ann", with the dot
		// option off. The header is "@Ann " and the body is "@bob ", because "@ann" already
		// matches the header. The selection runs from 5 to 10.
		for(int i = 0; i < count; i++) {
			Tweet status = (Tweet) statuses.get(i);
			if(status.retweetedStatus != null) { status = status.retweetedStatus; }
			if(status.screenNameLabel != null) {
				Matcher matcher = TextPatterns.MENTION_PATTERN.matcher(status.screenNameLabel);
				while(matcher.find()) {
					String mention = matcher.group();
					if(mentions.containsKey(mention.toLowerCase()) == false) {
						mentions.put(mention.toLowerCase(), mention);
						bodyMentions.append(mention);
						bodyMentions.append(" ");
					}
				}
			}
		}
		// Both offsets are taken before append, because append changes headerMentions in place.
		// Afterwards the start is the header length and the end is the start plus the body length.
		int selectionStart = headerMentions.length();
		int selectionEnd = selectionStart + bodyMentions.length();
		String prefix = headerMentions.append(bodyMentions).toString();
		Intent intent = new Intent(context, Send.class);
		intent.setAction("jp.r246.twicca.ACTION_REPLY");
		if(tweetId > 0) {
			intent.putExtra("jp.r246.twicca.IN_REPLY_TO_STATUS_ID", tweetId);
		}
		intent.putExtra("jp.r246.twicca.TITLE", title);
		intent.putExtra("jp.r246.twicca.STATUSES", statuses);
		intent.putExtra("jp.r246.twicca.PREFIX", prefix);
		intent.putExtra("selection.start", selectionStart);
		intent.putExtra("selection.end", selectionEnd);
		context.startActivity(intent);
	}

	private void setMedia(Uri uri, String type) {
		if(uri == null) {
			Toast.makeText(this,
				getString(R.string.CAN_NOT_DETECT_MEDIA_TYPE_BAD_DATA_RECEIVED_OR_LOW_MEMORY),
				Toast.LENGTH_SHORT
			).show();
			resetMedia();
			return;
		}
		if(type == null) {
			Toast.makeText(this,
				getString(R.string.CAN_NOT_DETECT_MEDIA_TYPE_BAD_DATA_RECEIVED_OR_LOW_MEMORY),
				Toast.LENGTH_SHORT
			).show();
			resetMedia();
			return;
		}
		this.mediaUri = uri;
		if(type.endsWith("*")) {
			mediaType = getContentResolver().getType(mediaUri);
		}else {
			mediaType = type;
		}
		if(mediaType == null) {
			Toast.makeText(this,
				getString(R.string.CAN_NOT_DETECT_MEDIA_TYPE_BAD_DATA_RECEIVED_OR_LOW_MEMORY),
				Toast.LENGTH_SHORT
			).show();
			resetMedia();
			return;
		}

		// A temp copy made for the previous media no longer applies, so it is deleted. The next
		// send then makes a new one from this media.
		if(tempMediaUri != null) {
			getContentResolver().delete(tempMediaUri, "", new String[0]);
			tempMediaUri = null;
		}

		if(mediaType.startsWith("image/")) {
			attachButton.setImageResource(ThemeAttributes.getThemeResourceId(this, R.attr.buttonPhoto));
		}else if(mediaType.startsWith("video/")) {
			attachButton.setImageResource(ThemeAttributes.getThemeResourceId(this, R.attr.buttonVideo));
		}
		sendButton.setButtonDrawable(ThemeAttributes.getThemeResourceId(this, R.attr.buttonUpload));
		sendButton.setText(getString(R.string.UPLOAD));
		// Uses the same rule as onTextChanged in its default mode: raw text between 1 and 140
		// characters, or any media attached.
		int remaining = 140 - editText.length();
		sendButton.setEnabled((remaining >= 0 && remaining < 140) ||
			mediaType != null);
		updateAttachIcon();
	}

	/**
	 * Replaces the text between start and end with str. A space is added before it unless the text
	 * before already ends in one, and after it unless the text after starts with one. Empty text
	 * before gets no leading space, since lastIndexOf gives -1, which equals length - 1. Example:
	 * "abcd" with "#x" at 2..2 becomes "ab #x cd", and the cursor moves to 6, just before "cd".
	 */
	private void replaceRange(String str, int start, int end) {
		String orig = editText.getText().toString();
		String before = orig.substring(0, start);
		String after = orig.substring(end);
		StringBuffer newText = new StringBuffer(before);
		int offset = 0;
		if(before.lastIndexOf(" ") != before.length() - 1) {
			newText.append(" ");
			offset++;
		}
		newText.append(str);
		if(after.indexOf(" ") != 0) {
			newText.append(" ");
			offset++;
		}
		newText.append(after);
		editText.setText(newText.toString());
		setCursor(offset + start + str.length());
	}

	/**
	 * Moves the caret to position. A position outside the text falls back to one character before
	 * the end.
	 */
	private void setCursor(int position) {
		if(editText.length() > 0) {
			editText.setSelection(1);
		}
		try {
			editText.setSelection(position);
		}catch(IndexOutOfBoundsException e) {
			editText.setSelection(editText.length() - 1);
		}
	}

	/**
	 * Empty text becomes the inserted text plus a trailing space, with the caret after it.
	 * Otherwise the text replaces the current selection through replaceRange, which adds any
	 * spaces needed.
	 */
	private void insertText(String text) {
		String current = editText.getText().toString();
		if("".equals(current)) {
			editText.setText(text + " ");
			setCursor(text.length() + 1);
		}else {
			replaceRange(
				text, 
				editText.getSelectionStart(),
				editText.getSelectionEnd()
			);
		}
	}

	/**
	 * The request code equals the type: 1 picks an image and 3 a video. Both results arrive in the
	 * shared case 1 and 3 of onActivityResult.
	 */
	private void attachMedia(int type) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		switch(type) {
		case 1:
			intent.setType("image/*");
			break;
		case 3:
			intent.setType("video/*");
			break;
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, type);
	}

	private void submit() {
		// sending is set while the length is checked. Every branch except the long-tweet one
		// clears it right away; onResult clears it for that one.
		sending = true;
		// The count uses remainingChars, so URLs and a quote URL are weighted, not the raw length.
		int remaining = remainingChars();
		if(remaining >= 0) {
			sending = false;
			dispatch();
		}else if(over140Mode == 0) {
			sending = false;
			Toast.makeText(this,
				getString(R.string.FAILED_TO_POST_TWEET_TOO_MENY_CHARACTORS),
				Toast.LENGTH_SHORT
			).show();
		}else if(over140Mode == 1) {
			// Mode 1 shows a cancellable progress dialog. Cancelling it makes onCancel stop
			// longTweetTask.
			longTweetDialog = null;
			longTweetDialog = new ProgressDialog(this);
			longTweetDialog.setIndeterminate(true);
			longTweetDialog.setMessage(getString(R.string.PROCESSING_));
			longTweetDialog.setOnCancelListener(this);
			longTweetDialog.show();
			longTweetTask = new StringRequestTask(this);
			// The text, screen name and reply id go to StringRequestTask. The reply arrives in
			// onResult.
			String replyStatusId = inReplyToId > 0? String.valueOf(inReplyToId): null;
			longTweetTask.execute(new String[] {
					editText.getText().toString(),
					getScreenName(),
					replyStatusId,
					null
			});
		}else if(over140Mode == 2) {
			// Mode 2 trims to the raw length the text may have. For a 150-character text without
			// URLs, remaining is -10, so the limit is 140. Protected URLs, mentions and hashtags
			// can keep it over, which is why the count is checked again before dispatch.
			editText.setText(trimToLimit(remaining + editText.length(), true));
			sending = false;
			if(remainingChars() < 0) {
				Toast.makeText(this,
					getString(R.string.FAILED_TO_TRUNCATE_TO_LESS_THAN_140_CHARACTERS),
					Toast.LENGTH_SHORT
				).show();
			}else {
				dispatch();
			}
		}else {
			sending = false;
		}
	}

	/**
	 * Sends the current text either by queuing it as a file or by running a network task. Recent
	 * hashtags are updated first.
	 */
	private void dispatch() {
		// Returns without sending while an upload is open or any send task is still running.
		boolean busy = posting || statusUpdateTask != null || directMessageTask != null || longTweetTask != null;
		if(busy == true) { return; }

		String postText = editText.getText().toString();

		if(remainingChars() > 140) { return; }

		// Hashtags in the text come first, then the older recent ones, with duplicates dropped
		// case-insensitively. The list is stored comma-separated. Example: a text with "#Foo #bar"
		// and stored "#foo,#baz" gives "#Foo,#bar,#baz".
		if(saveRecentHashtags) {
			Matcher fetchTags = TextPatterns.HASHTAG_PATTERN.matcher(postText);
			ArrayList newRecentHashtags = new ArrayList();
			Map exists = new HashMap();
			StringBuffer recentHashtagsText = new StringBuffer();
			while(fetchTags.find()){
				String m = fetchTags.group();
				String k = m.toLowerCase();
				if(exists.containsKey(k) == false) {
					newRecentHashtags.add(m);
					exists.put(k, m);
					if(recentHashtagsText.length() > 0){
						recentHashtagsText.append(",");
					}
					recentHashtagsText.append(m);
				}
			}
			for(String m: (ArrayList<String>) recentHashtags) {
				String k = m.toLowerCase();
				if(exists.containsKey(k) == false) {
					newRecentHashtags.add(m);
					exists.put(k, m);
					if(recentHashtagsText.length() > 0){
						recentHashtagsText.append(",");
					}
					recentHashtagsText.append(m);
				}
			}
			recentHashtags = newRecentHashtags;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("recent_hashtags", recentHashtagsText.toString());
			editor.commit();
		}

		// In asynchronous mode a direct message is still sent in-process. A status is instead
		// saved by PendingStatusSaver into the queue directory, and onFileReady starts
		// StatusUpdateService and closes the screen.
		if(postAsync == true) {
			if("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)) {
				postDialog = new ProgressDialog(this);
				postDialog.setIndeterminate(true);
				postDialog.setMessage(getString(R.string.SENDING_));
				postDialog.setOnCancelListener(this);
				postDialog.show();
				directMessageTask = new SendDirectMessageTask(Send.this, OAuthSigner.create());
				directMessageTask.execute(new String[] {userScreenName, postText});
			}else {
				// The queued Tweet reuses fields: screenNameLabel carries the text, and mediaCount
				// 1 marks a location. onCreate reads the same marker when a STATUS extra comes
				// back in.
				Tweet status = new Tweet();
				status.screenNameLabel = editText.getText().toString();
				// The quote URL is appended after one space, which is the 23 + 1 characters
				// remainingChars already counted.
				if(quoteUrl != null) {
					if(!status.screenNameLabel.endsWith(" ")){
						status.screenNameLabel += " ";
					}
					status.screenNameLabel += quoteUrl;
				}
				if(inReplyToId > 0) {
					status.replyToId = inReplyToId;
				}
				if(latitude != null && longitude != null) {
					status.mediaCount = 1;
					status.latitude = Double.parseDouble(latitude);
					status.longitude = Double.parseDouble(longitude);
					// The location is stored for next time only when remembering is on and this is
					// not a direct message. Otherwise any stored location is removed. The commit
					// happens before the file is written.
					if(rememberGeotag) {
						if(!"jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)) {
							prefsEditor.putString("geotagging.last_geotag_lat", latitude);
							prefsEditor.putString("geotagging.last_geotag_lng", longitude);
						}
					}else {
						prefsEditor.remove("geotagging.last_geotag_lat");
						prefsEditor.remove("geotagging.last_geotag_lng");
					}
				}else {
					prefsEditor.remove("geotagging.last_geotag_lat");
					prefsEditor.remove("geotagging.last_geotag_lng");
				}
				prefsEditor.commit();
				(new PendingStatusSaver(Send.this, status, AppConstants.getQueueDir(getCacheDir()))).execute();
			}
		}else {
			// The in-process path shows a cancellable dialog. Cancelling it cancels whichever send
			// task is running, and the task's callback dismisses the dialog.
			postDialog = new ProgressDialog(this);
			postDialog.setIndeterminate(true);
			postDialog.setMessage(getString(R.string.SENDING_));
			postDialog.setOnCancelListener(this);
			postDialog.show();
			if("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)) {
				directMessageTask = new SendDirectMessageTask(Send.this, OAuthSigner.create());
				directMessageTask.execute(new String[] {userScreenName, postText});
			}else {
				String replyStatusId = inReplyToId > 0? String.valueOf(inReplyToId): null;
				if(quoteUrl != null) {
					if(postText.endsWith(" ") == false) {
						postText += " ";
					}
					postText += quoteUrl;
				}

				// The task takes, in order: the text, the reply id, the latitude and the
				// longitude. Absent values are passed as null. The result arrives in onStatusSent.
				statusUpdateTask = new StatusUpdateTask(Send.this, OAuthSigner.create());

				if(latitude != null && longitude != null) {
					statusUpdateTask.execute(new String[] {
						postText,
						replyStatusId,
						latitude,
						longitude
					});
				}else{
					statusUpdateTask.execute(new String[] {
						postText,
						replyStatusId,
						null,
						null
					});
				}
			}
		}
	}

	/**
	 * Clears the attached media and deletes any camera placeholder or temp copy from the content
	 * resolver. The send button then gets back the label and icon for the current mode: reply,
	 * direct message or post.
	 */
	private void resetMedia() {
		mediaUri = null;
		mediaType = null;
		if(cameraUri != null) {
			getContentResolver().delete(cameraUri, "", new String[0]);
			cameraUri = null;
		}
		if(tempMediaUri != null) {
			getContentResolver().delete(tempMediaUri, "", new String[0]);
			tempMediaUri = null;
		}
		attachButton.setImageResource(ThemeAttributes.getThemeResourceId(this, R.attr.buttonAttach));
		if(inReplyToId > 0) {
			sendButton.setText(getString(R.string.REPLY));
			sendButton.setButtonDrawable(ThemeAttributes.getThemeResourceId(this, R.attr.buttonTweetReply));
		}else if("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)) {
			sendButton.setText(getString(R.string.SEND));
			sendButton.setButtonDrawable(ThemeAttributes.getThemeResourceId(this, R.attr.buttonDirectMessages));
		}else {
			sendButton.setText(getString(R.string.POST));
			sendButton.setButtonDrawable(ThemeAttributes.getThemeResourceId(this, R.attr.buttonBaloon));
		}
		int remaining = 140 - editText.length();
		sendButton.setEnabled((remaining >= 0 && remaining < 140) ||
			mediaType != null);
		updateAttachIcon();
	}

	/**
	 * posting stops repeated uploads. It is cleared when request code 7 returns in
	 * onActivityResult, or at once when no upload activity is found.
	 */
	final void uploadMedia() {
		if(posting) { return; }
		posting = true;

		if(mediaUri == null) {
			Toast.makeText(this,
				getString(R.string.CAN_NOT_UPLOAD_THIS_MEDIA),
				Toast.LENGTH_SHORT
			).show();
			resetMedia();
		}
		if(mediaType == null) {
			Toast.makeText(this,
				getString(R.string.CAN_NOT_UPLOAD_THIS_MEDIA),
				Toast.LENGTH_SHORT
			).show();
			resetMedia();
		}
		String replyStatusId = inReplyToId > 0? String.valueOf(inReplyToId): null;
		// A temp copy, such as a resized image, is uploaded in place of the original when present.
		// The read permission flag lets the upload activity open the content URI.
		Uri targetUri = tempMediaUri != null ? tempMediaUri: mediaUri;
		Intent intent = TwiccaIntent.createUploadIntent(
			targetUri,
			mediaType,
			getScreenName(),
			editText.getText().toString(),
			replyStatusId,
			latitude,
			longitude
		);
		try {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, 7);
		}catch(ActivityNotFoundException e) {
			posting = false;
			Toast.makeText(this,
				getString(R.string.TWICCA_UPLOAD_PLUGIN_NOT_FOUND),
				Toast.LENGTH_SHORT
			).show();
		}
	}

	/**
	 * Inserts an empty MediaStore image row to get a URI for the camera to write into, named from
	 * the current time in milliseconds. A provider that cannot store it throws
	 * UnsupportedOperationException, and the attach dialog closes. The capture result arrives
	 * under request code 2.
	 */
	private void takePhoto() {
		try {
			String fileName = "twicca_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, fileName);
			values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}catch(UnsupportedOperationException e) {
			Toast.makeText(this,
				getString(R.string.CAN_NOT_USE_EXTERNAL_STORAGE),
				Toast.LENGTH_SHORT
			).show();
			attachDialog.dismiss();
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(intent, 2);
		attachDialog.dismiss();
	}

	/**
	 * Shows the attached-location icon only when both coordinates are set.
	 */
	private void updateLocationIcon() {
		if(latitude != null && longitude != null) {
			locationButton.setImageResource(ThemeAttributes.getThemeResourceId(this, R.attr.buttonLocationAttached));
		}else {
			locationButton.setImageResource(ThemeAttributes.getThemeResourceId(this, R.attr.buttonLocation));
		}
	}

	void updateAttachIcon() {
		if(mediaUri == null) {
			attachButton.setImageResource(ThemeAttributes.getThemeResourceId(this, R.attr.buttonAttach));
		}else {
			attachButton.setImageResource(ThemeAttributes.getThemeResourceId(this, R.attr.buttonAttached));
		}
	}

	/**
	 * Returns 140 minus the counted length, so a negative value means the text is over the limit.
	 */
	private int remainingChars() {
		int len = editText.length();
		String status = editText.getText().toString();
		Matcher m = TextPatterns.URL_PATTERN.matcher(status);
		while(m.find()) {//t.co URLs keep their length, other URLs count as 22 (http) or 23 (https) characters
			String url = m.group();
			int actualLen = url.length();
			if(url.startsWith("http://t.co") || url.startsWith("https://t.co")) {
			}else if(url.startsWith("http://")) {
				len -= (actualLen - 22);
			}else if(url.startsWith("https://")) {
				len -= (actualLen - 23);
			}
		}
		// A pending quote URL counts as 23 characters, plus one for the space added unless the
		// text already ends in a space. Example: 100 characters without URLs, not ending in a
		// space, give 140 - 124 = 16.
		if(quoteUrl != null) {
			len += 23;
			if(status.endsWith(" ") == false) {
				len += 1;
			}
		}
		return 140 - len;
	}

	@Override
	public final void onTitleResult(int result, String url, String title) {
		pageTitleTask = null;
		if(result != 200 && result != 201) {
			//Show error
			Toast.makeText(this,
				getString(R.string.FAILED_TO_LOAD_CONTENT),
				Toast.LENGTH_SHORT
			).show();
		}else {
			if(title != null) {
				String status = editText.getText().toString();
				String newText = status.replace(url, title + " " + url);
				editText.setText(newText);
			}
		}
		titleDialog.dismiss();
	}

	@Override
	public final void onTimelineLoaded(int result, ArrayList statuses, int minimumId) {
		if(statuses.size() > 0) {
			Tweet status = (Tweet) statuses.get(0);
			String prefix = "@" + status.screenName + " ";
			originalPrefix = prefix;
			editText.setText(prefix + originalText);
			setCursor(prefix.length());
			setTitle("twicca : " + getString(R.string.REPLY_TO_SCREEN_NAME).replace("%%screen_name%%", status.screenName));
			replyDialog.dismiss();
		}else {
			replyDialog.dismiss();
			Toast.makeText(this, R.string.TWEET_NOT_FOUND, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public final void onRelationshipResult(int result, Friendship friendship) {
		friendshipTask = null;

		if(result == 200 || result == 201) {
			if(friendship.sourceFollowedBy) {
				canSendDm = true;
			}else {
				Toast.makeText(
					this,
					getString(R.string.BECAUSE_SCREEN_NAME_IS_NOT_FOLLOWING_YOU_YOU_CAN_NOT_SEND_DIRECT_MESSAGE_TO_SCREEN_NAME).replaceAll("%%screen_name%%", "@" + userScreenName),
					Toast.LENGTH_LONG
				).show();
				finish();
			}
		}else {
			showError(result);
			finish();
		}
		friendshipDialog.dismiss();
		friendshipDialog = null;
	}

	@Override
	public final void onStatusSent(int result, Tweet status) {
		statusUpdateTask = null;
		if(postAsync == true){
			finish();
		}else if(result != 200 && result != 201) {
			if(result == 999) {
				Toast.makeText(this,
					getString(R.string.CONNECTION_TIMEOUT),
					Toast.LENGTH_LONG
				).show();
			}else {
				showError(result);
			}
			postDialog.dismiss();
		}else {
			if(status != null) {
				CurrentUser.getInstance(this).setAccount(status);
				if(latitude != null && longitude != null) {
					// When a location was sent but the returned status has favorited false or
					// mediaCount 0, a warning says geotagging did not take effect.
					if(status.favorited == false || status.mediaCount == 0) {
						Toast.makeText(this,
							getString(R.string.FAILED_TO_USE_GEOTAGGING_PLEASE_CHECK_GEOTAGGING_SETTING_ON_TWITTER_WEB),
							Toast.LENGTH_LONG
						).show();
					}
				}
			}
			if(rememberGeotag) {
				if(!"jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)) {
					prefsEditor.putString("geotagging.last_geotag_lat", latitude);
					prefsEditor.putString("geotagging.last_geotag_lng", longitude);
				}
			}else {
				prefsEditor.remove("geotagging.last_geotag_lat");
				prefsEditor.remove("geotagging.last_geotag_lng");
			}
			// With the refresh option on, a flag is stored so the timeline reloads. Both the flag
			// and the geotag preferences are written by the single commit below.
			if(prefs.getBoolean("status_update.refresh_after_post", false)) {
				prefsEditor.putBoolean("timeline.force_reload", true);
			}
			prefsEditor.commit();
			postDialog.dismiss();
			finish();
		}
	}

	@Override
	public final void onTimelineFetched(TimelineSpec spec) {
		replyDialog.dismiss();
		Toast.makeText(this, R.string.FAILED_TO_LOAD_TWEET, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public final void onProgress(int rate) {
	}

	@Override
	public final void onFileReady(File file) {
		if(file != null) {
			startService(new Intent(this, StatusUpdateService.class));
			Toast.makeText(this,
				getString(R.string.SENDING_),
				Toast.LENGTH_SHORT
			).show();
		}
		finish();
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public final void onResult(String longTextAnchor) {
		sending = false;
		// longTweetTask must be cleared before dispatch, or its busy check would stop the send.
		longTweetTask = null;
		if(longTextAnchor != null) {
			String tweetId = "(cont) " + longTextAnchor;
			int targetLength = editText.length() + remainingChars() - 30;
			String tweetText = trimToLimit(targetLength, false);
			String newStatus = tweetText + tweetId;
			editText.setText(newStatus);
		}else {
			Toast.makeText(this,
				getString(R.string.FAILED_TO_SEND_TO_TWITLONGER),
				Toast.LENGTH_SHORT
			).show();
		}
		longTweetDialog.dismiss();
		dispatch();
	}

	@Override
	public final void onSendResult(int result) {
		directMessageTask = null;
		if(result == 200 || result == 201) {
			// finish this editor.
			if(postDialog != null) {
				postDialog.dismiss();
			}
			finish();
		}else {
			if(postDialog != null) {
				postDialog.dismiss();
			}
			Toast.makeText(this,
				getString(R.string.FAILED_TO_SEND_DIRECT_MESSAGE),
				Toast.LENGTH_SHORT
			).show();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onLoadCancelled() {
		finish();
	}

	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data
	) {
		// Each request code belongs to one child activity: 1 and 3 media pickers, 2 and 4 camera,
		// 5 hashtags, 6 map picker, 7 upload, 8 references, 9 autocomplete and 10 edit plugins.
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 7:
			// A cancelled or empty upload result deletes the temp copy and clears posting, so the
			// user can try again.
			if(resultCode != RESULT_OK) {
				if(tempMediaUri != null) {
					getContentResolver().delete(tempMediaUri, "", new String[0]);
					tempMediaUri = null;
				}
				posting = false;
				break;
			}
			if(data == null) {
				if(tempMediaUri != null) {
					getContentResolver().delete(tempMediaUri, "", new String[0]);
					tempMediaUri = null;
				}
				posting = false;
				Toast.makeText(this,
					getString(R.string.UNKNOWN_ERROR),
					Toast.LENGTH_SHORT
				).show();
				break;
			}
			// The upload activity can ask for a signed OAuth header. This is done only when the
			// target host is api.twitter.com, the path contains "/account/verify_credentials.",
			// and the requesting package's first signature equals this app package's first
			// signature.
			if("jp.r246.twicca.OAUTH_ECHO".equals(data.getAction())) {
				Uri target = data.getData();
				if(target == null) {
					posting = false;
					Toast.makeText(this,
						getString(R.string.UNKNOWN_ERROR),
						Toast.LENGTH_SHORT
					).show();
					break;
				}
				if(
					!"api.twitter.com".equals(target.getHost()) ||
					target.getPath() == null ||
					!target.getPath().contains("/account/verify_credentials.")
				) {
					posting = false;
					Toast.makeText(this,
						getString(R.string.UNKNOWN_ERROR),
						Toast.LENGTH_SHORT
					).show();
					break;
				}
				String appSignature = null;
				String targetSignature = null;
				try {
					PackageManager pm = this.getPackageManager();
					PackageInfo app = pm.getPackageInfo("jp.r246.twicca", PackageManager.GET_SIGNATURES);
					// The package is taken from the result's component if set, otherwise from its
					// package. Any exception leaves a signature null, and that is reported as an
					// error.
					PackageInfo plugin = pm.getPackageInfo(data.getComponent() != null ? data.getComponent().getPackageName() : data.getPackage(), PackageManager.GET_SIGNATURES);
					appSignature = app.signatures[0].toCharsString();
					targetSignature = plugin.signatures[0].toCharsString();
				}catch(Exception e) {
				}
				if(appSignature == null || targetSignature == null) {
					posting = false;
					Toast.makeText(this,
						getString(R.string.UNKNOWN_ERROR),
						Toast.LENGTH_SHORT
					).show();
					break;
				}
				if(appSignature.equals(targetSignature) == false) {
					posting = false;
					Toast.makeText(this,
						getString(R.string.UNKNOWN_ERROR),
						Toast.LENGTH_SHORT
					).show();
					break;
				}
				OAuthSigner signer = OAuthSigner.create();
				String realm = "";
				if(data.hasExtra("jp.r246.twicca.OAUTH_REALM")) {
					realm = data.getStringExtra("jp.r246.twicca.OAUTH_REALM");
				}
				// fillIn copies the component and package, so the same activity is started again
				// with ACTION_UPLOAD, the media, the text and the header. Its result returns to
				// this same case.
				Intent intent = new Intent();
				intent.fillIn(data, Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE);
				intent.setAction("jp.r246.twicca.ACTION_UPLOAD");
				if(tempMediaUri != null) {
					intent.setDataAndType(tempMediaUri, mediaType);
				}else {
					intent.setDataAndType(mediaUri, mediaType);
				}
				intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
				intent.putExtra(Intent.EXTRA_TEXT, editText.getText().toString());
				intent.putExtra("jp.r246.twicca.OAUTH_HEADER", signer.buildAuthorizationHeader("GET", target.toString(), realm));
				try {
					startActivityForResult(intent, 7);
				}catch(ActivityNotFoundException e) {
					posting = false;
					Toast.makeText(this,
						getString(R.string.TWICCA_UPLOAD_PLUGIN_NOT_FOUND),
						Toast.LENGTH_SHORT
					).show();
				}
				break;
			}
			// Reached when the upload activity has finished its work. STATUS_UPDATED set to true
			// means it posted the status itself, so the screen closes. Otherwise its data URI is
			// the media link to add to the text.
			if(tempMediaUri != null) {
				getContentResolver().delete(tempMediaUri, "", new String[0]);
				tempMediaUri = null;
 			}
			posting = false;
			if(data.hasExtra("jp.r246.twicca.STATUS_UPDATED") && data.getBooleanExtra("jp.r246.twicca.STATUS_UPDATED", false)) {
				if(prefs.getBoolean("status_update.refresh_after_post", false)) {
					prefsEditor.putBoolean("timeline.force_reload", true);
					prefsEditor.commit();
				}
				finish();
				break;
			}
			if(data.getData() == null) {
				Toast.makeText(this,
					getString(R.string.UNKNOWN_ERROR),
					Toast.LENGTH_SHORT
				).show();
				break;
			}
			// The link goes to the front of empty text, at the end when there was no original
			// body, or before the last copy of the original body. That places it ahead of text
			// such as a suffix. If the body is no longer found, it goes at the end.
			resetMedia();
			String tweetURL = data.getDataString();
			String prefix = editText.getText().toString();
			if("".equals(prefix)) {
				editText.setText(tweetURL + " ");
				setCursor(tweetURL.length() + 1);
			}else if("".equals(originalText)) {
				replaceRange(tweetURL, editText.length(), editText.length());
			}else {
				int orig = prefix.lastIndexOf(originalText);
				if(orig == -1) {
					replaceRange(tweetURL, editText.length(), editText.length());
				}else {
					replaceRange(tweetURL, orig, orig);
				}
			}
			if(sendAfterUpload) {
				submit();
			}
			break;
		case 2:
		case 4:
			// A cancelled capture deletes the placeholder row made by takePhoto or the video
			// branch of onClick, ignoring any failure.
			if(resultCode != RESULT_OK) {
				if(cameraUri != null) {
					try {
						getContentResolver().delete(cameraUri, "", new String[0]);
					}catch(Exception e) {
					}
					cameraUri = null;
				}
				break;
			}
			// Some camera apps return no data and write only to the supplied URI, so the
			// placeholder URI is used when the result carries none.
			Uri uri;
			if(data != null) {
				uri = data.getData();
				if(uri == null) {
					uri = cameraUri;
				}
			}else {
				uri = cameraUri;
			}
			cameraUri = null;
			String type;
			if(requestCode == 2) {
				type = "image/jpeg";
				// A photo returned as a file: URI is inserted into MediaStore to get a content
				// URI. If that fails the file URI is kept.
				if("file".equals(uri.getScheme())) {
					try {
						String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), uri.getPath(), null, null);
						if(inserted != null) {
							uri = Uri.parse(inserted);
						}
					}catch(FileNotFoundException e) {
					}
				}
			}else {
				type = "video/mp4";
			}
			setMedia(uri, type);
			break;
		// Returned text, such as a chosen hashtag, is inserted at the selection with spacing from
		// replaceRange.
		case 5:
			if(resultCode != RESULT_OK) { break; }
			if(data != null) {
				insertText(data.getStringExtra(Intent.EXTRA_TEXT));
			}
			break;
		case 6:
			if(resultCode != RESULT_OK) {  break; }

			String geo;
			String[] latlng;
			if(data == null) {
				Toast.makeText(this,
					getString(R.string.UNKNOWN_ERROR),
					Toast.LENGTH_SHORT
				).show();
				break;
			}
			// The picked point arrives as the URI path. Slashes are removed and the rest split on
			// a comma, so "/35.6,139.7" gives latitude "35.6" and longitude "139.7". They are only
			// kept as map coordinates: latitude and longitude are set later, by the buttons of
			// geoDialog.
			geo = data.getData().getPath().replace("/", "");
			latlng = geo.split(",");
			mapLatitude = latlng[0];
			mapLongitude = latlng[1];
			latLngButton.setText(geo);
			if(data.hasExtra(Intent.EXTRA_TEXT)) {
				addressButton.setText(data.getStringExtra(Intent.EXTRA_TEXT));
				addressButton.setEnabled(true);
			}else {
				addressButton.setText(R.string.COULD_NOT_LOAD_LOCATION_NAME);
				addressButton.setEnabled(false);
			}
			if("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)) {
				geoTagCheckBox.setVisibility(View.GONE);
			}
			geoDialog.show();
			break;
		case 8:
			if(resultCode != RESULT_OK) { break; }
			if(data != null) {
				insertText(data.getStringExtra(Intent.EXTRA_TEXT));
			}
			break;
		case 9:
			autoCompleteShowing = false;
			if(resultCode == RESULT_OK) {
				if(data != null) { try{
					String screenName = data.getStringExtra(Intent.EXTRA_TEXT);
					StringBuffer textBuilder = new StringBuffer();
					// Rebuilds from the snapshot: the text before the sign, then "@" with the name
					// and a space, then the text after the typed name. Example: snapshot "hi @ab",
					// start 3, end 6 and name "abc" give "hi @abc " with the caret at 3 + 3 + 2 =
					// 8. Any exception leaves the text unchanged.
					textBuilder.append(textSnapshot.substring(0, autoCompleteStart));
					textBuilder.append("@" + screenName + " ");
					textBuilder.append(textSnapshot.substring(autoCompleteEnd));
					editText.setText(textBuilder.toString());
					setCursor(autoCompleteStart + screenName.length() + 2);
				}catch(Exception e) {
				} }
			}
			// Clearing the intent allows onTextChanged to open the dialog again.
			autoCompleteIntent = null;
			break;
		case 1:
		case 3:
			if(resultCode != RESULT_OK) { break; }
			if(data == null) {
				resetMedia();
				Toast.makeText(this,
					getString(R.string.UNKNOWN_ERROR),
					Toast.LENGTH_SHORT
				).show();
				break;
			}
			// A type missing from the result is asked from the content resolver. setMedia then
			// resolves any wildcard left.
			Uri u = data.getData();
			String typeOfFile = data.getType();
			if(typeOfFile == null) {
				String mediaMime = getContentResolver().getType(u);
				typeOfFile = mediaMime;
			}
			setMedia(u, typeOfFile);
			break;
		case 10:
			// Clearing pluginIntent allows another plugin to start. The plugin's text replaces the
			// editor contents at once.
			pluginIntent = null;
			if(resultCode == RESULT_OK && data != null && data.hasExtra(Intent.EXTRA_TEXT)) {
				editText.setText(data.getStringExtra(Intent.EXTRA_TEXT));
				if(data.hasExtra("longitude") && data.hasExtra("latitude")) {
					String ltd = data.getStringExtra("latitude");
					String lgd = data.getStringExtra("longitude");
					double ltd_d, lgd_d;
					try {
						ltd_d = Double.parseDouble(ltd);
						lgd_d = Double.parseDouble(lgd);
						// Coordinates outside -90..90 or -180..180, or text that is not a number,
						// are refused with a toast. The break also skips the reply id and cursor
						// extras, but the text has already been replaced.
						if(ltd_d >= -90 && ltd_d <= 90 && lgd_d >= -180 && lgd_d <= 180) {
							latitude = ltd;
							longitude = lgd;
						}else {
							Toast.makeText(this,
								R.string.PLUG_IN_ERROR_BAD_LATITUDE_OR_LONGITUDE,
								Toast.LENGTH_LONG
							).show();
							break;
						}
					}catch(NumberFormatException e) {
						Toast.makeText(this,
							R.string.PLUG_IN_ERROR_BAD_LATITUDE_OR_LONGITUDE,
							Toast.LENGTH_LONG
						).show();
						break;
					}
				}
				if(data.hasExtra("in_reply_to_status_id")) {
					String statusId = data.getStringExtra("in_reply_to_status_id");
					try{
						long lStatusId = Long.parseLong(statusId);
						// A negative id is refused, while zero is accepted and then acts as no
						// reply.
						if(lStatusId < 0) {
							Toast.makeText(this,
								R.string.PLUG_IN_ERROR_BAD_IN_REPLY_TO_STATUS_ID,
								Toast.LENGTH_LONG
							).show();
							break;
						}
						inReplyToId = lStatusId;
					}catch(NumberFormatException e) {
						Toast.makeText(this,
							R.string.PLUG_IN_ERROR_BAD_IN_REPLY_TO_STATUS_ID,
							Toast.LENGTH_LONG
						).show();
						break;
					}
				}
				if(data.hasExtra("cursor")) {
					setCursor(data.getIntExtra("cursor", 0));
				}
			}
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(dialog.equals(longTweetDialog)) {
			if(longTweetTask != null) {
				longTweetTask.cancel(true);
				longTweetTask = null;
			}
		}else if(dialog.equals(postDialog)) {
			if(statusUpdateTask != null) {
				statusUpdateTask.cancel(true);
				statusUpdateTask = null;
			}
			if(directMessageTask != null) {
				directMessageTask.cancel(true);
				directMessageTask = null;
			}
		}else if(dialog.equals(titleDialog)) {
			if(pageTitleTask != null) {
				pageTitleTask.cancel(true);
				pageTitleTask = null;
			}
		}else if(dialog.equals(friendshipDialog)) {
			if(friendshipTask != null) {
				friendshipTask.cancel(true);
				friendshipTask = null;
			}
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.StatusUpdateSendButton) {
			// With media attached, the send button uploads instead of posting text. Images are
			// first resized by ImageResizeTask when a maximum size is set, under a cancellable
			// dialog; other media goes straight to uploadMedia. Any exception deletes the temp
			// copy.
			if(mediaType != null) {
				if(mediaType.startsWith("image/")) {
					try {
						if(tempMediaUri != null) {
							getContentResolver().delete(tempMediaUri, "", new String[0]);
							tempMediaUri = null;
						}
						if(maxImageSize > 0) {
							imageResizeTask = new ImageResizeTask(this, mediaUri, mediaType, maxImageSize);
							imageResizeTask.execute();
							resizeDialog = new ProgressDialog(this);
							resizeDialog.setIndeterminate(true);
							resizeDialog.setMessage(getString(R.string.PROCESSING_));
							resizeDialog.setCancelable(true);
							resizeDialog.setOnCancelListener(new StatusCancelListener(this));
							resizeDialog.show();
						}else {
							uploadMedia();
						}
					}catch(Exception e) {
						if(tempMediaUri != null) {
							getContentResolver().delete(tempMediaUri, "", new String[0]);
							tempMediaUri = null;
						}
 					}
				}else {
					uploadMedia();
				}
				return;
			}
			// Empty text is not sent.
			String s = editText.getText().toString();
			if(s.length() > 0) {
				submit();
			}
		}else if(id == R.id.StatusUpdateAttachment) {
			// Preview and remove are offered only while media is attached.
			if(mediaType == null) {
				removeMediaButton.setVisibility(View.GONE);
				previewButton.setVisibility(View.GONE);
			}else {
				removeMediaButton.setVisibility(View.VISIBLE);
				previewButton.setVisibility(View.VISIBLE);
			}
			attachDialog.show();
			System.gc();
		}else if(id == R.id.StatusUpdateGPS) {
			// With a location set, the button offers retry or remove. Otherwise it opens the map
			// picker, whose result arrives under request code 6.
			if(longitude != null && latitude != null) {
				locationDialog.show();
			}else {
				Intent intent = new Intent(this, MapLocationPicker.class);
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.PICK_THIS_SPOT));
				startActivityForResult(intent, 6);
			}
		}else if(id == R.id.StatusUpdateOther) {
			// The plugin buttons are rebuilt on every open from the list found in onStart. Each
			// button is tagged with its AccountInfo, which the last branch of this method uses to
			// start it.
			pluginContainer.removeAllViews();
			int len = plugins.size();
			if(len > 0) {
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
				for(int i = 0; i < len; ++i) {
					AccountInfo plugin = (AccountInfo) plugins.get(i);
					RadioButton button = new RadioButton(this);
					button.setBackgroundResource(R.drawable.bg_radio);
					if(plugin.banner != null) {
						button.setButtonDrawable(plugin.banner);
					}else {
						button.setButtonDrawable(R.drawable.button_plugin_edit);
					}
					button.setOnClickListener(this);
					button.setText(plugin.name);
					button.setLines(1);
					button.setMarqueeRepeatLimit(-1);
					button.setTag(plugin);
					button.setEllipsize(TextUtils.TruncateAt.END);
					button.setSingleLine();
					pluginContainer.addView(button, params);
				}
				pluginContainer.setVisibility(View.VISIBLE);
				pluginDialog.show();
			}else {
				pluginContainer.setVisibility(View.GONE);
			}
			pluginDialog.show();
		}else if(id == R.id.StatusUpdateReference) {
			Intent intent = new Intent(this, ReferencesDialog.class);
			intent.putExtra("jp.r246.twicca.STATUSES", referenceStatuses);
			startActivityForResult(intent, 8);
		}else if(id == R.id.LocationRemove) {
			longitude = null;
			latitude = null;
			updateLocationIcon();
			locationDialog.dismiss();
		}else if(id == R.id.LocationRetry) {
			locationDialog.dismiss();
			Intent intent = new Intent(this, MapLocationPicker.class);
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.PICK_THIS_SPOT));
			startActivityForResult(intent, 6);
		}else if(id == R.id.DialogAttachPhoto) {
			attachMedia(1);
			attachDialog.dismiss();
		}else if(id == R.id.DialogAttachVideo) {
			attachMedia(3);
			attachDialog.dismiss();
		}else if(id == R.id.DialogTakeAPhoto) {
			takePhoto();
		}else if(id == R.id.DialogTakeAVideo) {
			try {
				String fileName = "twicca_" + String.valueOf(System.currentTimeMillis()) + ".mp4";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, fileName);
				values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/mp4");
				cameraUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			}catch(UnsupportedOperationException e) {
				Toast.makeText(this,
					getString(R.string.CAN_NOT_USE_EXTERNAL_STORAGE),
					Toast.LENGTH_SHORT
				).show();
				attachDialog.dismiss();
				return;
			}
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, 4);
			attachDialog.dismiss();
		}else if(id == R.id.DialogRemoveAttachedMedia) {
			resetMedia();
			attachDialog.dismiss();
		}else if(id == R.id.DialogPreviewMedia) {
			Intent intent = new Intent(this, DefaultImageViewer.class);
			intent.setDataAndType(mediaUri, mediaType);
			startActivity(intent);
			attachDialog.dismiss();
		}else if(id == R.id.StatusUpdateHashtags) {
			startActivityForResult(new Intent(this, RecentHashTagsDialog.class), 5);
		}else if(id == R.id.LocationLatLng || id == R.id.LocationAddress) {
			// The chosen label, coordinates or address, is appended to the text after a space. The
			// post is geotagged with the picked point only when the checkbox is ticked and this is
			// not a direct message; otherwise any location is cleared.
			String origText = editText.getText().toString();
			RadioButton self = (RadioButton) view;
			String buttonText = self.getText().toString();
			if("".equals(origText)) {
				editText.setText(buttonText);
			}else {
				editText.setText(origText + " " + buttonText);
			}
			if(!"jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action) && geoTagCheckBox.isChecked()) {
				longitude = mapLongitude;
				latitude = mapLatitude;
			}else {
				longitude = null;
				latitude = null;
			}
			updateLocationIcon();
			geoDialog.dismiss();
		}else if(id == R.id.LocationGoogleMaps) {
			String origText = editText.getText().toString();
			// The link is built from the map picker's coordinates. The geotag then follows the
			// same checkbox rule as the label buttons.
			String url = "http://maps.google.com/maps?q=" + mapLatitude + "," + mapLongitude;
			if("".equals(origText)) {
				editText.setText(url);
			}else {
				editText.setText(origText + " " + url);
			}
			if(!"jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action) && geoTagCheckBox.isChecked()) {
				longitude = mapLongitude;
				latitude = mapLatitude;
			}else {
				longitude = null;
				latitude = null;
			}
			updateLocationIcon();
			geoDialog.dismiss();
		}else if(id == R.id.LocationDoNotAdd) {
			// Adds no text, but still applies the checkbox rule to the geotag.
			if(!"jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action) && geoTagCheckBox.isChecked()) {
				longitude = mapLongitude;
				latitude = mapLatitude;
			}else {
				longitude = null;
				latitude = null;
			}
			updateLocationIcon();
			geoDialog.dismiss();
		}else if(id == R.id.ButtonAccount) {
			startActivity(new Intent(this, SettingsAccountManage.class));
		}else {
			// Only a view tagged with an AccountInfo starts a plugin, and only while no plugin
			// result is pending. The plugin receives the current text, reply id, location,
			// original prefix and body, and caret position, and answers under request code 10.
			Object tag = view.getTag();
			if(tag != null && tag.getClass() == AccountInfo.class && pluginIntent == null) {
				final AccountInfo plugin = (AccountInfo) tag;
				String replyStatusId = inReplyToId > 0? String.valueOf(inReplyToId): null;
				pluginIntent = TwiccaIntent.createEditTweetIntent(
					editText.getText().toString(),
					replyStatusId,
					latitude,
					longitude,
					originalPrefix,
					originalText,
					editText.getSelectionEnd()
				);
				pluginIntent.setComponent(new ComponentName(plugin.location, plugin.url));
				try {
					startActivityForResult(pluginIntent, 10);
				}catch(ActivityNotFoundException e) {
					Toast.makeText(this,
						R.string.TWICCA_PLUGIN_NOT_FOUND,
						Toast.LENGTH_SHORT
					).show();
				}
				pluginDialog.dismiss();
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		// The theme is applied before super.onCreate, and the custom title feature is requested
		// before setContentView.
		applyTheme();
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		if(prefs.getBoolean("status_update.display_buttons_upper", false)) {
			setContentView(R.layout.send_upper);
		}else {
			setContentView(R.layout.send);
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		titleView = (TextView) findViewById(R.id.TextTitle);
		titleView.setText(getTitle());
		editText = (EditText) findViewById(R.id.StatusUpdateEditText);
		// Maps the stored font size index to a text size. Example: 0 gives 14 and 3 gives 8.
		// Indexes 2 and 7 both give 20, and an unknown index keeps the layout's size.
		switch(prefs.getInt("status_update.font_size", 0)) {
		case 0:
			editText.setTextSize(14);
			break;
		case 1:
			editText.setTextSize(16);
			break;
		case 2:
			editText.setTextSize(20);
			break;
		case 3:
			editText.setTextSize(8);
			break;
		case 4:
			editText.setTextSize(10);
			break;
		case 5:
			editText.setTextSize(12);
			break;
		case 6:
			editText.setTextSize(18);
			break;
		case 7:
			editText.setTextSize(20);
			break;
		case 8:
			editText.setTextSize(22);
			break;
		case 9:
			editText.setTextSize(24);
			break;
		}
		editText.addTextChangedListener(this);
		editText.setOnEditorActionListener(this);
		remainingText = (TextView) findViewById(R.id.StatusUpdateRemain);
		sendButton = (RadioButton) findViewById(R.id.StatusUpdateSendButton);
		sendButton.setOnClickListener(this);
		hashtagsButton = (ImageButton) findViewById(R.id.StatusUpdateHashtags);
		hashtagsButton.setOnClickListener(this);
		attachButton = (ImageButton) findViewById(R.id.StatusUpdateAttachment);
		attachButton.setOnClickListener(this);
		locationButton = (ImageButton) findViewById(R.id.StatusUpdateGPS);
		locationButton.setOnClickListener(this);
		pluginsButton = (ImageButton) findViewById(R.id.StatusUpdateOther);
		pluginsButton.setOnClickListener(this);
		referenceButton = (ImageButton) findViewById(R.id.StatusUpdateReference);
		referenceButton.setOnClickListener(this);

		// The attach, geotag, location and plugin dialogs are built once here and shown again as
		// needed.
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Attach builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_attach_media, null);
		previewButton = (RadioButton) view.findViewById(R.id.DialogPreviewMedia);
		previewButton.setOnClickListener(this);
		attachPhotoButton = (RadioButton) view.findViewById(R.id.DialogAttachPhoto);
		attachPhotoButton.setOnClickListener(this);
		takePhotoButton = (RadioButton) view.findViewById(R.id.DialogTakeAPhoto);
		takePhotoButton.setOnClickListener(this);
		attachVideoButton = (RadioButton) view.findViewById(R.id.DialogAttachVideo);
		attachVideoButton.setOnClickListener(this);
		takeVideoButton = (RadioButton) view.findViewById(R.id.DialogTakeAVideo);
		takeVideoButton.setOnClickListener(this);
		removeMediaButton = (RadioButton) view.findViewById(R.id.DialogRemoveAttachedMedia);
		removeMediaButton.setOnClickListener(this);
		builder.setView(view);
		attachDialog = builder.create();

		//Location builder
		AlertDialog.Builder locationBuilder = new AlertDialog.Builder(this);
		view = (LinearLayout) inflater.inflate(R.layout.dialog_geotagging, null);
		latLngButton = (RadioButton) view.findViewById(R.id.LocationLatLng);
		latLngButton.setOnClickListener(this);
		addressButton = (RadioButton) view.findViewById(R.id.LocationAddress);
		addressButton.setOnClickListener(this);
		noLocationButton = (RadioButton) view.findViewById(R.id.LocationDoNotAdd);
		noLocationButton.setOnClickListener(this);
		geoTagCheckBox = (CheckBox) view.findViewById(R.id.LocationGeoTagging);
		geoTagCheckBox.setOnClickListener(this);
		googleMapsButton = (RadioButton) view.findViewById(R.id.LocationGoogleMaps);
		googleMapsButton.setOnClickListener(this);
		locationBuilder.setView(view);
		geoDialog = locationBuilder.create();

		//Location remove builder
		AlertDialog.Builder geoBuilder = new AlertDialog.Builder(this);
		view = (LinearLayout) inflater.inflate(R.layout.dialog_location_attached, null);
		RadioButton button = (RadioButton) view.findViewById(R.id.LocationRetry);
		button.setOnClickListener(this);
		button = (RadioButton) view.findViewById(R.id.LocationRemove);
		button.setOnClickListener(this);
		geoBuilder.setView(view);
		locationDialog = geoBuilder.create();

		//Plug-in builder
		AlertDialog.Builder pluginBuilder = new AlertDialog.Builder(this);
		view = (LinearLayout) inflater.inflate(R.layout.dialog_edit_plugin, null);
		pluginContainer = (LinearLayout) view.findViewById(R.id.PluginContainer);
		pluginBuilder.setView(view);
		pluginDialog = pluginBuilder.create();

		suffix = prefs.getString("status_update.suffix", "");
		addSuffixOnReply = prefs.getBoolean("status_update.add_suffix_reply", true);
		addSuffix = prefs.getBoolean("status_update.add_suffix", true);
		sendAfterUpload = prefs.getBoolean("status_update.send_after_upload", false);
		rememberGeotag = prefs.getBoolean("geotagging.remember", false);
		enableAutocomplete = prefs.getBoolean("status_update.enable_autocomplete", true);
		noDeleteUrl = prefs.getBoolean("status_update.no_delete_url", true);
		noDeleteScreenName = prefs.getBoolean("status_update.no_delete_screen_name", true);
		noDeleteHashtag = prefs.getBoolean("status_update.no_delete_hashtag", true);
		fetchPageTitle = prefs.getBoolean("share.get_page_title", false);
		over140Mode = prefs.getInt("status_update.over_140", 0);
		// Shared image or video content is taken from EXTRA_STREAM when present, otherwise from
		// the Intent data.
		Intent intent = getIntent();
		action = intent.getAction();
		String type = intent.getType();
		if((type != null) &&
		   (type.startsWith("image/") || type.startsWith("video/"))
		) {
			Uri uri;
			if(intent.hasExtra(Intent.EXTRA_STREAM)) {
				uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}else{
				uri = intent.getData();
			}
			setMedia(uri, type);
		}
		boolean saveTemp = prefs.getBoolean("recent_hashtags.dont_save_when_rt", true);
		rememberGeotag = prefs.getBoolean("geotagging.remember", false);
		String body = "";
		String prefix = "";
		if(rememberGeotag) {
			latitude = prefs.getString("geotagging.last_geotag_lat", null);
			longitude = prefs.getString("geotagging.last_geotag_lng", null);
		}
		// A STATUS extra brings back a queued Tweet for editing. mediaCount 1 restores its
		// location, matching the encoding written in dispatch.
		if(intent.hasExtra("jp.r246.twicca.STATUS")) {
			Tweet status = (Tweet) intent.getSerializableExtra("jp.r246.twicca.STATUS");
			body = status.screenNameLabel;
			if(status.replyToId != null) {
				inReplyToId = status.replyToId;
			}
			if(status.mediaCount == 1) {
				latitude = String.valueOf(status.latitude);
				longitude = String.valueOf(status.longitude);
			}
		}else {
			if(intent.hasExtra(Intent.EXTRA_TEXT)) {
				body = intent.getStringExtra(Intent.EXTRA_TEXT);
				if(type != null && type.startsWith("text/")) {
					// A shared subject is put before the text, unless it looks like a shared tweet
					// title, that is, it starts with "Twitter /" or ends with " on Twitter".
					// Without a subject, a page title may be fetched for a URL found in the text,
					// and the result arrives in onTitleResult.
					if(intent.hasExtra(Intent.EXTRA_SUBJECT)) {
						String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
						if(subject != null &&
						   !subject.startsWith("Twitter /") &&
						   !subject.endsWith(" on Twitter")
						) {
							body = subject + " " + body;
						}
					}else if(fetchPageTitle) {
						if(TitleFetchTask.URL_PATTERN.matcher(body).find()) {
							titleDialog = new ProgressDialog(this);
							titleDialog.setIndeterminate(true);
							titleDialog.setMessage(getString(R.string.LOADING_PAGE_TITLE));
							titleDialog.setCancelable(true);
							titleDialog.show();
							pageTitleTask = new TitleFetchTask(this, body);
							pageTitleTask.execute();
						}
					}
				}
			}
			if(intent.hasExtra("jp.r246.twicca.IN_REPLY_TO_STATUS_ID")){
				inReplyToId = intent.getLongExtra("jp.r246.twicca.IN_REPLY_TO_STATUS_ID", -1);
			}
			// The prefix is HTML-decoded and always ends in a space. A SUFFIX extra replaces the
			// body and always starts with a space.
			if(intent.hasExtra("jp.r246.twicca.PREFIX")){
				prefix = Html.fromHtml(intent.getStringExtra("jp.r246.twicca.PREFIX")).toString();
				if(!prefix.endsWith(" ")){
					prefix += " ";
				}
			}else {
				prefix = "";
			}
			if(intent.hasExtra("jp.r246.twicca.SUFFIX")){
				body = Html.fromHtml(intent.getStringExtra("jp.r246.twicca.SUFFIX")).toString();
				if(!body.startsWith(" ")){
					body = " " + body;
				}
			}
		}
		if(intent.hasExtra("jp.r246.twicca.TITLE")) {
			title = intent.getStringExtra("jp.r246.twicca.TITLE");
			setTitle("twicca : " + Html.fromHtml(title).toString());
		}
		if(intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
			userScreenName = intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
		}
		// STATUSES fill the reference dialog. A QUOTE_STATUS builds quoteUrl, which remainingChars
		// counts and dispatch appends when sending.
		if(intent.hasExtra("jp.r246.twicca.STATUSES")) {
			referenceStatuses = (ArrayList) intent.getSerializableExtra("jp.r246.twicca.STATUSES");
			referenceButton.setVisibility(View.VISIBLE);
			referenceButton.setEnabled(true);
		}else if(intent.hasExtra("jp.r246.twicca.QUOTE_STATUS")) {
			Tweet status = (Tweet) intent.getSerializableExtra("jp.r246.twicca.QUOTE_STATUS");
			quoteUrl = "https://twitter.com/" + status.screenName + "/status/" + String.valueOf(status.tweetId);
			referenceStatuses = new ArrayList();
			referenceStatuses.add(status);
			referenceButton.setVisibility(View.VISIBLE);
			referenceButton.setEnabled(true);
			referenceButton.setImageResource(R.drawable.button_quoted_tweet);
		}else{
			referenceButton.setVisibility(View.INVISIBLE);
			referenceButton.setEnabled(false);
		}
		saveRecentHashtags = true;

		// The action decides the suffix, the button label and the checks. A direct message without
		// a recipient closes the screen. A missing or null relationship leaves canSendDm false, so
		// onStart checks it.
		if("jp.r246.twicca.ACTION_QUOTED_TWEET".equals(action)) {
			//Quoted
			if(!addSuffix) {
				body += suffix;
			}
			if(saveTemp) {
				saveRecentHashtags = false;
			}
		}else if("jp.r246.twicca.ACTION_REPLY".equals(action)) {
			//Reply
			if(inReplyToId > 0) {
				sendButton.setText(getString(R.string.REPLY));
				sendButton.setButtonDrawable(ThemeAttributes.getThemeResourceId(this, R.attr.buttonTweetReply));
			}
			if(!addSuffixOnReply) {
				body += suffix;
			}
		}else if("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)){
			if(intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME") == false) {
				finish();
				return;
			}
			sendButton.setText(getString(R.string.SEND));
			sendButton.setButtonDrawable(ThemeAttributes.getThemeResourceId(this, R.attr.buttonDirectMessages));
			attachButton.setVisibility(View.GONE);
			Friendship friendship;
			if(intent.hasExtra("jp.r246.twicca.FRIENDSHIP")) {
				friendship = (Friendship) intent.getSerializableExtra("jp.r246.twicca.FRIENDSHIP");
				if(friendship != null) {
					if(friendship.sourceFollowedBy == false) {
						Toast.makeText(
							this,
							getString(R.string.BECAUSE_SCREEN_NAME_IS_NOT_FOLLOWING_YOU_YOU_CAN_NOT_SEND_DIRECT_MESSAGE_TO_SCREEN_NAME).replaceAll("%%screen_name%%", "@" + userScreenName),
							Toast.LENGTH_LONG
						).show();
						finish();
					}else {
						canSendDm = true;
					}
				}else {
					canSendDm = false;
				}
			}else {
				canSendDm = false;
			}
		}else {
			body += suffix;
		}
		editText.setText(prefix + body);
		// Reply selection extras from startReply select the body mentions. A single valid offset
		// only moves the caret.
		if(intent.hasExtra("selection.start") ||
		   intent.hasExtra("selection.end")
		   ) {
			int start = intent.getIntExtra("selection.start", -1);
			int end = intent.getIntExtra("selection.end", -1);
			if(start >= 0 && end >=0) {
				editText.setSelection(start, end);
			}else if(start >= 0) {
				setCursor(start);
			}else {
				setCursor(end);
			}
		}else {
			setCursor(prefix.length());
		}
		if(intent.hasExtra("jp.r246.twicca.TAKE_PHOTO")) {
			if(mediaUri == null) {
				if(intent.getBooleanExtra("jp.r246.twicca.TAKE_PHOTO", false)) {
					takePhoto(); 
				}
			}
		}
		// The initial body and prefix are kept to place upload links and to pass to plugins.
		originalText = body;
		originalPrefix = prefix;
		accountManager = AccountStore.getInstance(this);
		accountButton = (Button) findViewById(R.id.ButtonAccount);
		accountButton.setOnClickListener(this);
		accountUserId = prefs.getLong("account.user.id", -1L);

		// A reply that names a status but has no prefix loads that status so onTimelineLoaded can
		// build the prefix. Cancelling the dialog goes to AttachCancelListener.
		if("jp.r246.twicca.ACTION_REPLY".equals(action) && inReplyToId > 0 && TextUtils.isEmpty(prefix)) {
			replyTask = new StatusesLoader(this, OAuthSigner.create(), 1, 0);
			replyTask.execute(new String[] { TwitterEndpoints.statusShowUrl(inReplyToId) });
			replyDialog = new ProgressDialog(this);
			replyDialog.setIndeterminate(true);
			replyDialog.setMessage(getString(R.string.LOADING_));
			replyDialog.setCancelable(true);
			replyDialog.setOnCancelListener(new AttachCancelListener(this));
			replyDialog.show();
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if(event == null) { return false; }
		if(event.getKeyCode() != KeyEvent.KEYCODE_ENTER) { return false; }
		if(sendOnEnter == false) {
			if(event.isShiftPressed() == false) {
				return false;
			}
		}

		// The gate here uses the raw length. submit still applies the counted limit and the
		// over-limit mode.
		int remaining = 140 - editText.length();
		boolean canSend = (remaining >= 0 && remaining < 140) || mediaType != null;
		if(!canSend) { return false; }

		if(mediaType != null) {
			uploadMedia();
		}else {
			String s = editText.getText().toString();
			if(s.length() > 0) {
				submit();
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if(isFinishing()) {
			if(tempMediaUri != null) {
				getContentResolver().delete(tempMediaUri, "", new String[0]);
				tempMediaUri = null;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		if(bundle.containsKey("text")) {
			editText.setText(bundle.getString("text"));
		}
		if(bundle.containsKey("in_reply_to_status_id")) {
			inReplyToId = bundle.getLong("in_reply_to_status_id");
		}
		if(bundle.containsKey("type") && bundle.containsKey("uri")) {
			setMedia(bundle.<Uri>getParcelable("uri"), bundle.getString("type"));
		}
		if(bundle.containsKey("latitude") && bundle.containsKey("longitude")) {
			latitude = bundle.getString("latitude");
			longitude = bundle.getString("longitude");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("text", editText.getText().toString());
		if(inReplyToId > 0) {
			bundle.putLong("in_reply_to_status_id", inReplyToId);
		}
		if(mediaType != null && mediaType != null) {
			bundle.putString("type", mediaType);
			bundle.putParcelable("uri", mediaUri);
		}
		if(latitude != null && longitude != null) {
			bundle.putString("latitude", latitude);
			bundle.putString("longitude", longitude);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		suffix = prefs.getString("status_update.suffix", "");
		addSuffixOnReply = prefs.getBoolean("status_update.add_suffix_reply", true);
		addSuffix = prefs.getBoolean("status_update.add_suffix", true);
		sendAfterUpload = prefs.getBoolean("status_update.send_after_upload", false);
		rememberGeotag = prefs.getBoolean("geotagging.remember", false);
		enableAutocomplete = prefs.getBoolean("status_update.enable_autocomplete", true);
		boolean autoCapitalize = prefs.getBoolean("status_update.enable_auto_capitalize", getResources().getBoolean(R.bool.ENABLE_AUTO_CAPITALIZE_DEFAULT));
		noDeleteUrl = prefs.getBoolean("status_update.no_delete_url", true);
		noDeleteScreenName = prefs.getBoolean("status_update.no_delete_screen_name", true);
		noDeleteHashtag = prefs.getBoolean("status_update.no_delete_hashtag", true);
		over140Mode = prefs.getInt("status_update.over_140", 0);
		fetchPageTitle = prefs.getBoolean("share.get_page_title", false);
		postAsync = prefs.getBoolean("status_update.post_async", false);
		int[] imageValues = getResources().getIntArray(R.array.IMAGE_SIZE_VALUES);
		// The stored index defaults to 1 and selects an entry of IMAGE_SIZE_VALUES.
		maxImageSize = imageValues[prefs.getInt("status_update.max_width_height", 1)];
		sendOnEnter = prefs.getBoolean("status_update.send_when_hit_enter", false);

		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		if(autoCapitalize) {
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}
		if(sendOnEnter) {
			editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		}else{
			editText.setImeOptions(EditorInfo.IME_NULL);
		}
		editText.setInputType(inputType);

		// Splitting an empty string gives one empty element, which disables the hashtags button.
		String[] temp = prefs.getString("recent_hashtags", "").split(",");
		recentHashtags = new ArrayList();
		if(temp[0].equals("")) {
			hashtagsButton.setEnabled(false);
		}else {
			for(int i = 0; i < temp.length; i++) {
				recentHashtags.add(temp[i]);
			}
			hashtagsButton.setEnabled(true);
		}
		String replyStatusId = inReplyToId > 0? String.valueOf(inReplyToId): null;
		// Plugins are found with an edit intent built from the current state. The plugins button
		// is hidden when none are found, and for direct messages.
		plugins = TwiccaIntent.queryPluginActivities(
			getApplicationContext(),
			TwiccaIntent.createEditTweetIntent(editText.getText().toString(), replyStatusId, latitude, longitude, originalPrefix, originalText, editText.getSelectionEnd())
		);
		if(plugins.size() > 0 && !"jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)) {
			pluginsButton.setVisibility(View.VISIBLE);
		}else {
			pluginsButton.setVisibility(View.GONE);
		}

		// Video attach and capture options are hidden when no upload activity answers an intent
		// for a video type.
		ArrayList videoPlugins = TwiccaIntent.queryPluginActivities(
			getApplicationContext(),
			TwiccaIntent.createUploadIntent(null, "video/", userScreenName, "", null, null, null)
		);
		if(videoPlugins.size() == 0){
			attachVideoButton.setVisibility(View.GONE);
			takeVideoButton.setVisibility(View.GONE);
		}

		remainingText.setText(String.valueOf(remainingChars()));

		updateLocationIcon();

		boolean showSwitcher = prefs.getBoolean("experimentals.multiple_account", false);
		if(accountManager.count() > 1 && showSwitcher){
			accountButton.setVisibility(View.VISIBLE);
			accountButton.setText("@" + getScreenName());
		}else {
			accountButton.setVisibility(View.GONE);
		}

		// Switching accounts while composing a direct message forces a new relationship check for
		// the new sender.
		if("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)) {
			long accountId = prefs.getLong("account.user.id", -1);
			if(accountId != accountUserId) {
				accountUserId = accountId;
				canSendDm = false;
			}
		}

		if(canSendDm == false) {
			if(friendshipDialog == null) {
				friendshipDialog = new ProgressDialog(this);
				friendshipDialog.setIndeterminate(true);
				friendshipDialog.setMessage(getString(R.string.LOADING_RELATIONSHIPS_));
				friendshipDialog.setOnCancelListener(this);
				friendshipDialog.show();
				friendshipTask = new RelationshipTask(this, OAuthSigner.create());
				friendshipTask.execute(new String[] { getScreenName(), userScreenName });
			}
		}

		updateAttachIcon();
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {
		if(enableAutocomplete &&
			previousText != null &&
			previousText.length() < sequence.length() &&
			autoCompleteIntent == null
		) {
			int selectionEnd = editText.getSelectionEnd();
			String text = sequence.toString();
			if(text.length() > selectionEnd) {
				text = text.substring(0, selectionEnd);
			}
			Matcher matcher = mentionPattern.matcher(text);
			if(matcher.find() &&
				autoCompleteShowing == false
			) {
				autoCompleteShowing = true;
				autoCompleteStart = matcher.start(1);
				autoCompleteEnd = matcher.end(2);
				textSnapshot = sequence.toString();
				String mention = matcher.group(2);
				autoCompleteIntent = new Intent(this, AutoCompleteDialog.class);
				autoCompleteIntent.putExtra(Intent.EXTRA_TEXT, mention);
				startActivityForResult(autoCompleteIntent, 9);
			}
		}
		previousText = sequence.toString();
		int remaining = remainingChars();
		remainingText.setText(String.valueOf(remaining));
		// With an over-limit mode set, and not for a direct message, sending is blocked only when
		// the count shows an empty text and no media is attached. Otherwise the count must lie
		// between 0 and 139, unless media is attached.
		if(over140Mode != 0 && !"jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE".equals(action)) {
			if(remaining >= 140 && mediaType == null) {
				sendButton.setEnabled(false);
			}else {
				sendButton.setEnabled(true);
			}
		}else {
			if((remaining >= 0 && remaining < 140) ||
					mediaType != null) {
				sendButton.setEnabled(true);
			}else {
				sendButton.setEnabled(false);
			}
		}
	}

	@Override
	public void setTitle(int resId) {
		titleView.setText(getString(resId));
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}
}
