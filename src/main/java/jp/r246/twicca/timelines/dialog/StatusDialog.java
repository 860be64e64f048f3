/*
 * Shows a pop-up action menu for one or more selected tweets or direct messages, passed in as a
 * serialized list under the STATUSES extra. onCreate scans every selected item to collect URLs,
 * user names, hashtags, coordinates and list slugs, then shows or hides the fixed buttons
 * according to ownership, protection, favourite state, selection size and the TIMELINE_TYPE extra.
 * Single-item selections also get dynamically built buttons for each collected entity and for each
 * matching plugin. Delete, favourite and retweet actions run in child activities started for a
 * result, and onActivityResult turns their outcome into an action intent returned to the caller
 * before finishing.
 */
package jp.r246.twicca.timelines.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaIntent;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.base.view.MoreButton;
import jp.r246.twicca.colorlabel.ColorLabelDialog;
import jp.r246.twicca.directmessages.DirectMessageDestroyDialog;
import jp.r246.twicca.favorites.FavoritesCreateDialog;
import jp.r246.twicca.favorites.FavoritesDestroyDialog;
import jp.r246.twicca.lists.members.PostListMembersDialog;
import jp.r246.twicca.loader.ShortUrlResolver;
import jp.r246.twicca.net.TextPatterns;
import jp.r246.twicca.plugin.AccountInfo;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.statuses.Status;
import jp.r246.twicca.statuses.StatusRetweetedBy;
import jp.r246.twicca.statuses.StatusesDestroyDialog;
import jp.r246.twicca.statuses.StatusesRetweetDialog;
import jp.r246.twicca.timelines.model.StringTriple;
import jp.r246.twicca.timelines.model.Tweet;

