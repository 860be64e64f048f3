/*
 * Shows one tweet, fetched by the id passed in the launching intent, inside a title-less dialog
 * layout and asks the user whether to favorite it. onCreate checks the id and starts a
 * StatusesLoader on the status-show endpoint. onTimelineLoaded then builds a single tweet row and
 * reveals the OK and Cancel buttons, or ends the activity when the list is empty or the tweet's
 * retweeted flag is set. OK hands the tweet to FavoritesCreateDialog for a result, and
 * onActivityResult closes this activity when that returns. The status and iconView fields are set
 * while the row is built and are read later by onClick and by onComplete, which redraws the icon
 * once the DownloadTask started for it finishes.
 */
package jp.r246.twicca.webintents;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.favorites.FavoritesCreateDialog;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.statuses.StatusesLoader;
import jp.r246.twicca.timelines.TimelineListener;
import jp.r246.twicca.timelines.image.BitmapCache;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.image.ProgressListener;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model2.TimelineSpec;

/**
 * 指定されたステータスを表示し、お気に入りに登録するかを確認するダイアログです。
 * 既にお気に入り登録済みの場合は、登録せずに終了します。
 *
 */
public class IntentFavorite extends BaseActivity
implements View.OnClickListener, TimelineListener, ProgressListener {

	/** ステータスID */
	private long statusId;
	
	/** ステータス */
	private Tweet status;
	
	/** アイコン表示ビュー */
	private ImageView iconView;
	
	/** ステータス取得タスク */
	private StatusesLoader loadTask;
	
	/** アイコンダウンロードタスク */
	private DownloadTask iconTask;
	
	/**
	 * Only element 0 of the loaded list is used, so a list of several tweets still shows just the
	 * first one; resultCode and loadSize are not read.
	 */
	@Override
	public final void onTimelineLoaded(int resultCode, ArrayList timeline, int loadSize) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// An empty list means the id matched no tweet: the not-found toast is shown and the
		// activity ends without building any view.
		if (timeline.size() == 0) {
			Toast.makeText(this, R.string.TWEET_NOT_FOUND, Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			LinearLayout container = (LinearLayout)findViewById(R.id.StatusesContainer);
			Resources res = getResources();
			BitmapCache bmpCache = BitmapCache.getInstance();
			
			LinearLayout statusView =
				(LinearLayout)inflater.inflate(R.layout.status_item_tweet_single, null);
			status = (Tweet)timeline.get(0);
			// When this flag is set on the loaded tweet, the already-favorited toast is shown and
			// the activity ends before any row is built or any button gets a listener.
			if (status.retweeted) {
				// 既にお気に入り登録済みの場合
				Toast.makeText(this, R.string.YOU_VE_FAVORITED_A_TWEET, Toast.LENGTH_SHORT).show();
				finish();
			}
			else {
				Tweet retweetedByUser = null;
				// For a retweet, the wrapper is kept as retweetedByUser for the "retweeted by"
				// line and status is replaced by the inner tweet. Everything below, including the
				// tweet sent from onClick, then uses the inner tweet. The wrapper's text is
				// formatted first, while status still points to it.
				if (status.retweetedStatus != null) {
					// リツイートステータスの場合
					retweetedByUser = status;
					retweetedByUser.spannedText = TweetParser.formatText(status);
					status = status.retweetedStatus;
				}
				status.spannedText = TweetParser.formatText(status);
				if (status.quotedStatus != null) {
					status.quotedStatus.spannedText = TweetParser.formatText(
							status.quotedStatus);
				}
				// When screenNameLabel is null, the tweet text and info lines are hidden further
				// down and only the name row is filled.
				boolean isStatusLine = status.screenNameLabel == null;
				
				// フォントサイズの設定を取得
				int fontSize = prefs.getInt("timeline.font_size", 0);
				
				// Every child of the inflated row is looked up once here; each one is then either
				// filled or hidden below, depending on the tweet.
				LinearLayout skippedContainer =
					(LinearLayout)statusView.findViewById(R.id.SkippedContainer);
				LinearLayout label = (LinearLayout)statusView.findViewById(R.id.Label);
				TextView txtScreenName =
					(TextView)statusView.findViewById(R.id.TextScreenName);
				TextView txtName = (TextView)statusView.findViewById(R.id.TextName);
				TextView txtTweet = (TextView)statusView.findViewById(R.id.TextTweet);
				TextView txtStatusInfo = (TextView)statusView.findViewById(R.id.TextStatusInfo);
				TextView txtTime = (TextView)statusView.findViewById(R.id.TextTime);
				iconView = (ImageView)statusView.findViewById(R.id.ImageIcon);
				ImageView imageProtected = (ImageView)statusView.findViewById(R.id.ImageProtected);
				ImageView imageFavor = (ImageView)statusView.findViewById(R.id.ImageFavorite);
				ImageView imageLocation = (ImageView)statusView.findViewById(R.id.ImageLocation);
				ImageView imageVerified = (ImageView)statusView.findViewById(R.id.ImageVerified);
				ImageView imageRetweeted = (ImageView)statusView.findViewById(R.id.ImageRetweeted);
				LinearLayout retweetContainer =
					(LinearLayout)statusView.findViewById(R.id.RetweetContainer);
				TextView retweetPrefix = (TextView)statusView.findViewById(R.id.TextRetweetPrefix);
				ImageView retweetedByIconView =
					(ImageView)statusView.findViewById(R.id.ImageIconRetweetedBy);
				TextView retweetedByName = (TextView)statusView.findViewById(R.id.TextRetweetedByName);
				TextView retweetedByScreenName =
					(TextView)statusView.findViewById(R.id.TextRetweetedByScreenName);
				TextView retweetedCountAnd = (TextView)statusView.findViewById(R.id.TextAnd);
				TextView retweetedCount =
					(TextView)statusView.findViewById(R.id.TextRetweetCount);
				TextView peoples = (TextView)statusView.findViewById(R.id.TextPeoples);
				TextView retweetSuffix =
					(TextView)statusView.findViewById(R.id.TextRetweetSuffix);
				LinearLayout quoteContainer =
					(LinearLayout)statusView.findViewById(R.id.QuoteContainer);
				TextView quotedScreenName =
					(TextView)statusView.findViewById(R.id.TextQuotedScreenName);
				TextView quotedName = (TextView)statusView.findViewById(R.id.TextQuotedName);
				TextView quotedTweet = (TextView)statusView.findViewById(R.id.TextQuotedTweet);
				
				LinearLayout divider = (LinearLayout)statusView.findViewWithTag("divider");
				int textColor;
				int linkColor;
				// The divider and the skipped area are hidden on every path, because this view
				// only ever holds a single row.
				divider.setVisibility(View.GONE);
				skippedContainer.setVisibility(View.GONE);
				if (retweetedByUser != null) {
					// リツイートステータスの場合
					
					// リツイートしたユーザーのユーザー別の色を取得
					int retweetedByTextColorIndex = prefs.getInt(
							"user_color." + String.valueOf(retweetedByUser.userId), 0);
					// The index comes from the preference "user_color." plus the retweeter's user
					// id. Values 1 to 6 pick a label color, and 0 (the default when unset) or any
					// other value keeps the primary text color. For example, user_color.42 holding
					// 5 turns that retweeter's name red.
					switch(retweetedByTextColorIndex) {
					case 1:
						// 青
						retweetedByName.setTextColor(res.getColor(R.color.LABEL_BLUE));
						break;
					case 2:
						// 緑
						retweetedByName.setTextColor(res.getColor(R.color.LABEL_GREEN));
						break;
					case 3:
						// 空
						retweetedByName.setTextColor(res.getColor(R.color.LABEL_SKYBLUE));
						break;
					case 4:
						// 紫
						retweetedByName.setTextColor(res.getColor(R.color.LABEL_PURPLE));
						break;
					case 5:
						// 赤
						retweetedByName.setTextColor(res.getColor(R.color.LABEL_RED));
						break;
					case 6:
						// 黄
						retweetedByName.setTextColor(res.getColor(R.color.LABEL_YELLOW));
						break;
					default:
						// デフォルト
						retweetedByName.setTextColor(res.getColor(
								R.color.TEXT_DEFAULT_PRIMARY));
						break;
					}
					
					// リツイートアイコンを表示
					imageRetweeted.setVisibility(View.VISIBLE);
					
					// リツイートしたユーザーのアイコン画像表示
					File cacheDir = TwiccaApplication.getCacheDirectory();
					// With no cache directory, the default icon is shown. Otherwise a cached
					// bitmap is used when getBitmap returns one; when it returns null, the file is
					// deleted and the default icon is shown. Unlike the author icon below, no
					// download is queued for the retweeter.
					if (cacheDir != null) {
						File iconFile = new File(cacheDir, retweetedByUser.iconFileName);
						Bitmap bmp = bmpCache.getBitmap(iconFile);
						if (bmp != null) {
							retweetedByIconView.setImageBitmap(bmp);
						}
						else {
							iconFile.delete();
							retweetedByIconView.setImageResource(R.drawable.default_icon);
						}
					}
					else {
						retweetedByIconView.setImageResource(R.drawable.default_icon);
					}
					retweetedByIconView.setVisibility(View.VISIBLE);
					
					// リツイートしたユーザ名を表示
					retweetedByName.setText(retweetedByUser.screenName);
					retweetedByName.setVisibility(View.VISIBLE);
					
					// リツイートしたユーザースクリーン名を表示
					retweetedByScreenName.setText(retweetedByUser.screenName);
					retweetedByScreenName.setVisibility(View.VISIBLE);
				}
				else {
					imageRetweeted.setVisibility(View.GONE);
					retweetedByIconView.setVisibility(View.GONE);
					retweetedByName.setVisibility(View.GONE);
				}
				// The tweet's locale string is shown as the count text. Exactly "1" selects the
				// singular OTHER label, and any other string, such as "2" or "10", selects OTHERS.
				if (status.locale != null) {
					// リツイートされた回数を表示
					retweetedCount.setText(" " + status.locale);
					retweetedCount.setVisibility(View.VISIBLE);
					
					// 回数に応じて OTHER もしくは OTHERS を表示
					if ("1".equals(status.locale)) {
						peoples.setText(R.string.OTHER);
					}
					else {
						peoples.setText(R.string.OTHERS);
					}
					peoples.setVisibility(View.VISIBLE);
				}
				else {
					retweetedCount.setVisibility(View.GONE);
					peoples.setVisibility(View.GONE);
				}
				// The "&" appears only when there is both a count and a retweeter. When there is
				// neither, the prefix, suffix and whole retweet container are hidden.
				if (status.locale != null && retweetedByUser != null) {
					// 両方の情報を持つ場合、"&"を表示
					retweetedCountAnd.setVisibility(View.VISIBLE);
				}
				else {
					retweetedCountAnd.setVisibility(View.GONE);
				}
				if (status.locale != null || retweetedByUser != null) {
					// リツイート情報を表示
					retweetPrefix.setVisibility(View.VISIBLE);
					retweetSuffix.setVisibility(View.VISIBLE);
					retweetContainer.setVisibility(View.VISIBLE);
				}
				else {
					// リツイート情報自体を表示しない
					retweetPrefix.setVisibility(View.GONE);
					retweetSuffix.setVisibility(View.GONE);
					retweetContainer.setVisibility(View.GONE);
				}
				// ユーザー別の色を取得
				int userTextColorIndex = prefs.getInt("user_color." +
													String.valueOf(status.userId), 0);
				// Uses the same index scheme as the retweeter, but keyed by the author's id. A
				// chosen label color is used for both the screen name and the links, while the
				// default case keeps links in the secondary color.
				switch(userTextColorIndex) {
				case 1:
					// 青
					textColor = res.getColor(R.color.LABEL_BLUE);
					linkColor = res.getColor(R.color.LABEL_BLUE);
					break;
				case 2:
					// 緑
					textColor = res.getColor(R.color.LABEL_GREEN);
					linkColor = res.getColor(R.color.LABEL_GREEN);
					break;
				case 3:
					// 空
					textColor = res.getColor(R.color.LABEL_SKYBLUE);
					linkColor = res.getColor(R.color.LABEL_SKYBLUE);
					break;
				case 4:
					// 紫
					textColor = res.getColor(R.color.LABEL_PURPLE);
					linkColor = res.getColor(R.color.LABEL_PURPLE);
					break;
				case 5:
					// 赤
					textColor = res.getColor(R.color.LABEL_RED);
					linkColor = res.getColor(R.color.LABEL_RED);
					break;
				case 6:
					// 黄
					textColor = res.getColor(R.color.LABEL_YELLOW);
					linkColor = res.getColor(R.color.LABEL_YELLOW);
					break;
				default:
					// デフォルト
					textColor = res.getColor(R.color.TEXT_DEFAULT_PRIMARY);
					linkColor = res.getColor(R.color.TEXT_DEFAULT_SECONDARY);
					break;
				}
				label.setVisibility(View.GONE);
				
				// スクリーン名
				txtScreenName.setText(status.screenName);
				txtScreenName.setTextColor(textColor);
				
				// 表示名
				if (status.displayName != null && !"".equals(status.displayName)) {
					txtName.setText(status.displayName);
					txtName.setVisibility(View.VISIBLE);
				}
				else {
					txtName.setVisibility(View.GONE);
				}
				if (isStatusLine) {
					txtTweet.setVisibility(View.GONE);
					txtStatusInfo.setVisibility(View.GONE);
				}
				else {
					txtStatusInfo.setVisibility(View.VISIBLE);
					txtTweet.setVisibility(View.VISIBLE);
					
					// フォントサイズの設定を反映
					txtTweet.setText(status.spannedText);
					txtTweet.setTextColor(res.getColor(R.color.TEXT_DEFAULT_PRIMARY));
					txtTweet.setLinkTextColor(linkColor);
					float statusTextSize;
					float infoTextSize;
					// The font_size preference, read above with a default of 0, picks the body and
					// info sizes passed to setTextSize, which Android reads as scaled pixels. It
					// also picks the vertical padding in pixels for the tweet and the quoted
					// tweet. Example: 2 gives 18 and 14 with 4 above and below, and 3 gives the
					// smallest size, 8 and 6.
					switch(fontSize) {
					case 0:
						statusTextSize = 12;
						infoTextSize = 10;
						txtTweet.setPadding(0, 1, 0, 1);
						quotedTweet.setPadding(0, 1, 0, 1);
						break;
					case 1:
						statusTextSize = 14;
						infoTextSize = 12;
						txtTweet.setPadding(0, 2, 0, 2);
						quotedTweet.setPadding(0, 2, 0, 2);
						break;
					case 2:
						statusTextSize = 18;
						infoTextSize = 14;
						txtTweet.setPadding(0, 4, 0, 4);
						quotedTweet.setPadding(0, 4, 0, 4);
						break;
					case 3:
						statusTextSize = 8;
						infoTextSize = 6;
						txtTweet.setPadding(0, 1, 0, 1);
						quotedTweet.setPadding(0, 1, 0, 1);
						break;
					case 4:
						statusTextSize = 10;
						infoTextSize = 8;
						txtTweet.setPadding(0, 1, 0, 1);
						quotedTweet.setPadding(0, 1, 0, 1);
						break;
					case 5:
						statusTextSize = 11;
						infoTextSize = 9;
						txtTweet.setPadding(0, 2, 0, 2);
						quotedTweet.setPadding(0, 2, 0, 2);
						break;
					case 6:
						statusTextSize = 16;
						infoTextSize = 13;
						txtTweet.setPadding(0, 3, 0, 3);
						quotedTweet.setPadding(0, 3, 0, 3);
						break;
					case 7:
						statusTextSize = 20;
						infoTextSize = 14;
						txtTweet.setPadding(0, 5, 0, 5);
						quotedTweet.setPadding(0, 5, 0, 5);
						break;
					case 8:
						statusTextSize = 22;
						infoTextSize = 15;
						txtTweet.setPadding(0, 6, 0, 6);
						quotedTweet.setPadding(0, 6, 0, 6);
						break;
					case 9:
						statusTextSize = 24;
						infoTextSize = 16;
						txtTweet.setPadding(0, 7, 0, 7);
						quotedTweet.setPadding(0, 7, 0, 7);
						break;
					default:
						// 未知の設定値はパディングを変更しない
						statusTextSize = 12;
						infoTextSize = 10;
						break;
					}
					// These sizes are applied only on this branch, so a row without tweet text
					// keeps the layout's own sizes for its names.
					txtTweet.setTextSize(statusTextSize);
					quotedTweet.setTextSize(statusTextSize);
					txtScreenName.setTextSize(statusTextSize);
					quotedScreenName.setTextSize(statusTextSize);
					txtName.setTextSize(infoTextSize);
					quotedName.setTextSize(infoTextSize);
					txtStatusInfo.setTextSize(infoTextSize);
					retweetPrefix.setTextSize(infoTextSize);
					retweetedByName.setTextSize(infoTextSize);
					retweetedCountAnd.setTextSize(infoTextSize);
					retweetedCount.setTextSize(infoTextSize);
					peoples.setTextSize(infoTextSize);
					retweetSuffix.setTextSize(infoTextSize);
					txtTime.setTextSize(infoTextSize);
					
					// 時刻
					StringBuffer buf = new StringBuffer();
					buf.append(TweetParser.formatDate(res, status.createdAt));
					txtTime.setText(buf);
					
					// 付加情報
					buf = new StringBuffer();
					// [source]
					if (status.sourceLabel != null) {
						// Source and reply target are each appended with a leading space by
						// replacing the placeholder in the localized string, and the reply target
						// is taken from the lang field. When both are null, the info line is set
						// to empty text.
						buf.append(" " + res.getString(R.string.VIA_SOURCE)
								.replace("%%source%%", status.sourceLabel));
					}
					// 返信先
					if (status.lang != null) {
						buf.append(" " + res.getString(R.string.IN_REPLY_TO_SCREEN_NAME)
								.replace("%%screen_name%%", status.lang));
					}
					txtStatusInfo.setTextColor(res.getColor(R.color.TEXT_DEFAULT_SECONDARY));
					txtStatusInfo.setText(buf);
				}
				
				// アイコン画像
				File cacheDir = TwiccaApplication.getCacheDirectory();
				// The author icon follows the same cache rule as the retweeter's, but a miss also
				// queues a one-item download that maps thumbnailUrl to its file-safe name. When
				// there is no cache directory, no icon is set here at all.
				if (cacheDir != null) {
					File iconFile = new File(cacheDir, status.iconFileName);
					Bitmap bmp = bmpCache.getBitmap(iconFile);
					if (bmp == null) {
						iconFile.delete();
						iconView.setImageResource(R.drawable.default_icon);
						
						// 今回取得分のアイコン画像をダウンロードキューに登録
						HashMap<String, String> dlItem = new HashMap<String, String>();
						dlItem.put(status.thumbnailUrl, TweetParser.toFileSafeName(
								status.thumbnailUrl));
						if (cacheDir != null) {
							iconTask = new DownloadTask(this, cacheDir);
							iconTask.execute(new HashMap[] { dlItem });
						}
					}
					else {
						iconView.setImageBitmap(bmp);
					}
				}
				
				// Protected
				if (status.protectedAccount) {
					imageProtected.setVisibility(View.VISIBLE);
				}
				else {
					imageProtected.setVisibility(View.GONE);
				}
				// Favorite
				if (status.retweeted) {
					imageFavor.setVisibility(View.VISIBLE);
				}
				else {
					imageFavor.setVisibility(View.GONE);
				}
				// 位置情報マーク（Location）
				if (status.mediaCount == 1) {
					imageLocation.setVisibility(View.VISIBLE);
				}
				else {
					imageLocation.setVisibility(View.GONE);;
				}
				// Verified
				if (status.verifiedAccount) {
					imageVerified.setVisibility(View.VISIBLE);
				}
				else {
					imageVerified.setVisibility(View.GONE);
				}
				// 引用されたツイート
				if (status.quotedStatus != null) {
					quoteContainer.setVisibility(View.VISIBLE);
					quotedTweet.setText(status.quotedStatus.spannedText);
					quotedScreenName.setText("@" + status.quotedStatus.screenName);
					quotedName.setText(status.quotedStatus.displayName);
					quotedScreenName.setTextColor(res.getColor(
							R.color.TEXT_DEFAULT_PRIMARY));
					quotedTweet.setTextColor(res.getColor(
							R.color.TEXT_DEFAULT_PRIMARY));
					quotedName.setTextColor(res.getColor(
							R.color.TEXT_DEFAULT_SECONDARY));
					quotedTweet.setLinkTextColor(res.getColor(
							R.color.TEXT_DEFAULT_LINK));
				}
				else {
					quoteContainer.setVisibility(View.GONE);
				}
				statusView.setPadding(0, 0, 0, 0);
				
				// ここからClickable化
				statusView.setBackgroundResource(R.drawable.bg_button);
				statusView.setClickable(true);
				statusView.setTag(status);
				statusView.setOnClickListener(this);
				
				container.addView(statusView);
				container.setVisibility(View.VISIBLE);
				
				// Swaps the loading area for the message and buttons. OK and Cancel get their
				// listeners only here, so they do nothing until a tweet has loaded.
				LinearLayout loadingContainer = (LinearLayout)findViewById(R.id.LoadingContainer);
				loadingContainer.setVisibility(View.GONE);
				LinearLayout messageContainer = (LinearLayout)findViewById(R.id.MessageContainer);
				messageContainer.setVisibility(View.VISIBLE);
				LinearLayout buttonContainer = (LinearLayout)findViewById(R.id.ButtonContainer);
				buttonContainer.setVisibility(View.VISIBLE);
				ImageView btnOk = (ImageView)findViewById(R.id.ButtonOk);
				btnOk.setOnClickListener(this);
				ImageView btnCancel = (ImageView)findViewById(R.id.ButtonCancel);
				btnCancel.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * Ends the activity on this callback; the spec is not read.
	 */
	@Override
	public final void onTimelineFetched(TimelineSpec ts) {
		finish();
	}

	/**
	 * Progress is ignored; the icon is redrawn only when onComplete runs.
	 */
	@Override
	public final void onProgress() {
	}
	
	@Override
	public final void onProgress(int percent) {
	}

	/**
	 * Runs after the icon download started in onTimelineLoaded, the only place iconTask is
	 * created, so status and iconView are already set by then. It rereads status.iconFileName from
	 * the cache. A bitmap that is still missing deletes the file and keeps the default icon.
	 */
	@Override
	public final void onComplete() {
		// アイコン画像を表示
		BitmapCache bmpCache = BitmapCache.getInstance();
		File cacheDir = TwiccaApplication.getCacheDirectory();
		if (cacheDir != null) {
			File iconFile = new File(cacheDir, status.iconFileName);
			Bitmap bmp = bmpCache.getBitmap(iconFile);
			if (bmp == null) {
				iconFile.delete();
				iconView.setImageResource(R.drawable.default_icon);
			}
			else {
				iconView.setImageBitmap(bmp);
			}
		}
	}
	
	/**
	 * A failed or cancelled load shows the load-failure toast and ends the activity.
	 */
	@Override
	public final void onLoadCancelled() {
		Toast.makeText(this, R.string.FAILED_TO_LOAD_TWEET, Toast.LENGTH_SHORT).show();
		finish();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK starts the favorites dialog with request code 1, the only request this activity
		// makes, so any result from it ends this activity. A non-OK result ends it whatever the
		// request code.
		if (resultCode != RESULT_OK || requestCode == 1) {
			finish();
		}
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		// Also receives clicks from the tweet row, whose id falls through to default and is
		// ignored.
		switch (v.getId()) {
		case R.id.ButtonOk:
			// The tweet travels as a one-element ArrayList extra under jp.r246.twicca.STATUSES.
			// Request code 1 is the one onActivityResult treats as the favorites dialog returning.
			Intent intent = new Intent(this, FavoritesCreateDialog.class);
			ArrayList<Tweet> statuses = new ArrayList<Tweet>();
			statuses.add(status);
			intent.putExtra("jp.r246.twicca.STATUSES", statuses);
			startActivityForResult(intent, 1);
			break;
		case R.id.ButtonCancel:
			finish();
			break;
		default:
			break;
		}
		
		
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, because Android rejects feature
		// requests once content has been added.
		super.onCreate(savedInstanceState);
		
		// タイトルレスにする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_webintent_favorite);
		
		Intent intent = getIntent();
		// The id must be present and positive. A missing extra, a 0, or the -1 fallback from
		// getLongExtra each end the activity before any network load starts.
		if (!intent.hasExtra("jp.r246.twicca.STATUS_ID")) {
			// ステータスIDを取得できなかった場合
			finish();
		}
		else {
			statusId = intent.getLongExtra("jp.r246.twicca.STATUS_ID", -1L);
			if (statusId <= 0) {
				finish();
			}
			else {
				// 処理中アイコンを設置
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
				// The rotating progress image stays on screen until onTimelineLoaded hides the
				// loading container.
				ImageView processImageView = (ImageView)findViewById(R.id.ImageProcess);
				processImageView.setAnimation(anim);
				
				// ステータスを取得
				loadTask = new StatusesLoader(IntentFavorite.this,
						OAuthSigner.create(), 1, 0);
				// This activity, which implements TimelineListener, is handed to the loader. The
				// status-show URL built from the id is the only URL executed.
				loadTask.execute(new String[] { TwitterEndpoints.statusShowUrl(statusId) });
			}
		}
	}
}
