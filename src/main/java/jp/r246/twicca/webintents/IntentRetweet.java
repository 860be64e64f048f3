/*
 * Shows one tweet, fetched by the id passed in the launching intent, and asks whether to retweet
 * it. onCreate starts a StatusesLoader, and the loaded list arrives in onTimelineLoaded. That
 * method unwraps a retweet to its original tweet and fills a single tweet row using colors and
 * sizes from saved preferences. It then reveals the OK and Cancel buttons. Empty or cancelled
 * loads, and calls to onTimelineFetched, show a toast and close. The shown tweet is kept in status
 * for the icon callback onComplete and for OK, which passes it to StatusesRetweetDialog with
 * request code 1; onActivityResult then closes the activity.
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
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.statuses.StatusesRetweetDialog;
import jp.r246.twicca.statuses.StatusesLoader;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.TimelineListener;
import jp.r246.twicca.timelines.image.BitmapCache;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.image.ProgressListener;
import jp.r246.twicca.timelines.model2.TimelineSpec;

/**
 * Retweet activity (invoked by Web Intents.)
 */
public class IntentRetweet extends BaseActivity implements
		View.OnClickListener, TimelineListener, ProgressListener {

	/**
	 * Icon view of the inflated tweet row, assigned in onTimelineLoaded and read again by
	 * onComplete, so onComplete relies on onTimelineLoaded having run first.
	 */
	private ImageView iconView;

	/**
	 * Any call here is handled as a load failure: the failure toast is shown and the activity
	 * closes.
	 */
	@Override
	public final void onTimelineFetched(TimelineSpec timelineSpec) {
		Toast.makeText(this, R.string.FAILED_TO_LOAD_TWEET, Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	/**
	 * Only the first element of resource is shown. An empty list closes the activity with a
	 * not-found toast; otherwise the row is built, added to StatusesContainer, the loading view
	 * hidden and the message and buttons shown.
	 */
	@Override
	public final void onTimelineLoaded(int timelineId, ArrayList resource,
			int additionalLoad) {
		LayoutInflater inflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (resource.size() == 0) {
			Toast.makeText(this, R.string.TWEET_NOT_FOUND,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			LinearLayout container = (LinearLayout)
					findViewById(R.id.StatusesContainer);

			Resources res = getResources();
			BitmapCache bitmapCache = BitmapCache.getInstance();

			// Standard
			LinearLayout tweetLayout = (LinearLayout)
					inflater.inflate(R.layout.status_item_tweet_single, null);

			// The loaded tweet becomes the current status used later by onComplete and onClick;
			// for a retweet it is swapped below for the inner tweet.
			status = (Tweet) resource.get(0);

			Tweet rted = null;
			// For a retweet, rted keeps the wrapping tweet, whose author fills the retweeted-by
			// line, while status switches to the inner tweet, so text, icon, flags and the retweet
			// target all come from the inner one; the wrapper's text is formatted before the
			// reference is overwritten.
			if (null != status.retweetedStatus) {
				rted = status;
				rted.spannedText = TweetParser.formatText(status);
				status = status.retweetedStatus;
			}
			status.spannedText = TweetParser.formatText(status);
			// Formatted now because the quote box further down displays this spannedText.
			if (null != status.quotedStatus) {
				status.quotedStatus.spannedText = TweetParser.formatText(status.quotedStatus);
			}

			boolean isFirstSeen = false;
			// A null screenNameLabel sets isFirstSeen, which later hides the tweet text and status
			// info and skips all font sizing.
			if (status.screenNameLabel == null) {
				isFirstSeen = true;
			}

			// Index into the size switch below; a missing key reads as 0, giving 12 and 10.
			int fontSize = prefs.getInt(
					"timeline.font_size", 0); //$NON-NLS-1$

			LinearLayout skippedTweetLayout = (LinearLayout)
					tweetLayout.findViewById(R.id.SkippedContainer);
			LinearLayout label = (LinearLayout)
					tweetLayout.findViewById(R.id.Label);
			TextView screenName = (TextView)
					tweetLayout.findViewById(R.id.TextScreenName);
			TextView name = (TextView)
					tweetLayout.findViewById(R.id.TextName);
			TextView tweetText = (TextView)
					tweetLayout.findViewById(R.id.TextTweet);
			TextView statusInfo = (TextView)
					tweetLayout.findViewById(R.id.TextStatusInfo);
			TextView time = (TextView)
					tweetLayout.findViewById(R.id.TextTime);
			iconView = (ImageView)
					tweetLayout.findViewById(R.id.ImageIcon);
			ImageView prt = (ImageView)
					tweetLayout.findViewById(R.id.ImageProtected);
			ImageView ptd = (ImageView)
					tweetLayout.findViewById(R.id.ImageFavorite);
			ImageView loc = (ImageView)
					tweetLayout.findViewById(R.id.ImageLocation);
			ImageView vfd = (ImageView)
					tweetLayout.findViewById(R.id.ImageVerified);
			ImageView rt = (ImageView)
					tweetLayout.findViewById(R.id.ImageRetweeted);
			LinearLayout retweet = (LinearLayout)
					tweetLayout.findViewById(R.id.RetweetContainer);
			TextView retweetText = (TextView)
					tweetLayout.findViewById(R.id.TextRetweetPrefix);
			ImageView rtIcon = (ImageView)
					tweetLayout.findViewById(R.id.ImageIconRetweetedBy);
			TextView rtName = (TextView)
					tweetLayout.findViewById(R.id.TextRetweetedByName);
			TextView rtLabel = (TextView)
					tweetLayout.findViewById(R.id.TextRetweetedByScreenName);
			TextView rtAnd = (TextView)
					tweetLayout.findViewById(R.id.TextAnd);
			TextView retwCount = (TextView)
					tweetLayout.findViewById(R.id.TextRetweetCount);
			TextView retwPeople = (TextView)
					tweetLayout.findViewById(R.id.TextPeoples);
			TextView retweetText2 = (TextView)
					tweetLayout.findViewById(R.id.TextRetweetSuffix);
			LinearLayout quotedStatus = (LinearLayout)
					tweetLayout.findViewById(R.id.QuoteContainer);
			TextView quotedScreenName = (TextView)
					tweetLayout.findViewById(R.id.TextQuotedScreenName);
			TextView quotedName = (TextView)
					tweetLayout.findViewById(R.id.TextQuotedName);
			TextView quotedTweetText = (TextView)
					tweetLayout.findViewById(R.id.TextQuotedTweet);

			// Header
			LinearLayout header = (LinearLayout) tweetLayout.findViewWithTag("divider");
			header.setVisibility(View.GONE);

			// Skipped
			skippedTweetLayout.setVisibility(View.GONE);

			// Retweeted by **
			if (rted != null) {
				// Color key is "user_color." plus the retweeter's user id, e.g.
				// "user_color.12345"; codes 1 to 6 pick a label color, and any other value,
				// including the default 0, gives the primary text color.
				int rtColorCode = prefs.getInt(
						"user_color." + String.valueOf(rted.userId),
						0);
				switch (rtColorCode) {
					case 1:
						rtName.setTextColor(res.getColor(R.color.LABEL_BLUE));
						break;
					case 2:
						rtName.setTextColor(res.getColor(R.color.LABEL_GREEN));
						break;
					case 3:
						rtName.setTextColor(res.getColor(R.color.LABEL_SKYBLUE));
						break;
					case 4:
						rtName.setTextColor(res.getColor(R.color.LABEL_PURPLE));
						break;
					case 5:
						rtName.setTextColor(res.getColor(R.color.LABEL_RED));
						break;
					case 6:
						rtName.setTextColor(res.getColor(R.color.LABEL_YELLOW));
						break;
					default:
						rtName.setTextColor(res.getColor(R.color.TEXT_DEFAULT_PRIMARY));
						break;
				}
				rt.setVisibility(View.VISIBLE);
				// The retweeter's icon comes only from the bitmap cache and no download is started
				// for it; on a cache miss the file at that path is deleted and the default icon
				// shown.
				File iconDir = TwiccaApplication.getCacheDirectory();
				if (iconDir != null) {
					File iconFile = new File(iconDir, rted.iconFileName);
					Bitmap icon = bitmapCache.getBitmap(iconFile);

					if (icon != null) {
						rtIcon.setImageBitmap(icon);
					} else {
						iconFile.delete();
						rtIcon.setImageResource(R.drawable.default_icon);
					}
				} else {
					rtIcon.setImageResource(R.drawable.default_icon);
				}
				rtIcon.setVisibility(View.VISIBLE);
				rtName.setText(rted.screenName);
				rtName.setVisibility(View.VISIBLE);
				rtLabel.setText(rted.screenName);
				rtLabel.setVisibility(View.VISIBLE);
			} else {
				rt.setVisibility(View.GONE);
				rtIcon.setVisibility(View.GONE);
				rtName.setVisibility(View.GONE);
				rtLabel.setVisibility(View.GONE);
			}

			// When status.locale is non-null its text follows a space in retwCount, and retwPeople
			// reads OTHER only for exactly "1" and OTHERS for anything else, e.g. "3".
			if (status.locale != null) {
				retwCount.setText(" " + status.locale);
				retwCount.setVisibility(View.VISIBLE);

				if ("1".equals(status.locale)) {
					retwPeople.setText(R.string.OTHER);
				} else {
					retwPeople.setText(R.string.OTHERS);
				}

				retwPeople.setVisibility(View.VISIBLE);
			} else {
				retwCount.setVisibility(View.GONE);
				retwPeople.setVisibility(View.GONE);
			}

			// rtAnd appears only when both the retweeter line and the count are present; the
			// prefix, suffix and container appear when either is present and all are hidden when
			// neither is.
			if (status.locale != null && rted != null) {
				rtAnd.setVisibility(View.VISIBLE);
			} else {
				rtAnd.setVisibility(View.GONE);
			}

			if (status.locale != null || rted != null) {
				retweetText.setVisibility(View.VISIBLE);
				retweetText2.setVisibility(View.VISIBLE);
				retweet.setVisibility(View.VISIBLE);
			} else {
				retweetText.setVisibility(View.GONE);
				retweetText2.setVisibility(View.GONE);
				retweet.setVisibility(View.GONE);
			}

			// Colored tweets
			int textColorName = 0;
			int textColorScreenName = 0;
			// Same color key for the tweet's own author. Codes 1 to 6 give one label color to both
			// values, e.g. 3 gives LABEL_SKYBLUE to the screen name and to links; otherwise the
			// name color is primary and the link color secondary.
			int colorCode = prefs.getInt(
					"user_color." + String.valueOf(status.userId), 0);
			switch (colorCode) {
				case 1:
					textColorName = res.getColor(R.color.LABEL_BLUE);
					textColorScreenName = res.getColor(R.color.LABEL_BLUE);
					break;
				case 2:
					textColorName = res.getColor(R.color.LABEL_GREEN);
					textColorScreenName = res.getColor(R.color.LABEL_GREEN);
					break;
				case 3:
					textColorName = res.getColor(R.color.LABEL_SKYBLUE);
					textColorScreenName = res.getColor(R.color.LABEL_SKYBLUE);
					break;
				case 4:
					textColorName = res.getColor(R.color.LABEL_PURPLE);
					textColorScreenName = res.getColor(R.color.LABEL_PURPLE);
					break;
				case 5:
					textColorName = res.getColor(R.color.LABEL_RED);
					textColorScreenName = res.getColor(R.color.LABEL_RED);
					break;
				case 6:
					textColorName = res.getColor(R.color.LABEL_YELLOW);
					textColorScreenName = res.getColor(R.color.LABEL_YELLOW);
					break;
				default:
					textColorScreenName = res.getColor(R.color.TEXT_DEFAULT_SECONDARY);
					textColorName = res.getColor(R.color.TEXT_DEFAULT_PRIMARY);
					break;
			}

			// Label
			label.setVisibility(View.GONE);
			screenName.setText(status.screenName);

			// The screen name view takes textColorName; textColorScreenName is used only as the
			// link color of the tweet text.
			screenName.setTextColor(textColorName);

			// A null or empty display name hides the name view rather than showing a blank.
			if (status.displayName == null
					|| "".equals(status.displayName)) { //$NON-NLS-1$
				name.setVisibility(View.GONE);
			} else {
				name.setText(status.displayName);
				name.setVisibility(View.VISIBLE);
			}

			if (isFirstSeen) {
				tweetText.setVisibility(View.GONE);
				statusInfo.setVisibility(View.GONE);
			} else {
				statusInfo.setVisibility(View.VISIBLE);
				tweetText.setVisibility(View.VISIBLE);
				tweetText.setText(status.spannedText);

				tweetText.setTextColor(
						res.getColor(R.color.TEXT_DEFAULT_PRIMARY));

				tweetText.setLinkTextColor(textColorScreenName);

				// tSize sizes the tweet text and screen names, tSize2 the smaller labels. For
				// example, fontSize 2 gives 18 and 14 with 4 pixels of padding above and below.
				// Any value outside 0 to 9 keeps 12 and 10 and leaves padding unchanged.
				float tSize = 12.0f;
				float tSize2 = 10.0f;
				switch (fontSize) {
					case 0:
						tSize = 12.0f;
						tSize2 = 10.0f;
						tweetText.setPadding(0, 1, 0, 1);
						quotedTweetText.setPadding(0, 1, 0, 1);
						break;
					case 1:
						tSize = 14.0f;
						tSize2 = 12.0f;
						tweetText.setPadding(0, 2, 0, 2);
						quotedTweetText.setPadding(0, 2, 0, 2);
						break;
					case 2:
						tSize = 18.0f;
						tSize2 = 14.0f;
						tweetText.setPadding(0, 4, 0, 4);
						quotedTweetText.setPadding(0, 4, 0, 4);
						break;
					case 3:
						tSize = 8.0f;
						tSize2 = 6.0f;
						tweetText.setPadding(0, 1, 0, 1);
						quotedTweetText.setPadding(0, 1, 0, 1);
						break;
					case 4:
						tSize = 10.0f;
						tSize2 = 8.0f;
						tweetText.setPadding(0, 1, 0, 1);
						quotedTweetText.setPadding(0, 1, 0, 1);
						break;
					case 5:
						tSize = 11.0f;
						tSize2 = 9.0f;
						tweetText.setPadding(0, 2, 0, 2);
						quotedTweetText.setPadding(0, 2, 0, 2);
						break;
					case 6:
						tSize = 16.0f;
						tSize2 = 13.0f;
						tweetText.setPadding(0, 3, 0, 3);
						quotedTweetText.setPadding(0, 3, 0, 3);
						break;
					case 7:
						tSize = 20.0f;
						tSize2 = 14.0f;
						tweetText.setPadding(0, 5, 0, 5);
						quotedTweetText.setPadding(0, 5, 0, 5);
						break;
					case 8:
						tSize = 22.0f;
						tSize2 = 15.0f;
						tweetText.setPadding(0, 6, 0, 6);
						quotedTweetText.setPadding(0, 6, 0, 6);
						break;
					case 9:
						tSize = 24.0f;
						tSize2 = 16.0f;
						tweetText.setPadding(0, 7, 0, 7);
						quotedTweetText.setPadding(0, 7, 0, 7);
						break;
					default:
						break;
				}
				tweetText.setTextSize(tSize);
				quotedTweetText.setTextSize(tSize);
				screenName.setTextSize(tSize);
				quotedScreenName.setTextSize(tSize);

				name.setTextSize(tSize2);
				quotedName.setTextSize(tSize2);
				statusInfo.setTextSize(tSize2);
				retweetText.setTextSize(tSize2);
				rtName.setTextSize(tSize2);
				rtAnd.setTextSize(tSize2);
				retwCount.setTextSize(tSize2);
				retwPeople.setTextSize(tSize2);
				retweetText2.setTextSize(tSize2);
				time.setTextSize(tSize2);

				time.setText(new StringBuffer()
						.append(TweetParser.formatDate(res, status.createdAt)));

				// Each part is appended only when its field is non-null: VIA_SOURCE with
				// %%source%% replaced by sourceLabel, then IN_REPLY_TO_SCREEN_NAME with
				// %%screen_name%% replaced by status.lang; with both null the info line is empty.
				StringBuffer sb = new StringBuffer();
				if (status.sourceLabel != null) {
					sb.append(" " +
							res.getString(
									R.string.VIA_SOURCE).replace(
									"%%source%%", status.sourceLabel)); //$NON-NLS-1$
				}

				if (status.lang != null) {
					sb.append(" " +
							res.getString(
									R.string.IN_REPLY_TO_SCREEN_NAME).replace(
									"%%screen_name%%", status.lang));
				}

				statusInfo.setTextColor(
						res.getColor(R.color.TEXT_DEFAULT_SECONDARY));
				statusInfo.setText(sb);

			}

			// Icon
			File iconDir = TwiccaApplication.getCacheDirectory();
			// With no cache directory the icon view is left as the layout defines it. A cache hit
			// is shown at once. A miss deletes the file at that path, shows the default icon and
			// starts a DownloadTask, and onComplete then re-reads the cache for the same file
			// name.
			if (iconDir != null) {
				File iconFile = new File(iconDir, status.iconFileName);
				Bitmap icon = bitmapCache.getBitmap(iconFile);

				if (icon == null) {
					iconFile.delete();
					iconView.setImageResource(R.drawable.default_icon);
					HashMap<String, String> param = new HashMap<String, String>();
					// The map holds one entry: status.thumbnailUrl as key and its file-safe form as
					// value, which DownloadTask receives as its parameter.
					param.put(status.thumbnailUrl,
							TweetParser.toFileSafeName(status.thumbnailUrl));
					if (iconDir != null) {
						// The task is kept in iconTask and receives this activity, which
						// implements ProgressListener, as its first argument.
						iconTask = new DownloadTask(this, iconDir);
						iconTask.execute(new HashMap[] { param });
					}
				} else {
					iconView.setImageBitmap(icon);
				}
			}

			// Each marker is shown only when its field holds: prt for protectedAccount, ptd for
			// retweeted, loc when mediaCount is exactly 1, vfd for verifiedAccount.
			if (status.protectedAccount) {
				prt.setVisibility(View.VISIBLE);
			} else {
				prt.setVisibility(View.GONE);
			}

			if (status.retweeted) {
				ptd.setVisibility(View.VISIBLE);
			} else {
				ptd.setVisibility(View.GONE);
			}

			if (status.mediaCount == 1) {
				loc.setVisibility(View.VISIBLE);
			} else {
				loc.setVisibility(View.GONE);
			}

			if (status.verifiedAccount) {
				vfd.setVisibility(View.VISIBLE);
			} else {
				vfd.setVisibility(View.GONE);
			}

			// Quoted status
			if (status.quotedStatus != null) {
				// The quote box ignores the user color preference and always uses the default
				// colors, with "@" prefixed to the quoted screen name.
				quotedStatus.setVisibility(View.VISIBLE);
				quotedTweetText.setText(status.quotedStatus.spannedText);
				quotedScreenName.setText("@" + status.quotedStatus.screenName);
				quotedName.setText(status.quotedStatus.displayName);
				quotedScreenName.setTextColor(res.getColor(R.color.TEXT_DEFAULT_PRIMARY));
				quotedTweetText.setTextColor(res.getColor(R.color.TEXT_DEFAULT_PRIMARY));
				quotedName.setTextColor(res.getColor(R.color.TEXT_DEFAULT_SECONDARY));
				quotedTweetText.setLinkTextColor(res.getColor(R.color.TEXT_DEFAULT_LINK));
			} else {
				quotedStatus.setVisibility(View.GONE);
			}

			// Event listener
			tweetLayout.setPadding(0, 0, 0, 0);
			// The row is made clickable, tagged with the displayed status and routed to onClick.
			tweetLayout.setBackgroundResource(R.drawable.bg_button);
			tweetLayout.setClickable(true);
			tweetLayout.setTag(status);
			tweetLayout.setOnClickListener(this);

			// Add to parent layout
			container.addView(tweetLayout);

			container.setVisibility(View.VISIBLE);

			// Loading indicator
			LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.LoadingContainer);
			// The OK and Cancel listeners are attached only on this path, so by the time OK can be
			// handled status has been set.
			loadingLayout.setVisibility(View.GONE);

			// Message container
			LinearLayout messageLayout = (LinearLayout) findViewById(R.id.MessageContainer);
			messageLayout.setVisibility(View.VISIBLE);

			// Button container
			LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.ButtonContainer);
			buttonLayout.setVisibility(View.VISIBLE);

			// Dialog buttons
			findViewById(R.id.ButtonOk).setOnClickListener(this);
			findViewById(R.id.ButtonCancel).setOnClickListener(this);
		}
	}

	/**
	 * Current status.
	 */
	private Tweet status;

	@Override
	public final void onProgress() {
		// No progress indicator
	}

	@Override
	public final void onProgress(int progress) {
		// No progress indicator
	}

	/**
	 * Re-reads the icon from the cache by status.iconFileName; a miss again deletes the file and
	 * shows the default icon, but no further download is started.
	 */
	@Override
	public final void onComplete() {
		BitmapCache bitmapCache = BitmapCache.getInstance();
		File iconDir = TwiccaApplication.getCacheDirectory();
		if (iconDir != null) {
			File iconFile = new File(iconDir, status.iconFileName);
			Bitmap icon = bitmapCache.getBitmap(iconFile);

			if (icon == null) {
				iconFile.delete();
				iconView.setImageResource(R.drawable.default_icon);
			} else {
				iconView.setImageBitmap(icon);
			}
		}
	}

	/**
	 * The task to download icon image.
	 */
	private DownloadTask iconTask;

	/**
	 * A cancelled load is handled the same way as a failure: the toast is shown and the activity
	 * closes.
	 */
	@Override
	public final void onLoadCancelled() {
		Toast.makeText(this, R.string.FAILED_TO_LOAD_TWEET, Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// RESULT_OK with request code 1 shows the success toast and then closes; RESULT_OK with
		// any other code returns and leaves the activity open; any other result code closes
		// without a toast.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					Toast.makeText(this, R.string.SUCCESSFULLY_RETWEETED, Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					return;
			}
		}
		finish();
	}

	/**
	 * OK puts status into a one-element list under "jp.r246.twicca.STATUSES" and opens
	 * StatusesRetweetDialog with request code 1, the code onActivityResult matches; Cancel closes;
	 * other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ButtonOk:
				// Retweet
				Intent it = new Intent(this, StatusesRetweetDialog.class);
				ArrayList<Tweet> statuses = new ArrayList<Tweet>();
				statuses.add(status);
				it.putExtra("jp.r246.twicca.STATUSES", statuses); //$NON-NLS-1$
				startActivityForResult(it, 1);
				break;
			case R.id.ButtonCancel:
				finish();
				break;
		}
	}

	/**
	 * Tweet id to retweet.
	 */
	private long statusId;

	/**
	 * Task to load the tweet.
	 */
	private StatusesLoader loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, since Android rejects window
		// features requested after content is set.
		super.onCreate(savedInstanceState);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_webintent_retweet);

		Intent it = getIntent();
		// A missing extra or an id of 0 or less, including the -1 default of getLongExtra, closes
		// the activity at once.
		if (it.hasExtra("jp.r246.twicca.STATUS_ID")) {
			statusId = it.getLongExtra("jp.r246.twicca.STATUS_ID", -1L);
			if (statusId > 0) {
				// Load the status

				// Loading indicator animation
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.rotate_progress);
				// The rotating indicator runs until onTimelineLoaded hides LoadingContainer.
				ImageView indicator = (ImageView) findViewById(R.id.ImageProcess);
				indicator.setAnimation(anim);

				// Fetch
				loadTask = new StatusesLoader(this, OAuthSigner.create(), 1, 0);
				// The loader is created with this activity, a TimelineListener, and fetches the
				// status-show URL built from statusId; results come back through the listener
				// methods above.
				loadTask.execute(new String[] { TwitterEndpoints.statusShowUrl(statusId) });
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
}