public class StatusDialog extends BaseActivity
		implements
		DialogInterface.OnClickListener,
		View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * Selected items as Tweet objects, taken from the launching intent; index 0 drives every
	 * single-item decision, so the list must not be empty.
	 */
	ArrayList statuses;
	Animation blinkAnimation;
	/**
	 * The dialog fields below are only assigned when the matching button is set up, so most of
	 * them can still be null when a click arrives.
	 */
	AlertDialog replyDialog;
	AlertDialog shareDialog;
	private AlertDialog retweetDialog;
	AlertDialog favoriteDialog;
	AlertDialog listDialog;
	private AlertDialog deleteDialog;
	AlertDialog reserveDialog;
	AlertDialog undoDialog;
	AlertDialog blockDialog;
	AlertDialog pendingDialog;
	/**
	 * Read by hasLoadTask and cancelled in onPause when the activity is finishing; it is not
	 * assigned anywhere in this class.
	 */
	ShortUrlResolver loadTask;
	private ArrayList userNames = new ArrayList();
	/**
	 * Bare screen names already written into userMentions, used to keep that string free of
	 * duplicates.
	 */
	private ArrayList seenUserNames;
	private StringBuffer userMentions;
	/**
	 * Value of the TIMELINE_TYPE extra, or -1 when absent; the code treats 5 and 6 as
	 * direct-message timelines.
	 */
	private int timelineType;

	/**
	 * Static, package-visible way for helpers to ask whether a resolver task is currently held.
	 */
	static boolean hasLoadTask(StatusDialog dialog) {
		return dialog.loadTask != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK skips straight to finish(), leaving the caller without a
		// result intent.
		if (resultCode == RESULT_OK) {
			// Request codes match the child activities started in this class: 1 add favourite, 2
			// remove favourite, 3 destroy, 4 retweet. Each branch copies the child's STATUSES
			// extra back to the caller under a matching action, e.g. a successful delete (code 3)
			// returns ACTION_DESTROY.
			if (requestCode == 1) {
				Intent intent = new Intent();
				intent.putExtra("jp.r246.twicca.STATUSES", (ArrayList) data.getSerializableExtra("jp.r246.twicca.STATUSES"));
				intent.setAction("jp.r246.twicca.ACTION_ADD_FAVORITE");
				this.setResult(RESULT_OK, intent);
			} else if (requestCode == 2) {
				Intent intent = new Intent();
				intent.putExtra("jp.r246.twicca.STATUSES", (ArrayList) data.getSerializableExtra("jp.r246.twicca.STATUSES"));
				intent.setAction("jp.r246.twicca.ACTION_REMOVE_FAVORITE");
				this.setResult(RESULT_OK, intent);
			} else if (requestCode == 3) {
				Intent intent = new Intent();
				intent.putExtra("jp.r246.twicca.STATUSES", (ArrayList) data.getSerializableExtra("jp.r246.twicca.STATUSES"));
				intent.setAction("jp.r246.twicca.ACTION_DESTROY");
				this.setResult(RESULT_OK, intent);
			} else if (requestCode == 4) {
				Intent intent = new Intent();
				intent.putExtra("jp.r246.twicca.STATUSES", (ArrayList) data.getSerializableExtra("jp.r246.twicca.STATUSES"));
				intent.setAction("jp.r246.twicca.ACTION_RETWEET");
				this.setResult(RESULT_OK, intent);
			} else {
				// An OK result with an unknown request code returns early, so this activity stays
				// open instead of finishing.
				return;
			}
		}
		this.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.DialogInterface.OnClickListener#onClick(android.content
	 * .DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both confirmation dialogs use this activity as their button listener, so the dialog
		// identity decides which action runs.
		if (dialog.equals(this.deleteDialog)) {
			switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					this.deleteDialog.dismiss();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					this.deleteDialog.dismiss();
					// 5と6はダイレクトメッセージのタイムライン
					if (this.timelineType != 5 && this.timelineType != 6) {
						// The menu is hidden rather than finished so it can receive the child's
						// result in onActivityResult and finish from there.
						this.setVisible(false);
						Intent i = new Intent(this, StatusesDestroyDialog.class);
						i.putExtra("jp.r246.twicca.STATUSES", this.statuses);
						this.startActivityForResult(i, 3);
					} else {
						this.setVisible(false);
						Intent i = new Intent(this, DirectMessageDestroyDialog.class);
						i.putExtra("jp.r246.twicca.STATUSES", this.statuses);
						// Both destroy paths share request code 3, so onActivityResult reports
						// ACTION_DESTROY for messages as well as tweets.
						this.startActivityForResult(i, 3);
					}
					break;
				default:
					break;
			}
		} else if (dialog.equals(this.retweetDialog)) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// 友達にリツイートする
					Intent i = new Intent(this, StatusesRetweetDialog.class);
					i.putExtra("jp.r246.twicca.STATUSES", this.statuses);
					this.startActivityForResult(i, 4);
					// Hidden, not finished, for the same reason as the delete path: the retweet
					// result arrives later under request code 4.
					this.setVisible(false);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// ここには何も入れない
					break;
				default:
					// Any button other than yes or no leaves the dialog open by returning before
					// the dismiss below.
					return;
			}
			this.retweetDialog.dismiss();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		// The first selected item is read up front for the direct-message title and the plugin
		// branch.
		Tweet s = (Tweet) this.statuses.get(0);
		if (vId == R.id.StatusDialogReply) {
			Send.startReply(this, this.statuses);
			this.finish();
		} else if (vId == R.id.StatusDialogRetweet) {
			// retweetDialog is only built in onCreate when the retweet button ends up visible,
			// which is the only way this click can happen.
			this.retweetDialog.show();
		} else if (vId == R.id.StatusDialogSendDirectMessage) {
			Intent i = new Intent(this, Send.class);
			i.setAction("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE");
			i.putExtra("jp.r246.twicca.TITLE",
					this.getString(R.string.SEND_DIRECT_MESSAGE_TO_SCREEN_NAME).replace("%%screen_name%%", s.screenName));
			i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", s.screenName);
			i.putExtra("jp.r246.twicca.STATUSES", this.statuses);
			this.startActivity(i);
			this.finish();
		} else if (vId == R.id.StatusDialogAddToFavorite) {
			Intent i = new Intent(this, FavoritesCreateDialog.class);
			i.putExtra("jp.r246.twicca.STATUSES", this.statuses);
			// Started for a result (code 1) and hidden, so the favourite outcome is passed back
			// through onActivityResult.
			this.startActivityForResult(i, 1);
			this.setVisible(false);

		} else if (vId == R.id.StatusDialogRemoveFromFavorite) {
			Intent i = new Intent(this, FavoritesDestroyDialog.class);
			i.putExtra("jp.r246.twicca.STATUSES", this.statuses);
			this.startActivityForResult(i, 2);
			this.setVisible(false);
		} else if (vId == R.id.StatusDialogDestroy || vId == R.id.StatusDialogUndoRetweet) {
			// Delete and undo-retweet share one dialog; onCreate picks its title and message for
			// the selection, and the dialog exists only when the selection is controllable.
			this.deleteDialog.show();
		} else if (vId == R.id.StatusDialogSetGroup) {
			Intent i = new Intent(this, ColorLabelDialog.class);
			i.putExtra("jp.r246.twicca.STATUSES", this.statuses);
			this.startActivity(i);
			this.finish();
		} else if (vId == R.id.StatusDialogManageLists) {
			Tweet t = (Tweet) this.statuses.get(0);
			Intent i = new Intent(this, PostListMembersDialog.class);
			// For a retweet, the list membership dialog targets the original author rather than
			// the retweeter.
			if (t.retweetedStatus != null) {
				i.putExtra("jp.r246.twicca.USER_ID", String.valueOf(t.retweetedStatus.userId));
			} else {
				i.putExtra("jp.r246.twicca.USER_ID", String.valueOf(t.userId));
			}
			this.startActivity(i);
			this.finish();
		} else if (vId == R.id.StatusDialogShowReplyTo) {
			Intent i = new Intent(this, Status.class);
			Tweet s2 = (Tweet) this.statuses.get(0);
			if (s2.retweetedStatus != null) {
				i.putExtra("jp.r246.twicca.STATUS", s2.retweetedStatus);
			} else {
				i.putExtra("jp.r246.twicca.STATUS", s2);
			}
			this.startActivity(i);
			this.finish();
		} else if (vId == R.id.StatusDialogStatusRetweetedBy) {
			Intent i = new Intent(this, StatusRetweetedBy.class);
			Tweet s2 = (Tweet) this.statuses.get(0);
			if (s2.retweetedStatus != null) {
				i.putExtra("jp.r246.twicca.STATUS", s2.retweetedStatus);
			} else {
				i.putExtra("jp.r246.twicca.STATUS", s2);
			}
			this.startActivity(i);
			this.finish();
		} else if (vId == R.id.StatusDialogPermalink) {
			Tweet s2 = (Tweet) this.statuses.get(0);
			StringBuffer url = new StringBuffer();
			url.append("https://twitter.com/").append(s2.screenName).append("/statuses/").append(s2.tweetId);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
			i.addCategory(Intent.CATEGORY_DEFAULT);
			startExternalActivity(i);
			this.finish();
		} else {
			Object tag = v.getTag();
			// Only plugin buttons built in onCreate carry an AccountInfo tag; the exact class
			// check means subclasses are not accepted, and untagged clicks do nothing.
			if (tag != null && tag.getClass() == AccountInfo.class) {
				AccountInfo agent = (AccountInfo) tag;
				Intent intent;
				if (s.retweetedStatus == null) {
					intent = TwiccaIntent.createShowTweetIntent(s);
				} else {
					intent = TwiccaIntent.createShowTweetIntent(s.retweetedStatus);
				}
				// The intent is pinned to the plugin's own component, built from the package and
				// class names stored in the AccountInfo.
				intent.setComponent(new ComponentName(agent.location, agent.url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// A plugin that can no longer be found only produces a toast; the menu still
					// closes.
					Toast.makeText(this, R.string.TWICCA_PLUGIN_NOT_FOUND, Toast.LENGTH_SHORT).show();
				}
				this.finish();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_status_menu);

		// These three flags start true and can only be cleared while scanning the selection, so
		// each one ends up true only if it holds for every selected item.
		boolean controllable = true;
		boolean allRetweets = true;
		boolean retweetable = true;

		Intent intent = this.getIntent();
		// The selection arrives as a serialized list; a missing extra would make the size call
		// below fail.
		this.statuses = (ArrayList) intent.getSerializableExtra("jp.r246.twicca.STATUSES");

		int count = this.statuses.size();
		RadioButton reply = (RadioButton) this.findViewById(R.id.StatusDialogReply);
		reply.setOnClickListener(this);
		reply.setOnLongClickListener(this);
		RadioButton retweet = (RadioButton) this.findViewById(R.id.StatusDialogRetweet);
		retweet.setOnClickListener(this);
		retweet.setOnLongClickListener(this);
		RadioButton undoRetweet = (RadioButton) this.findViewById(R.id.StatusDialogUndoRetweet);
		undoRetweet.setOnClickListener(this);
		undoRetweet.setOnLongClickListener(this);
		RadioButton sendDirectMessage = (RadioButton) this.findViewById(R.id.StatusDialogSendDirectMessage);
		sendDirectMessage.setOnClickListener(this);
		sendDirectMessage.setOnLongClickListener(this);
		RadioButton statusRetweetedBy = (RadioButton) this.findViewById(R.id.StatusDialogStatusRetweetedBy);
		statusRetweetedBy.setOnClickListener(this);
		statusRetweetedBy.setOnLongClickListener(this);
		RadioButton addToFavorite = (RadioButton) this.findViewById(R.id.StatusDialogAddToFavorite);
		addToFavorite.setOnClickListener(this);
		addToFavorite.setOnLongClickListener(this);
		RadioButton removeFromFavorite = (RadioButton) this.findViewById(R.id.StatusDialogRemoveFromFavorite);
		removeFromFavorite.setOnClickListener(this);
		removeFromFavorite.setOnLongClickListener(this);
		RadioButton setGroup = (RadioButton) this.findViewById(R.id.StatusDialogSetGroup);
		setGroup.setOnClickListener(this);
		setGroup.setOnLongClickListener(this);
		RadioButton destroy = (RadioButton) this.findViewById(R.id.StatusDialogDestroy);
		destroy.setOnClickListener(this);
		destroy.setOnLongClickListener(this);
		RadioButton showReplyTo = (RadioButton) this.findViewById(R.id.StatusDialogShowReplyTo);
		showReplyTo.setOnClickListener(this);
		showReplyTo.setOnLongClickListener(this);
		RadioButton permalink = (RadioButton) this.findViewById(R.id.StatusDialogPermalink);
		permalink.setOnClickListener(this);
		permalink.setOnLongClickListener(this);
		// The share and reply-more buttons use helper listeners that receive this activity rather
		// than the activity's own click handlers.
		ShareDialogListener shareListener = new ShareDialogListener(this, this);
		MoreButton share = (MoreButton) this.findViewById(R.id.StatusDialogShare);
		share.setOnClickListener(shareListener);
		share.setOnLongClickListener(shareListener);
		share.setOnClickMoreListener(shareListener);
		share.setOnLongClickMoreListener(shareListener);
		ReplyDialogListener replyListener = new ReplyDialogListener(this, this);
		MoreButton replyMore = (MoreButton) this.findViewById(R.id.StatusDialogReplyMore);
		replyMore.setOnClickListener(replyListener);
		replyMore.setOnLongClickListener(replyListener);
		replyMore.setOnClickMoreListener(replyListener);
		replyMore.setOnLongClickMoreListener(replyListener);
		RadioButton manageLists = (RadioButton) this.findViewById(R.id.StatusDialogManageLists);
		manageLists.setOnClickListener(this);
		manageLists.setOnLongClickListener(this);
		LinearLayout pluginContainer = (LinearLayout) this.findViewById(R.id.PluginContainer);

		this.blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_blink);
		this.userMentions = new StringBuffer("");

		this.timelineType = intent.getIntExtra("jp.r246.twicca.TIMELINE_TYPE", -1);
		// LinkedHashMap keeps URLs in the order they first appear, and each value holds the
		// expansion and title data shown on the URL button.
		LinkedHashMap urls = new LinkedHashMap(); // URLのリスト
		this.userNames = new ArrayList(); // ユーザー名のリスト
		ArrayList hashTags = new ArrayList();// ハッシュタグのリスト
		ArrayList points = new ArrayList(); // 地点情報のリスト
		ArrayList lists = new ArrayList(); // リスト(USER/LISTNAME形式)
		this.seenUserNames = new ArrayList();
		String screenName_First = ((Tweet) this.statuses.get(0)).screenName;
		// Own screen name, compared against authors to decide ownership and whether retweeting is
		// allowed.
		String screenName_Mine = this.getScreenName();
		boolean anyFavorited = false;

		for (int i = 0; i < count; i++) {
			Tweet s2 = null;
			Tweet s = (Tweet) this.statuses.get(i);

			// For a retweet, s becomes the original tweet and s2 keeps the wrapper, so entity
			// extraction reads the original text while ownership checks can use the retweeter.
			if (s.retweetedStatus != null) {
				s2 = s;
				s = s2.retweetedStatus;
			} else {
				allRetweets = false;
			}

			// A single own or protected original tweet hides the retweet button for the whole
			// selection.
			if (screenName_Mine.equals(s.screenName) || s.protectedAccount) {
				retweetable = false;
			}

			// The favourited state lives in the retweeted field. Once any selected tweet has it,
			// the favorite buttons below show "remove" instead of "add".
			if (s.retweeted) {
				anyFavorited = true;
			}

			// The controllable check runs only until it first fails; in direct-message timelines
			// (5 and 6) it is skipped, so controllable stays true there. For retweets, ownership
			// means being the retweeter.
			if (this.timelineType != 5 && this.timelineType != 6 && controllable) {
				if (s2 != null) {
					controllable = screenName_Mine.equals(s2.screenName);
				} else {
					controllable = screenName_Mine.equals(s.screenName);
				}
			}

			// The text being scanned comes from screenNameLabel; when it is null the retweet and
			// favourite buttons are hidden, though the favourite buttons are set again after the
			// loop.
			String text = s.screenNameLabel;
			String screenName = s.screenName;

			// リツイートしたユーザーを追加（RTの場合）
			String screenName2 = null;
			if (s2 != null) {
				screenName2 = s2.screenName;
				// The retweeter is added before the author, so for a retweet by "@a" of a tweet by
				// "@b" the user buttons read @a then @b.
				if (!this.userNames.contains('@' + screenName2) && screenName2 != null) {
					this.userNames.add('@' + screenName2);
				}
			}

			// 投稿者を追加
			if (!this.userNames.contains('@' + screenName) && screenName != null) {
				this.userNames.add('@' + screenName);
			}

			Matcher mc;
			// Entity extraction is skipped entirely for timeline types 17 and 18, so no URL,
			// hashtag, point or list buttons appear there.
			if (this.timelineType != 17 && this.timelineType != 18) {
				if (text == null) {
					// There are no text.
					retweet.setVisibility(View.GONE);
					addToFavorite.setVisibility(View.GONE);
					removeFromFavorite.setVisibility(View.GONE);
				} else {

					// URLを抜き出し
					mc = TextPatterns.URL_PATTERN.matcher(text);
					while (mc.find()) {
						String url = mc.group(0);

						// When a short URL is found inside the match, only that part is kept as
						// the key.
						Matcher mc2 = TextPatterns.SHORT_URL_PATTERN.matcher(url);
						if (mc2.find()) {
							url = mc2.group();
						}
						String[] parts = url.split("://");
						String url_main;
						if (parts.length == 1) {
							// 「://」が含まれていない場合は「http://」を付ける
							url_main = "http://" + url;
						} else {
							// スキームのみ小文字にする
							url_main = parts[0].toLowerCase() + "://" + parts[1];
						}
						// Each new URL starts with an empty StringTriple, so its button label
						// falls back to the URL key unless extras fill it in.
						if (!urls.containsKey(url_main)) {
							// 初めての場合は新しく登録
							urls.put(url_main, new StringTriple());
						}
					}
					// 短縮URLのタイトルが取得できる場合は表示する
					if (s.extras != null) {
						// Resolved data from the tweet's extras only replaces entries for URLs
						// already found in the text; extra keys with no matching URL are ignored.
						Set keys = s.extras.keySet();
						for (Iterator it2 = keys.iterator(); it2.hasNext();) {
							String key = (String) it2.next();
							StringTriple value = (StringTriple) s.extras.get(key);
							if (urls.containsKey(key)) {
								urls.put(key, value);
							}
						}
					}

					// マーケットへのリンクを抜き出し
					mc = TextPatterns.MARKET_LINK_PATTERN.matcher(text);
					while (mc.find()) {
						String url = mc.group(0);

						// Market links use the raw match as their key, and setting first to the
						// URL makes it the button label.
						if (!urls.containsKey(url)) {
							StringTriple st = new StringTriple();
							st.first = url;
							st.second = null;
							urls.put(url, st);
						}
					}

					// 引用したツイートのURLも含める
					if (s.quotedStatus != null && s.quotedStatus.screenNameLabel != null && s.quotedStatus.extras != null) {
						Set keys = s.quotedStatus.extras.keySet();
						for (Iterator it2 = keys.iterator(); it2.hasNext();) {
							String key = (String) it2.next();
							StringTriple value = (StringTriple) s.quotedStatus.extras.get(key);
							if (!urls.containsKey(key)) {
								urls.put(key, value);
							}
						}
					}

					// メンションを抜き出し
					mc = TextPatterns.MENTION_PATTERN.matcher(text);
					while (mc.find()) {
						// Full-width at-signs are converted so "＠name" and "@name" count as the
						// same user.
						String name = mc.group(0).replace("＠", "@");

						if (!this.userNames.contains(name)) {
							// 初めての場合は新しく登録
							this.userNames.add(name);
						}
					}

					// 引用したツイートからメンションを引き抜く
					if (s.quotedStatus != null) {
						// The quoted tweet's author is always added, even when it is not mentioned
						// in the text.
						String name = '@' + s.quotedStatus.screenName;

						if (!this.userNames.contains(name)) {
							// 初めての場合は新しく登録
							this.userNames.add(name);
						}
						if (s.quotedStatus.screenNameLabel != null) {
							mc = TextPatterns.MENTION_PATTERN.matcher(s.quotedStatus.screenNameLabel);
							while (mc.find()) {
								String name2 = mc.group(0).replace("＠", "@");

								if (!this.userNames.contains(name2)) {
									// 初めての場合は新しく登録
									this.userNames.add(name2);
								}
							}
						}
					}

					// ハッシュタグを抜き出し
					mc = TextPatterns.HASHTAG_PATTERN.matcher(text);
					while (mc.find()) {
						String tag = mc.group(0);

						// Full-width hash signs are converted the same way so duplicates are
						// caught.
						tag = tag.replace("＃", "#");
						if (!hashTags.contains(tag)) {
							hashTags.add(tag);
						}
					}

					// 引用したツイートからハッシュタグを引き抜く
					if (s.quotedStatus != null && s.quotedStatus.screenNameLabel != null) {
						mc = TextPatterns.HASHTAG_PATTERN.matcher(s.quotedStatus.screenNameLabel);
						while (mc.find()) {
							String tag = mc.group(0);

							tag = tag.replace("＃", "#");
							if (!hashTags.contains(tag)) {
								hashTags.add(tag);
							}
						}
					}

					// 地点情報を抜き出し
					mc = TextPatterns.COORDINATES_PATTERN.matcher(text);
					// When mediaCount is 1, the tweet's latitude and longitude are added as
					// "lat,lon" without the duplicate check used for coordinates found in the
					// text.
					if (s.mediaCount == 1) {
						points.add(String.valueOf(s.latitude) + "," + String.valueOf(s.longitude));
					}
					while (mc.find()) {
						String point = mc.group(0);

						if (!points.contains(point)) {
							points.add(point);
						}
					}
					// Slug matches are stored whole; the button code later splits them at "/" into
					// owner and list name.
					mc = TextPatterns.MENTION_SLUG_PATTERN.matcher(text);
					while (mc.find()) {
						String slug = mc.group(0);

						if (!lists.contains(slug)) {
							lists.add(slug);
						}
					}
					// 引用したツイートからリスト情報を引き抜く
					if (s.quotedStatus != null && s.quotedStatus.screenNameLabel != null) {
						mc = TextPatterns.MENTION_SLUG_PATTERN.matcher(s.quotedStatus.screenNameLabel);
						while (mc.find()) {
							String slug = mc.group(0);

							if (!lists.contains(slug)) {
								lists.add(slug);
							}
						}
					}
				}
			}

			// スクリーンネームを重複なく連結
			String name_f = '@' + screenName;
			// The duplicate check uses the bare name while the appended text has "@", so authors
			// "x", "y", "x" give "@x @y".
			if (!this.seenUserNames.contains(screenName)) {
				if (this.userMentions.length() > 0) {
					this.userMentions.append(" ");
				}
				this.userMentions.append(name_f);
				this.seenUserNames.add(screenName);
			}
		}

		// One favourited item is enough to show only the remove button for the whole selection.
		if (anyFavorited) {
			// お気に入りに加えるボタンは不要
			addToFavorite.setVisibility(View.GONE);

			// お気に入りから削除ボタンは必要
			removeFromFavorite.setVisibility(View.VISIBLE);
		} else {
			// お気に入りに加えるボタンは必要
			addToFavorite.setVisibility(View.VISIBLE);

			// お気に入りから削除ボタンは不要
			removeFromFavorite.setVisibility(View.GONE);
		}

		// Owned selections hide retweet and build the delete confirmation; the button it offers
		// depends on whether every item is a retweet (undo) or not (delete), and the wording
		// changes between one and many items and between tweets and messages.
		if (controllable) {
			retweet.setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (count == 1) {
				if (this.timelineType != 5 && this.timelineType != 6) {
					if (allRetweets) {
						undoRetweet.setVisibility(View.VISIBLE);
						destroy.setVisibility(View.GONE);
						builder.setTitle(R.string.DELETE_CONFIRMATION);
						builder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_UNDO_RETWEET_);
					} else {
						undoRetweet.setVisibility(View.GONE);
						destroy.setVisibility(View.VISIBLE);
						builder.setTitle(R.string.DELETE_CONFIRMATION);
						builder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THE_SELECTED_TWEET);
					}
				} else {
					undoRetweet.setVisibility(View.GONE);
					destroy.setVisibility(View.VISIBLE);
					builder.setTitle(R.string.DELETE_CONFIRMATION);
					builder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THE_SELECTED_MESSAGE);
				}
			} else {
				if (this.timelineType != 5 && this.timelineType != 6) {
					if (allRetweets) {
						undoRetweet.setVisibility(View.VISIBLE);
						destroy.setVisibility(View.GONE);
						builder.setTitle(R.string.DELETE_CONFIRMATION);
						builder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_UNDO_RETWEET_);
					} else {
						undoRetweet.setVisibility(View.GONE);
						destroy.setVisibility(View.VISIBLE);
						builder.setTitle(R.string.DELETE_CONFIRMATION);
						builder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THE_SELECTED_TWEETS);
					}
				} else {
					undoRetweet.setVisibility(View.GONE);
					destroy.setVisibility(View.VISIBLE);
					builder.setTitle(R.string.DELETE_CONFIRMATION);
					builder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THE_SELECTED_MESSAGES);
				}
			}
			// This activity handles both buttons, so onClick(DialogInterface, int) must recognize
			// deleteDialog.
			builder.setPositiveButton(R.string.DELETE, this);
			builder.setNegativeButton(R.string.CANCEL, this);
			builder.setCancelable(true);
			this.deleteDialog = builder.create();
		} else {
			destroy.setVisibility(View.GONE);
			undoRetweet.setVisibility(View.GONE);
		}

		// RTできないときはボタンを隠す
		if (!retweetable) {
			retweet.setVisibility(View.GONE);
		}

		Tweet t = (Tweet) this.statuses.get(0);
		// Only a single selection gets the per-item buttons; multi-selections fall to the else
		// branch, which hides item-specific actions.
		if (count == 1) {
			// A protected tweet the user cannot control keeps only the plain reply button;
			// otherwise the plain reply is hidden in favour of the reply-more button.
			if (t.protectedAccount && !controllable) {
				// 返信
				replyMore.setVisibility(View.GONE);
				// ツイートを共有
				share.setVisibility(View.GONE);
				// プラグイン
				pluginContainer.setVisibility(View.GONE);
			} else {
				reply.setVisibility(View.GONE);

				// 一部のタイムラインではTwiccaプラグインを表示しない
				if (this.timelineType == 99 || this.timelineType == 18 || this.timelineType == 17) {
					pluginContainer.setVisibility(View.GONE);
				} else {
					// プラグイン用コンテナの再設定
					pluginContainer.removeAllViews();
					// プラグインボタンの動的生成
					ArrayList classes = TwiccaIntent.queryPluginActivities(this, TwiccaIntent.createShowTweetIntent(t));
					int activityCount = classes.size();
					if (activityCount > 0) {
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						for (int i = 0; i < activityCount; i++) {
							AccountInfo agent = (AccountInfo) classes.get(i);
							RadioButton radioButton = new RadioButton(this);
							radioButton.setBackgroundResource(R.drawable.bg_radio);
							if (agent.banner != null) {
								radioButton.setButtonDrawable(agent.banner);
							} else {
								radioButton.setButtonDrawable(R.drawable.button_plugin_show);
							}
							radioButton.setOnClickListener(this);
							radioButton.setText(agent.name);
							radioButton.setLines(1);
							radioButton.setMarqueeRepeatLimit(-1);
							// The AccountInfo tag is what onClick(View) uses to recognize a plugin
							// button and find its component.
							radioButton.setTag(agent);
							radioButton.setEllipsize(TextUtils.TruncateAt.END);
							radioButton.setSingleLine();
							pluginContainer.addView(radioButton, lp);
						}
						pluginContainer.setVisibility(View.VISIBLE);
					} else {
						pluginContainer.setVisibility(View.GONE);
					}
				}
			}
			// For a retweet, the retweeted-by button is always shown and the reply link follows
			// the original tweet's replyToId; otherwise retweeted-by shows only when locale is
			// set.
			if (t.retweetedStatus != null) {
				statusRetweetedBy.setVisibility(View.VISIBLE);
				if (t.retweetedStatus.replyToId != null) {
					showReplyTo.setVisibility(View.VISIBLE);
				} else {
					showReplyTo.setVisibility(View.GONE);
				}
			} else {
				if (t.locale != null) {
					statusRetweetedBy.setVisibility(View.VISIBLE);
				} else {
					statusRetweetedBy.setVisibility(View.GONE);
				}
				if (t.replyToId != null) {
					showReplyTo.setVisibility(View.VISIBLE);
				} else {
					showReplyTo.setVisibility(View.GONE);
				}
			}
			Resources res = this.getResources();

			// URLボタンを動的生成
			LinearLayout urlContainer = (LinearLayout) this.findViewById(R.id.StatusDialogUrlContainer);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			for (Iterator it = urls.keySet().iterator(); it.hasNext();) {
				MoreButton url = new MoreButton(this);
				String key = (String) it.next();
				StringTriple st = (StringTriple) urls.get(key);
				// The listener receives the normalized key, the resolved first value and the
				// button itself.
				UrlDialogListener listener = new UrlDialogListener(this, this, key, st.first, url);
				// Label priority is second, then first, then the key; e.g. a market link has
				// second null and first set, so its URL is shown.
				if (st.second != null) {
					url.setText(st.second);
				} else if (st.first != null) {
					url.setText(st.first);
				} else {
					url.setText(key);
				}
				url.setMainImageDrawable(this.getResources().getDrawable(listener.getButtonIcon()));
				url.setOnClickListener(listener);
				url.setOnClickMoreListener(listener);
				url.setOnLongClickListener(listener);
				url.setOnLongClickMoreListener(listener);
				url.setMainImageDrawable(res.getDrawable(listener.getButtonIcon()));
				urlContainer.addView(url, lp);
			}

			// ユーザーボタンを動的生成
			Drawable userIcon = this.getResources().getDrawable(R.drawable.button_user);
			LinearLayout userContainer = (LinearLayout) this.findViewById(R.id.StatusDialogUserContainer);
			int userNamesSize = this.userNames.size();
			for (int i = 0; i < userNamesSize; i++) {
				// In timeline type 4, the first item's author is left out of the user buttons; in
				// every other type every collected name gets a button.
				if (this.timelineType != 4
						|| (this.timelineType == 4 && !('@' + screenName_First).equals(this.userNames.get(i)))) {
					String screenName = (String) this.userNames.get(i);
					// Every "@" is stripped, so the listener receives a bare screen name such as
					// "name" for "@name".
					UserDialogListener listener = new UserDialogListener(this, this, screenName.replace("@", ""));
					MoreButton user = new MoreButton(this);
					user.setMainImageDrawable(userIcon);
					user.setText(screenName);
					user.setOnClickListener(listener);
					user.setOnClickMoreListener(listener);
					user.setOnLongClickListener(listener);
					user.setOnLongClickMoreListener(listener);
					userContainer.addView(user, lp);
				}
			}

			// ハッシュタグを動的生成
			Drawable hashtagIcon = this.getResources().getDrawable(R.drawable.button_hashtags);
			LinearLayout hashtagContainer = (LinearLayout) this.findViewById(R.id.StatusDialogHashtagContainer);
			int hashtagSize = hashTags.size();
			for (int i = 0; i < hashtagSize; i++) {
				String hashtag = (String) hashTags.get(i);
				HashtagDialogListener listener = new HashtagDialogListener(this, this, hashtag);
				MoreButton button = new MoreButton(this);
				button.setMainImageDrawable(hashtagIcon);
				button.setText(hashtag);
				button.setOnClickListener(listener);
				button.setOnClickMoreListener(listener);
				button.setOnLongClickListener(listener);
				button.setOnLongClickMoreListener(listener);
				hashtagContainer.addView(button, lp);
			}

			// 地点ボタンを動的生成
			LinearLayout pointContainer = (LinearLayout) this.findViewById(R.id.StatusDialogGeoPointContainer);
			int pointSize = points.size();
			for (int i = 0; i < pointSize; i++) {
				String point = (String) points.get(i);
				// Each point string is passed to its map listener as is, in "lat,lon" form or as
				// the text that matched.
				MapClickListener listener = new MapClickListener(this, point);
				RadioButton button = new RadioButton(this);
				button.setBackgroundResource(R.drawable.bg_radio);
				button.setButtonDrawable(R.drawable.button_address);
				button.setOnClickListener(listener);
				button.setOnLongClickListener(listener);
				button.setText(point);
				button.setLines(1);
				button.setMarqueeRepeatLimit(-1);
				button.setEllipsize(TextUtils.TruncateAt.END);
				button.setSingleLine();
				pointContainer.addView(button, lp);
			}

			// リストボタンを動的生成
			LinearLayout listContainer = (LinearLayout) this.findViewById(R.id.StatusDialogListContainer);
			Drawable listIcon = this.getResources().getDrawable(R.drawable.button_lists);
			int listSize = lists.size();
			for (int i = 0; i < listSize; i++) {
				String list = (String) lists.get(i);
				// Splitting "owner/list" gives owner at index 0 and list name at index 1.
				String screenName = list.split("/")[0];
				String slug = list.split("/")[1];
				ListDialogListener listener = new ListDialogListener(this, this, list, screenName, slug);
				MoreButton button = new MoreButton(this);
				button.setMainImageDrawable(listIcon);
				button.setText(list);
				button.setOnClickListener(listener);
				button.setOnClickMoreListener(listener);
				button.setOnLongClickListener(listener);
				button.setOnLongClickMoreListener(listener);
				listContainer.addView(button, lp);
			}
		} else {
			replyMore.setVisibility(View.GONE);
			showReplyTo.setVisibility(View.GONE);
			sendDirectMessage.setVisibility(View.GONE);
			manageLists.setVisibility(View.GONE);
			share.setVisibility(View.GONE);
			statusRetweetedBy.setVisibility(View.GONE);
			retweet.setVisibility(View.GONE);
			pluginContainer.setVisibility(View.GONE);
		}

		// Own tweets never offer sending a direct message outside the direct-message timelines.
		if (this.timelineType != 5 && this.timelineType != 6 && controllable) {
			sendDirectMessage.setVisibility(View.GONE);
		}

		// Per-timeline overrides run after all earlier visibility decisions and win over them.
		if (this.timelineType == 2) {
			sendDirectMessage.setVisibility(View.GONE);
			manageLists.setVisibility(View.GONE);
		} else if (this.timelineType == 5) {
			reply.setVisibility(View.GONE);
			replyMore.setVisibility(View.GONE);
			retweet.setVisibility(View.GONE);
			addToFavorite.setVisibility(View.GONE);
			removeFromFavorite.setVisibility(View.GONE);
			// In timeline type 5 the direct-message button is relabelled as Reply instead of being
			// hidden.
			sendDirectMessage.setText(this.getString(R.string.REPLY));
			showReplyTo.setVisibility(View.GONE);
			permalink.setVisibility(View.GONE);
			pluginContainer.setVisibility(View.GONE);
			statusRetweetedBy.setVisibility(View.GONE);
		} else if (this.timelineType == 6) {
			reply.setVisibility(View.GONE);
			replyMore.setVisibility(View.GONE);
			retweet.setVisibility(View.GONE);
			addToFavorite.setVisibility(View.GONE);
			removeFromFavorite.setVisibility(View.GONE);
			sendDirectMessage.setVisibility(View.GONE);
			showReplyTo.setVisibility(View.GONE);
			permalink.setVisibility(View.GONE);
			pluginContainer.setVisibility(View.GONE);
			statusRetweetedBy.setVisibility(View.GONE);
		} else if (this.timelineType == 99) {
			reply.setVisibility(View.GONE);
			replyMore.setVisibility(View.GONE);
			retweet.setVisibility(View.GONE);
			undoRetweet.setVisibility(View.GONE);
			sendDirectMessage.setVisibility(View.GONE);
			showReplyTo.setVisibility(View.GONE);
			addToFavorite.setVisibility(View.GONE);
			removeFromFavorite.setVisibility(View.GONE);
			destroy.setVisibility(View.GONE);
			setGroup.setVisibility(View.GONE);
			permalink.setVisibility(View.GONE);
			share.setVisibility(View.GONE);
			manageLists.setVisibility(View.GONE);
			statusRetweetedBy.setVisibility(View.GONE);
		} else if (this.timelineType == 13) {
			sendDirectMessage.setVisibility(View.GONE);
			statusRetweetedBy.setVisibility(View.VISIBLE);
		} else if (this.timelineType == 15) {
			sendDirectMessage.setVisibility(View.GONE);
			statusRetweetedBy.setVisibility(View.VISIBLE);
		} else if (this.timelineType == 17 || this.timelineType == 18) {
			reply.setVisibility(View.GONE);
			replyMore.setVisibility(View.GONE);
			retweet.setVisibility(View.GONE);
			undoRetweet.setVisibility(View.GONE);
			sendDirectMessage.setVisibility(View.GONE);
			showReplyTo.setVisibility(View.GONE);
			addToFavorite.setVisibility(View.GONE);
			removeFromFavorite.setVisibility(View.GONE);
			destroy.setVisibility(View.GONE);
			setGroup.setVisibility(View.GONE);
			permalink.setVisibility(View.GONE);
			share.setVisibility(View.GONE);
			manageLists.setVisibility(View.GONE);
			statusRetweetedBy.setVisibility(View.GONE);
		} else {
			sendDirectMessage.setVisibility(View.GONE);
		}

		// The retweet dialog is built only after every rule above has run, so its existence
		// exactly matches the retweet button's final visibility; moving this earlier would let
		// clicks reach a missing dialog or leave an unused one.
		if (retweet.getVisibility() == View.VISIBLE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.RETWEET_TO_YOUR_FOLLOWERS_);
			builder.setPositiveButton(R.string.YES, this);
			builder.setNegativeButton(R.string.NO, this);
			builder.setCancelable(true);
			this.retweetDialog = builder.create();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View v) {
		// Only the share button has a long-click action here; the other buttons registered with
		// this listener do nothing.
		int vId = v.getId();
		if (vId == R.id.StatusDialogShare) {
			Tweet s_ = (Tweet) this.statuses.get(0);
			// The original tweet is checked for a retweet, so protection is judged on the author
			// whose text would be shared.
			Tweet s = s_.retweetedStatus != null ? s_.retweetedStatus : s_;
			if (!s.protectedAccount) {
				this.shareDialog.show();
			}
		}
		// Returning true consumes every long click, so none of them falls through to a normal
		// click.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The task is cancelled only when the activity is finishing, so a pause that does not end
		// the activity keeps it running.
		if (this.isFinishing() && this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

}
