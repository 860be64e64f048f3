/*
 * Shows one account's tweets under a profile header, with the signed-in account's relationship to
 * that account and menus for acting on it. onCreate takes the screen name from the start intent,
 * hashes it into the key for the cache files, builds the menus and confirmation dialogs, and
 * starts a RelationshipTask. The parent timeline class drives loading; the load callbacks fill the
 * header from the first tweet or start a UserLookupTask, whose result arrives in onUsersLoaded.
 * The fields user and friendship are shared by showUser, updateProtectedAccountState, onClick and
 * onActivityResult. Child dialogs started with the request codes below report back through
 * onActivityResult, which updates the header and the friendship flags in place.
 */
package jp.r246.twicca.users;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.TwiccaIntent;
import jp.r246.twicca.blocks.BlocksCreateDialog;
import jp.r246.twicca.blocks.BlocksDestroyDialog;
import jp.r246.twicca.colorlabel.ColorLabelDialog;
import jp.r246.twicca.favorites.Favorites;
import jp.r246.twicca.friendships.Followers;
import jp.r246.twicca.friendships.Following;
import jp.r246.twicca.friendships.Friendship;
import jp.r246.twicca.friendships.FriendshipsCreateDialog;
import jp.r246.twicca.friendships.FriendshipsDestroyDialog;
import jp.r246.twicca.friendships.FriendshipsUpdateDialog;
import jp.r246.twicca.friendships.RelationshipResultCallback;
import jp.r246.twicca.friendships.RelationshipTask;
import jp.r246.twicca.lists.members.PostListMembersDialog;
import jp.r246.twicca.lists.memberships.ListMemberships;
import jp.r246.twicca.lists.subscriptions.ListSubscriptions;
import jp.r246.twicca.net.ShortcutImageUtils;
import jp.r246.twicca.net.Sha1Util;
import jp.r246.twicca.net.TextPatterns;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.plugin.AccountInfo;
import jp.r246.twicca.preview.image.DefaultImageViewer;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.settings.SettingsProfile;
import jp.r246.twicca.shortcuts.ProfileImageDialog;
import jp.r246.twicca.shortcuts.ShortcutUser;
import jp.r246.twicca.spamreport.ReportSpamDialog;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import jp.r246.twicca.timelines.image.BitmapCache;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.model.StringTriple;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model2.TimelineSpec;
import jp.r246.twicca.timelines.state.FileStateStore;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class UserTimeline
extends TimelineActivity
implements DialogInterface.OnClickListener, 
		   RelationshipResultCallback, 
		   UserLookupListener {
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. Codes not listed
	 * there fall to the parent's handler, so a new code must not clash with one the parent uses.
	 */
	private static final int REQUEST_CODE_FOLLOW_CONFIRMATION = 2;
	private static final int REQUEST_CODE_UNFOLLOW_CONFIRMATION = 3;
	private static final int REQUEST_CODE_GROUP_CHANGE = 5;
	private static final int REQUEST_CODE_UNBLOCK_CONFIRMATION = 7;
	private static final int REQUEST_CODE_BLOCK_CONFIRMATION = 6;
	private static final int REQUEST_CODE_SPAM_REPORT_CONFIRMATION = 8;
	private static final int REQUEST_CODE_WANT_RETWEET = 4;
	/**
	 * Handled in onActivityResult only when the result's action is ACTION_DESTROY; results with
	 * any other action go to the parent.
	 */
	private static final int REQUEST_CODE_DELETE_CONVERASTION_CONFIRMATION = 100001;
	private static final int REQUEST_CODE_CREATE_SHORTCUT_CONFIRMATION = 9;
	
	/** スクリーン名 */
	private String screenName;
	
	/** キャッシュファイル参照用 名 */
	private String cacheKey;

	/** 表示ユーザー情報 */
	private Tweet user;
	
	/** 自ユーザーか否か */
	private boolean isSelf;
	
	/**
	 * Built once in onCreate from dialog_user_settings. Each tap on the settings button recomputes
	 * which of its buttons are visible before showing it.
	 */
	private AlertDialog actionMenuDialog;
	/** ヘッダ: スクリーン名テキスト */
	private TextView screenNameText;
	/** ヘッダ: ユーザー情報コンテナ */
	private LinearLayout userContainer;
	/** ヘッダ: プロテクト表示用コンテナ */
	private LinearLayout protectedContainer;
	/**
	 * Assigned in showUser, so it stays null until a user has been shown. The color-label result
	 * handler paints it directly.
	 */
	private LinearLayout userColorView;
	/** アクションメニュー: リプライボタン */
	private RadioButton mentionButton;
	/** アクションメニュー: フォローボタン */
	private RadioButton followButton;
	/** アクションメニュー: あんフォローボタン */
	private RadioButton unfollowButton;
	/** アクションメニュー: ブロックボタン */
	private RadioButton blockButton;
	/** アクションメニュー: ブロック解除ボタン */
	private RadioButton unblockButton;
	/** アクションメニュー: スパム報告ボタン */
	private RadioButton reportButton;
	/** アクションメニュー: グループ設定ボタン */
	private RadioButton groupButton;
	/** ヘッダ: フォローステータスボタン */
	private RadioButton followingStatusButton;
	/** アクションメニュー: ダイレクトメッセージ送信ボタン */
	private RadioButton directMessageButton;
	/** アクションメニュー: このユーザー宛のつぶやき検索ボタン */
	private RadioButton searchRemarksButton;
	/** アクションメニュー: ショートカット作成ボタン */
	private RadioButton shortcutButton;
	/** アクションメニュー: プロフィール編集ボタン */
	private RadioButton editProfileButton;
	/** アクションメニュー: お気に入りボタン */
	private RadioButton favoritesButton;
	/** アクションメニュー: ブラウザで開くボタン */
	private RadioButton openBrowserButton;
	
	/** メニュー: 設定ボタン */
	private ImageButton settingsButton;
	/** メニュー: リストボタン */
	private ImageButton listsButton;
	/** アクションメニュー: プラグインボタン コンテナ */
	private LinearLayout pluginContainer;
	
	/** フォロー関係アイコン */
	private ImageView relationshipIcon;
	/** リツイート表示設定ボタン */
	private ImageButton wantRetweetButton;
	/** フォローがリクエスト送信になるか否か */
	private boolean requestSent;
	/** リストメニューダイアログ */
	private AlertDialog listsMenuDialog;
	/** アクションメニュー: リツイートを表示ボタン */
	private RadioButton showRetweetButton;
	/** アクションメニュー: リツイートを非表示ボタン */
	private RadioButton hideRetweetButton;

	/** フレンドシップ管理タスク */
	private RelationshipTask friendshipTask;
	/** ユーザー読み込みタスク */
	private UserLookupTask userLoadTask;
	/** ブロック解除ダイアログ */
	private AlertDialog unblockDialog;
	/** ブロックダイアログ */
	private AlertDialog blockDialog;
	/** スパム報告ダイアログ */
	private AlertDialog reportSpamDialog;
	/** あんフォローダイアログ */
	private AlertDialog unfollowDialog;
	
	/** フレンドシップ */
	private Friendship friendship;
	
	/** ロード中アニメーション */
	private Animation blinkAnimation;
	
	/** ロケーション:ジオクエリ */
	private String locationQuery;
	
	/**
	 * The layout the parent inflates for this screen.
	 */
	@Override
	protected final int getLayoutId() {
		return R.layout.timeline_user;
	}

	/**
	 * Supplies the parent with a plain TimelineLoadTask built from the paging parameters that the
	 * build*Params methods below produce.
	 */
	@Override
	protected final TimelineLoadTask newLoadTask(OAuthSigner params, int pageSize, int timelineKind) {
		return new TimelineLoadTask(this, params, pageSize, timelineKind);
	}

	/**
	 * Runs on a failed load. The read-more footer is hidden before either branch, so no retry row
	 * is left visible after a failure.
	 */
	@Override
	public final void showError(int statusCode) {
		/* 400 の場合は非公開アカウントとして通知し、それ以外は親クラスに任せる */
		readMoreFooter.setVisibility(View.GONE);
		if (statusCode == 400) {
			Toast.makeText(
					this, 
					getString(R.string.THIS_PERSON_HAS_PROTECTED_THEIR_TWEETS), 
					Toast.LENGTH_SHORT).show();
		} else {
			super.showError(statusCode);
		}
	}

	/**
	 * Fills the header from the first loaded tweet when no user is shown yet; showUser reads the
	 * author fields carried by that Tweet. Example: 20 tweets arrive, showUser sets user, and the
	 * lookup below is skipped. With 0 tweets, user stays null and a lookup by screen name starts
	 * instead.
	 */
	@Override
	public final void onTimelineLoaded(int requestCode, ArrayList tweets, int timelineKind) {
		if (tweets.size() > 0 && user == null) {
			showUser((Tweet) tweets.get(0));
		}
		if (user == null) {
			userLoadTask = new UserLookupTask(this, OAuthSigner.create());
			userLoadTask.execute(screenName);
		}
		// updateProtectedAccountState runs after the parent has handled the tweets, so for a
		// protected account that is not followed, hiding the footer is the last change made.
		super.onTimelineLoaded(requestCode, tweets, timelineKind);
		updateProtectedAccountState();
	}
    
	/**
	 * Callback from RelationshipTask. Clearing friendshipTask first lets a later tap on the status
	 * button start a new fetch. A 200 or 201 code with a result stores the friendship and redraws
	 * the header. A null result or any other code leaves friendship unchanged and puts the button
	 * into a retry state. While friendship is still null, a tap on that button fetches again.
	 */
	@Override
	public final void onRelationshipResult(int responseCode, Friendship result) {
		friendshipTask = null;
		
		if (responseCode == 200 || responseCode == 201) {
			// A success code with no Friendship is treated as a failure: retry wording, and both
			// relationship widgets hidden.
			if (result == null) {
				followingStatusButton.clearAnimation();
				followingStatusButton.setButtonDrawable(
						ThemeAttributes.getThemeResourceId(
								this, R.attr.buttonRefresh));
				followingStatusButton.setText(getString(R.string.RETRY));
				relationshipIcon.setVisibility(View.GONE);
				wantRetweetButton.setVisibility(View.GONE);
			} else {
				friendship = result;
		    	
		    	if (friendship.sourceFollowing) {
		    		followingStatusButton.setButtonDrawable(
		    				ThemeAttributes.getThemeResourceId(this, R.attr.buttonOk));
		    		followingStatusButton.setText(
		    				getString(R.string.FOLLOWING_DIRECTION));
		    	} else {
		    		followingStatusButton.setButtonDrawable(
		    				ThemeAttributes.getThemeResourceId(this, R.attr.buttonFollow));
		    		followingStatusButton.setText(getString(R.string.FOLLOW));
		    	}
		    	// Four icon cases: followed-by and following gives friend; followed-by only gives
		    	// followed; following only gives following; neither gives not.
		    	if (friendship.sourceFollowedBy) {
		    		if (friendship.sourceFollowing) {
		    			relationshipIcon.setImageResource(
		    					ThemeAttributes.getThemeResourceId(
		    							this, R.attr.buttonRelationFriend));
		    		} else {
		    			relationshipIcon.setImageResource(
		    					ThemeAttributes.getThemeResourceId(
		    							this, R.attr.buttonRelationFollowed));
		    		}
		    	} else {
		    		if (friendship.sourceFollowing) {
		    			relationshipIcon.setImageResource(
		    					ThemeAttributes.getThemeResourceId(
		    							this, R.attr.buttonRelationFollowing));
		    		} else {
		    			relationshipIcon.setImageResource(
		    					ThemeAttributes.getThemeResourceId(
		    							this, R.attr.buttonRelationNot));
		    		}
		    	}
		    	relationshipIcon.setVisibility(View.VISIBLE);
				// The retweet toggle appears only while the account is followed, and its image
				// mirrors wantRetweets.
				if (friendship.sourceFollowing) {
					wantRetweetButton.setVisibility(View.VISIBLE);
					if (friendship.wantRetweets) {
						wantRetweetButton.setImageResource(
								ThemeAttributes.getThemeResourceId(
										this, R.attr.buttonRetweetEnabled));
					} else {
						wantRetweetButton.setImageResource(
								ThemeAttributes.getThemeResourceId(
										this, R.attr.buttonRetweetDisabled));
					}
				} else {
					wantRetweetButton.setVisibility(View.GONE);
				}
				// updateProtectedAccountState is called again because the follow-request wording
				// for protected accounts depends on friendship.sourceFollowing.
				updateProtectedAccountState();
			}
		} else {
			// Unlike the null-result branch, this branch does not change the retweet toggle's
			// visibility.
			followingStatusButton.clearAnimation();
			followingStatusButton.setButtonDrawable(
					ThemeAttributes.getThemeResourceId(
							this, R.attr.buttonRefresh));
			followingStatusButton.setText(getString(R.string.RETRY));
			relationshipIcon.setVisibility(View.GONE);
		}
		// Runs for every outcome and stops the blink started when the fetch began. Within this
		// class, the button gets its click listener only here, so taps do nothing until the first
		// fetch has answered.
		followingStatusButton.clearAnimation();
		followingStatusButton.setOnClickListener(this);
		followingStatusButton.requestLayout();
	}

	/**
	 * Another load path that hands over a TimelineSpec instead of tweets. It cannot read an author
	 * from it, so it only starts a lookup when no user is shown.
	 */
	@Override
	public final void onTimelineFetched(TimelineSpec spec) {
		if (user == null) {
			userLoadTask = new UserLookupTask(this, OAuthSigner.create());
			userLoadTask.execute(screenName);
		}
		super.onTimelineFetched(spec);
		updateProtectedAccountState();
	}
	
	/**
	 * Tests the header's visibility rather than the user field. The header becomes visible only in
	 * showUser, and a refresh long-press hides it again.
	 */
	@Override
	public final void onLoaded(boolean scroll, ArrayList timeline) {
		super.onLoaded(scroll, timeline);
		if (userContainer.getVisibility() == View.GONE) {
			if (timeline.size() > 0) {
				showUser((Tweet) timeline.get(0));
			} else {
				userLoadTask = new UserLookupTask(this, OAuthSigner.create());
				userLoadTask.execute(screenName);
			}
		}
	}
	
	/**
	 * Builds the request that fills a gap at a read-more row. Adapter item ids serve as tweet ids.
	 * The item above the row gives max_id and the item below gives since_id, each minus 1.
	 * Example: position 5 of 10, item 4 id 1000 and item 6 id 900, gives max_id 999 and since_id
	 * 899.
	 */
	@Override
	protected final OAuthSigner buildPagingParams(int position) {
		int timelineSize = timelineAdapter.getCount();
		int readMoreInsertPosition = position;
		
		//新着ツイートのID
		long topstatusId = 0;
		
		OAuthSigner params = OAuthSigner.create();
		params.addParameter("count", String.valueOf(pageSize));
		params.addParameter("screen_name", screenName);
		params.addParameter("include_rts", "1");
		params.addParameter("include_entities", "t");

		//挿入位置の上側のツイートIDを max_id に指定
		if(readMoreInsertPosition - 1 >= 0){
			topstatusId = timelineAdapter.getItemId(readMoreInsertPosition - 1) - 1;
			params.addParameter("max_id", String.valueOf(topstatusId));
		}

		//挿入位置の下側のツイートIDを since_id に指定
		long sinceStatusId;
		// At the last position there is no item below, so since_id is left out.
		if(readMoreInsertPosition + 1 < timelineSize){
			sinceStatusId = timelineAdapter.getItemId(readMoreInsertPosition + 1) - 1;
			params.addParameter("since_id", String.valueOf(sinceStatusId));
		}

		return params;
	}

	/**
	 * Refreshes the header icon from BitmapCache before the parent finishes its completion work.
	 * It falls back to default_icon when no user is shown, when there is no cache directory, or
	 * when the cached bitmap is missing.
	 */
	@Override
	public final void onComplete() {
		ImageView icon = (ImageView)userContainer.findViewById(R.id.UserIcon);
		if (user != null) {
			BitmapCache cache = BitmapCache.getInstance();
			File cacheDirectory = TwiccaApplication.getCacheDirectory();
			if (cacheDirectory != null) {
				Bitmap userIcon = cache.getBitmap(new File(cacheDirectory, user.iconFileName));
				if (userIcon != null) {
					icon.setImageBitmap(userIcon);;
				} else {
					icon.setImageResource(R.drawable.default_icon);
				}
			} else {
				icon.setImageResource(R.drawable.default_icon);
			}
		} else {
			icon.setImageResource(R.drawable.default_icon);
		}
		
		super.onComplete();
	}

	/**
	 * Lookup result. userLoadTask is cleared so the next lookup is not treated as already running.
	 * Code 4041 shows the not-found toast and closes the screen, and code 4031 shows the suspended
	 * toast and closes it. Any other result is applied only when its screen name equals the shown
	 * one; the comparison is case-sensitive.
	 */
	@Override
	public final void onUsersLoaded(int responseCode, Tweet result) {
		super.onUsersLoaded(responseCode, result);
		userLoadTask = null;
		if (responseCode == 4041) {
			Toast.makeText(
					this, 
					getString(R.string.USER_NOT_FOUND), 
					Toast.LENGTH_SHORT).show();
			finish();
		} else if (responseCode == 4031) {
			Toast.makeText(
					this, 
					getString(R.string.USER_HAS_BEEN_SUSPENDED), 
					Toast.LENGTH_SHORT).show();
			finish();
		} else if (result != null && result.screenName.equals(screenName)) {
			// showUser must run first, because the download check below reads iconFileName from
			// the field it sets.
			showUser(result);
			/* アイコンが未取得ならダウンロード */
			File cacheDirectory = TwiccaApplication.getCacheDirectory();
			// Downloads the icon only when its cache file is absent. The map sends the icon URL to
			// a file-safe name derived from that URL, and the finished download leads to
			// onComplete redrawing the icon.
			if (cacheDirectory != null && !new File(cacheDirectory, user.iconFileName).exists()) {
				imageCacheTask = new DownloadTask(this, cacheDirectory);
				HashMap<String, String> iconUrls = new HashMap<String, String>();
				String iconUrl = user.thumbnailUrl;
				iconUrls.put(iconUrl, TweetParser.toFileSafeName(iconUrl));
				imageCacheTask.execute(new HashMap[]{iconUrls});
			}
		}
	}
	
	/**
	 * Fills every header row from the given Tweet. The parameter shadows the field, which is
	 * assigned only after the views are set. updateProtectedAccountState reads the field, so it
	 * must stay last.
	 */
	private void showUser(Tweet user) {
		LinearLayout subContainer;
		
		// Substitutes both placeholders in the title template. Example: screen name alice and name
		// Alice give "@alice" and "Alice" in place of the placeholders.
		setTitle(getString(R.string.TWICCA_NAME_SCREEN_NAME_)
			.replace("%%screen_name%%", "@" + user.screenName)
			.replace("%%name%%", user.displayName));

		screenNameText.setText("@" + user.screenName);
		TextView name = (TextView)userContainer.findViewById(R.id.UserNameText);
		name.setText(user.displayName);
		
		/* 背景色付与 */
		userColorView = (LinearLayout)userContainer.findViewById(R.id.UserColor);
		// The preference key is user_color. followed by the numeric user id, with 0 as the default
		// group. The group-change handler removes the key for group 0, so reading it back gives 0
		// again.
		int groupId = prefs.getInt(
				"user_color." + String.valueOf(user.userId), 
				0);
		int color = ColorLabelDialog.getLabelColor(this, groupId);
		userColorView.setBackgroundColor(color);

		ImageView icon = (ImageView)userContainer.findViewById(R.id.UserIcon);
		BitmapCache cache = BitmapCache.getInstance();
		File cacheDirectory = TwiccaApplication.getCacheDirectory();
		if (cacheDirectory != null) {
			Bitmap userIcon = cache.getBitmap(new File(cacheDirectory, user.iconFileName));
			if (userIcon != null) {
				icon.setImageBitmap(userIcon);;
			} else {
				icon.setImageResource(R.drawable.default_icon);
			}
		} else {
			icon.setImageResource(R.drawable.default_icon);
		}
		icon.setOnClickListener(this);
		
		subContainer = (LinearLayout)userContainer.findViewById(R.id.UserLocationContainer);
		// Location, web and bio are each hidden when they are empty or hold the literal text
		// "null".
		if (!user.location.equals("null") && !user.location.equals("")) {
			subContainer.setVisibility(View.VISIBLE);
			TextView location = (TextView)userContainer.findViewById(R.id.UserLocationText);
			location.setText(user.location);
			
			/* ロケーションが位置情報っぽい場合であればリンクを有効化 */
			Matcher coordsMatcher = TextPatterns.COORDINATES_PATTERN.matcher(user.location);
			// Click listeners are attached only when the location matches the coordinates pattern.
			// The location click branch in onClick therefore runs only after locationQuery has
			// been set here.
			if (coordsMatcher.find()) {
				locationQuery = coordsMatcher.group(0);
				location.setOnClickListener(this);
				RadioButton locationButton = 
					(RadioButton)userContainer.findViewById(R.id.UserLocation);
				locationButton.setOnClickListener(this);
			}
		} else {
			subContainer.setVisibility(View.GONE);
		}
		subContainer = (LinearLayout)userContainer.findViewById(R.id.UserWebContainer);
		if (!user.profileUrl.equals("null") && !user.profileUrl.equals("")) {
			subContainer.setVisibility(View.VISIBLE);
			TextView web = (TextView)userContainer.findViewById(R.id.UserWebText);
			// When profileUrl is a key in properties, the first value of its StringTriple is shown
			// in place of the raw URL. The click still opens the raw URL.
			if (user.properties.containsKey(user.profileUrl)) {
				web.setText(((StringTriple) user.properties.get(user.profileUrl)).first);
			} else {
				web.setText(user.profileUrl);
			}
			web.setOnClickListener(this);
			RadioButton userWebButton = 
				(RadioButton)userContainer.findViewById(R.id.UserWeb);
			userWebButton.setOnClickListener(this);
		} else {
			subContainer.setVisibility(View.GONE);
		}
		subContainer = (LinearLayout)userContainer.findViewById(R.id.UserBioContainer);
		if (!user.description.equals("null") && !user.description.equals("")) {
			subContainer.setVisibility(View.VISIBLE);
			TextView bio = (TextView)userContainer.findViewById(R.id.UserBioText);
			bio.setText(TweetParser.formatDescription(user));
			bio.setOnClickListener(this);
		} else {
			subContainer.setVisibility(View.GONE);
		}
		// The Tweet model carries the profile counts in replyCount, favoriteCount and
		// retweetCount. These fill the tweets, following and followers labels in that order.
		TextView tweetsCount = 
			(TextView)userContainer.findViewById(R.id.UserTweetsCount);
		tweetsCount.setText(String.valueOf(user.replyCount));
		TextView followingCount = 
			(TextView)userContainer.findViewById(R.id.UserFollowingCount);
		followingCount.setText(String.valueOf(user.favoriteCount));
		RadioButton userFollow = 
			(RadioButton)userContainer.findViewById(R.id.UserFollowing);
		userFollow.setOnClickListener(this);		
		TextView followersCount =
			(TextView)userContainer.findViewById(R.id.UserFollowersCount);
		followersCount.setText(String.valueOf(user.retweetCount));
		followersCount.setOnClickListener(this);
		RadioButton userFollowers = 
			(RadioButton)userContainer.findViewById(R.id.UserFollowers);
		userFollowers.setOnClickListener(this);
		if (user.protectedAccount) {
			ImageView privateIcon = (ImageView)userContainer.findViewById(R.id.UserPrivateIcon);
			privateIcon.setVisibility(View.VISIBLE);
		} else {
			ImageView privateIcon = (ImageView)userContainer.findViewById(R.id.UserPrivateIcon);
			privateIcon.setVisibility(View.GONE);
		}
		if (user.verifiedAccount) {
			ImageView verifiedIcon = (ImageView)userContainer.findViewById(R.id.UserVerifiedIcon);
			verifiedIcon.setVisibility(View.VISIBLE);
		} else {
			ImageView verifiedIcon = (ImageView)userContainer.findViewById(R.id.UserVerifiedIcon);
			verifiedIcon.setVisibility(View.GONE);
		}
		// Making the header visible is the signal that onLoaded and reloadTimeline check before
		// filling it again.
		userContainer.setVisibility(View.VISIBLE);
		this.user = user;
		// Both menu buttons were disabled in onCreate and open only from here, once a user exists.
		settingsButton.setEnabled(true);
		listsButton.setEnabled(true);
		updateProtectedAccountState();
	}
	
	/**
	 * 非公開アカウントの表示とフォローボタンの文言を更新する
	 */
	private void updateProtectedAccountState() {
		// Without a user there is nothing to decide yet. The load callbacks and showUser call this
		// again later.
		if (user == null) {
			return;
		}
		// The protected marker shows as soon as the user is known. The follow wording and
		// requestSent wait for friendship, and until then they keep their previous values.
		if (user.protectedAccount) {
			protectedContainer.setVisibility(View.VISIBLE);
			if (friendship == null) {
				return;
			}
			// When the account does not follow the target, the footer is hidden and following
			// becomes a request. requestSent switches the follow-confirmation handling to the
			// "request sent" toast.
			if (!friendship.sourceFollowing) {
				readMoreFooter.setVisibility(View.GONE);
				followingStatusButton.setText(getString(R.string.SEND_REQUEST));
				followButton.setText(getString(R.string.SEND_REQUEST));
				requestSent = true;
			} else {
				followingStatusButton.setText(getString(R.string.FOLLOWING));
				followButton.setText(getString(R.string.FOLLOW));
				requestSent = false;
			}
		} else {
			// For public accounts a follow is never a request, so the follow-confirmation handler
			// takes its normal path.
			requestSent = false;
		}
	}

	/**
	 * Link built from the screen name alone. The open-in-browser action builds its own https form
	 * instead.
	 */
	@Override
	protected final String buildTwitterUrl() {
		return "http://twitter.com/" + screenName;
	}

	@Override
	protected final String getTimelineUrlPath() {
		return TwitterEndpoints.userTimelineUrl();
	}

	/**
	 * Keeps the scroll and read state in user.<cacheKey>.status under the cache directory. The
	 * hashed key keeps any screen name usable as a file name. When there is no cache directory, a
	 * NullStateStore is used.
	 */
	@Override
	protected final StateStore createScrollState() {
		StateStore result;
		File cacheDirectory = TwiccaApplication.getCacheDirectory();
		if (cacheDirectory != null) {
			result = new FileStateStore(new File(cacheDirectory, "user." + cacheKey + ".status"));
		} else {
			result = new NullStateStore();
		}
		return result;
	}

	@Override
	protected final int getTimelineType() {
		// The user timeline's type, handed to the adapter and the status dialog.
		return 4;
	}

	/**
	 * Only this method assigns userContainer. onCreate reads it right after super.onCreate, so the
	 * parent must have called this by the time that returns.
	 */
	@Override
	protected final View createListHeader() {
		LayoutInflater inflater = 
			(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.header_user, null);
		userContainer = (LinearLayout)view.findViewById(R.id.UserContainer);
		return view;
	}

	/**
	 * 子アクティビティの結果処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/*
		 * フォロー確定: ソフトステート更新
		 */
		switch(requestCode) {
		// With an OK result and a request-type follow, only the request toast shows. Otherwise the
		// follow is marked locally, the icon and button are redrawn, and a RelationshipTask
		// refetches the real state.
		case REQUEST_CODE_FOLLOW_CONFIRMATION:
			if (resultCode == RESULT_OK) {
				if (friendship != null) {
					if (requestSent) {
						Toast.makeText(
								this, 
								getString(R.string.REQUEST_SENT), 
								Toast.LENGTH_SHORT).show();
					} else {
						friendship.sourceFollowing = true;
						// The icon becomes friend if the user already follows back, following
						// otherwise.
						if (friendship.sourceFollowedBy) {
							relationshipIcon.setImageResource(
									ThemeAttributes.getThemeResourceId(
											this, R.attr.buttonRelationFriend));
						} else {
							relationshipIcon.setImageResource(
									ThemeAttributes.getThemeResourceId(
											this, R.attr.buttonRelationFollowing));
						}
						followingStatusButton.setButtonDrawable(
								ThemeAttributes.getThemeResourceId(this, R.attr.buttonOk));
						followingStatusButton.setText(
								getString(R.string.FOLLOWING_DIRECTION));
						followingStatusButton.requestLayout();
						friendshipTask = new RelationshipTask(this, OAuthSigner.create());
						friendshipTask.execute(
								getScreenName(), screenName);
					}
				}
				timelineList.clearChoices();
				timelineList.requestLayout();
			} else {
				// A non-OK result for a request-type follow also shows the request toast rather
				// than the failure message.
				if (requestSent) {
					Toast.makeText(
							this, 
							getString(R.string.REQUEST_SENT), 
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							this, 
							getString(R.string.FAILED_TO_FOLLOW), 
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		/*
		 * あんフォロー確定: ソフトステート更新
		 */
		case REQUEST_CODE_UNFOLLOW_CONFIRMATION:
			// The button is reset to follow and the retweet toggle hidden even when friendship is
			// null, and a refetch then settles the real state.
			if (resultCode == RESULT_OK) {
				if (friendship != null) {
					friendship.sourceFollowing = false;
					if (friendship.sourceFollowedBy) {
						relationshipIcon.setImageResource(
								ThemeAttributes.getThemeResourceId(
										this, R.attr.buttonRelationFollowed));
					} else {
						relationshipIcon.setImageResource(
								ThemeAttributes.getThemeResourceId(
										this, R.attr.buttonRelationNot));
					}
				}
				followingStatusButton.setButtonDrawable(
						ThemeAttributes.getThemeResourceId(this, R.attr.buttonFollow));
				followingStatusButton.setText(getString(R.string.FOLLOW));
				followingStatusButton.requestLayout();
				wantRetweetButton.setVisibility(View.GONE);
				timelineList.clearChoices();
				timelineList.requestLayout();
				friendshipTask = new RelationshipTask(this, OAuthSigner.create());
				friendshipTask.execute(
						getScreenName(), screenName);
			} else {
				Toast.makeText(
						this, 
						getString(R.string.FAILED_TO_UNFOLLOW), 
						Toast.LENGTH_SHORT).show();
			}
			break;
		/* 
		 * リツイート表示設定確定: ソフトステート更新
		 */
		case REQUEST_CODE_WANT_RETWEET:
			if (resultCode == RESULT_OK) {
				// The update dialog can return the updated Friendship. When it does, it replaces
				// the stored one before the toggle image is redrawn.
				if (data.hasExtra("jp.r246.twicca.FRIENDSHIP")) {
					friendship = 
						(Friendship)data.getSerializableExtra(
								"jp.r246.twicca.FRIENDSHIP");
				}
				if (friendship != null) {
					if (friendship.wantRetweets) {
						wantRetweetButton.setImageResource(
								ThemeAttributes.getThemeResourceId(
										this, R.attr.buttonRetweetEnabled));
					} else {
						wantRetweetButton.setImageResource(
								ThemeAttributes.getThemeResourceId(
										this, R.attr.buttonRetweetDisabled));
					}
				}
			}
			break;
		/*
		 * ブロック確定: ソフトステート更新
		 */
		case REQUEST_CODE_BLOCK_CONFIRMATION:
			// Blocking only sets the flag and shows the not-related icon. The following flags are
			// kept until the next fetch.
			if (resultCode == RESULT_OK) {
				if (friendship != null) {
					friendship.blocking = true;
				}
				relationshipIcon.setImageResource(
						ThemeAttributes.getThemeResourceId(
								this, R.attr.buttonRelationNot));
			}
			break;
		/*
		 * スパム報告確定: ソフトステート更新後に終了
		 */
		case REQUEST_CODE_SPAM_REPORT_CONFIRMATION:
			// Same local update as a block, after which the screen closes.
			if (resultCode == RESULT_OK) {
				if (friendship != null) {
					friendship.blocking = true;
				}
				relationshipIcon.setImageResource(
						ThemeAttributes.getThemeResourceId(
								this, R.attr.buttonRelationNot));
				finish();
			}
			break;
		/*
		 * ブロック解除確定: ソフトステート更新
		 */
		case REQUEST_CODE_UNBLOCK_CONFIRMATION:
			// Unblocking changes only the flag. The icon stays as it was until the next
			// relationship fetch.
			if (resultCode == RESULT_OK) {
				if (friendship != null) {
					friendship.blocking = false;
				}
			}
			break;
		/*
		 * ショートカット作成
		 */
		case REQUEST_CODE_CREATE_SHORTCUT_CONFIRMATION:
			// ProfileImageDialog returns the path of a resized image. If it cannot be decoded, the
			// shortcut uses the app's user icon resource. Otherwise ShortcutImageUtils turns the
			// bitmap into the launcher icon. Either way the shortcut is labelled with the screen
			// name preceded by "@".
			if (resultCode == RESULT_OK) {
				String resizedImagePath = 
					data.getStringExtra("path");
				
				/* ショートカットインテントを構成 */
				Intent shortcutIntent = new Intent(this, ShortcutUser.class);
				shortcutIntent.putExtra(
						"jp.r246.twicca.USER_SCREEN_NAME", 
						"@" + user.screenName);
				
				/* ブロードキャスト用インテント構成 */
				Intent trans = new Intent();
				
				/* アイコンあるなし */
				Bitmap icon = BitmapFactory.decodeFile(resizedImagePath);
				if (icon == null) {
					Intent.ShortcutIconResource iconResource = 
						Intent.ShortcutIconResource.fromContext(
							this, R.drawable.ic_launcher_user);
					trans.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
					trans.putExtra(
							Intent.EXTRA_SHORTCUT_NAME, 
							"@" + user.screenName);
				} else {
					// The temporary file is deleted after decoding, whichever branch ran.
					Bitmap squarendIcon = ShortcutImageUtils.createIcon(this, icon);
					trans.putExtra(Intent.EXTRA_SHORTCUT_ICON, squarendIcon);
					trans.putExtra(
							Intent.EXTRA_SHORTCUT_NAME, 
							"@" + user.screenName);
				}
				
				/* 一時的なリサイズファイルを削除 */
				new File(resizedImagePath).delete();

				/* ショートカットインテントを設定 */
				trans.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				// The launcher's install-shortcut broadcast carries the ShortcutUser intent that
				// the shortcut will start.
				trans.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				sendBroadcast(trans);
			}
			break;
		/*
		 * カラーラベル変更
		 */
		case REQUEST_CODE_GROUP_CHANGE:
			// The new color is painted right away. Group 0 removes the preference rather than
			// storing 0, which matches the default used when reading it. commit writes
			// synchronously.
			if (resultCode == RESULT_OK) {
				int groupId = 
					data.getIntExtra(
						"jp.r246.twicca.GROUP_ID", 0);
				int color = ColorLabelDialog.getLabelColor(this, groupId);
				userColorView.setBackgroundColor(color);
				String prefsKey = 
					"user_color." + String.valueOf(user.userId);
				if (groupId == 0) {
					prefsEditor.remove(prefsKey);
				} else {
					prefsEditor.putInt(prefsKey, Integer.valueOf(groupId));
				}
				prefsEditor.commit();
				timelineList.clearChoices();
				timelineList.requestLayout();
			}
			break;
		/*
		 * ツイート削除
		 */
		case REQUEST_CODE_DELETE_CONVERASTION_CONFIRMATION:
			// Each deleted tweet is removed from the adapter by tweetId, and the cache is
			// rewritten. The lookup afterwards is for the signed-in account's name, and
			// onUsersLoaded applies its result only when that equals the shown name, which is the
			// case on one's own page. Any exception in this block is swallowed.
			if (resultCode == RESULT_OK) {
				if ("jp.r246.twicca.ACTION_DESTROY".equals(data.getAction())) {
					@SuppressWarnings("unchecked")
					ArrayList<Tweet> deletedStatuses = 
						(ArrayList<Tweet>)data.getSerializableExtra("jp.r246.twicca.STATUSES");
					try {
						int deletedStatusCount = deletedStatuses.size();
						for (int i = 0; i < deletedStatusCount; i++) {
							Tweet deleted = deletedStatuses.get(i);
							timelineAdapter.removeById(deleted.tweetId);
						}
						saveTimelineCache();
						(new UserLookupTask(this, OAuthSigner.create())).execute(getScreenName());
					} catch (Exception e) {
						/* 例外は無視する */
					}
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
		// Runs after every result, including those passed to the parent, so the list redraws
		// whatever changed.
		timelineAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles the four confirmation dialogs built in onCreate, telling them apart by equals. A
	 * positive answer with a user present wraps that user in a one-element list under the STATUSES
	 * extra and starts the matching child dialog. Its result then comes back under the matching
	 * request code.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (unblockDialog.equals(dialog)) {
			/* ブロック解除ダイアログ */
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (user != null) {
					ArrayList<Tweet> destroyStatuses = new ArrayList<Tweet>();
					Intent blocksDestroy = new Intent(this, BlocksDestroyDialog.class);
					destroyStatuses.add(user);
					unblockDialog.dismiss();
					blocksDestroy.putExtra("jp.r246.twicca.STATUSES", destroyStatuses);
					startActivityForResult(blocksDestroy, REQUEST_CODE_UNBLOCK_CONFIRMATION);
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				unblockDialog.dismiss();
				break;					
			}
		} else if (blockDialog.equals(dialog)) {
			/* ブロックダイアログ */
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (user != null) {
					ArrayList<Tweet> destroyStatuses = new ArrayList<Tweet>();
					Intent blocksCreate = new Intent(this, BlocksCreateDialog.class);
					destroyStatuses.add(user);
					blockDialog.dismiss();
					blocksCreate.putExtra("jp.r246.twicca.STATUSES", destroyStatuses);
					startActivityForResult(blocksCreate, REQUEST_CODE_BLOCK_CONFIRMATION);
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				blockDialog.dismiss();
				break;
			}
		} else if (reportSpamDialog.equals(dialog)) {
			/* スパム報告ダイアログ */
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (user != null) {
					ArrayList<Tweet> destroyStatuses = new ArrayList<Tweet>();
					Intent reportSpam = new Intent(this, ReportSpamDialog.class);
					destroyStatuses.add(user);
					reportSpamDialog.dismiss();
					reportSpam.putExtra("jp.r246.twicca.STATUSES", destroyStatuses);
					startActivityForResult(reportSpam, REQUEST_CODE_SPAM_REPORT_CONFIRMATION);
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				blockDialog.dismiss();
				break;
			}
		} else if (unfollowDialog.equals(dialog)) {
			/* あんフォローダイアログ */
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (user != null) {
					Intent followsDestroy = 
						new Intent(this, FriendshipsDestroyDialog.class);
					ArrayList<Tweet> destroyStatuses = new ArrayList<Tweet>();
					destroyStatuses.add(user);
					followsDestroy.putExtra("jp.r246.twicca.STATUSES", destroyStatuses);
					startActivityForResult(followsDestroy, REQUEST_CODE_UNFOLLOW_CONFIRMATION);
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				unfollowDialog.dismiss();
				break;
			}
		}
	}

	/**
	 * The parent's click handling runs first for every view, then the cases below. The default
	 * case dismisses the action menu, so any view this class does not list ends up there.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Listed so a refresh tap, handled by the parent above, does not fall into default.
		case R.id.MenuRefreshButton:
			break;
		case R.id.MenuSettingsButton:
			// Plugin entries are rebuilt on each opening. The plugin query uses a show-user intent
			// built for the shown user and the signed-in account, so they need both.
			if (user != null && currentUser.hasAccount()) {
				List<AccountInfo> plugins;

				pluginContainer.removeAllViews();
				plugins = 
					TwiccaIntent.queryPluginActivities(
						getApplicationContext(), 
						TwiccaIntent.createShowUserIntent(user, currentUser.account));
				
				int pluginCount = plugins.size();
				
				if (pluginCount > 0) {
					RadioButton pluginItemButton;
					LinearLayout.LayoutParams params = 
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT);
					// Each plugin becomes a RadioButton tagged with its AccountInfo. The default
					// case reads that tag back to launch the plugin.
					for (int i = 0; i < pluginCount; i++) {
						AccountInfo info = plugins.get(i);
						pluginItemButton = new RadioButton(this);
						pluginItemButton.setBackgroundResource(R.drawable.bg_radio);
						if (info.banner != null) {
							pluginItemButton.setButtonDrawable(info.banner);
						} else {
							pluginItemButton.setButtonDrawable(R.drawable.button_plugin_user);
						}
						pluginItemButton.setOnClickListener(this);
						pluginItemButton.setOnLongClickListener(this);
						pluginItemButton.setText(info.name);
						pluginItemButton.setLines(1);
						pluginItemButton.setMarqueeRepeatLimit(-1);
						pluginItemButton.setTag(info);
						pluginItemButton.setEllipsize(TextUtils.TruncateAt.END);
						pluginItemButton.setSingleLine();
						pluginContainer.addView(pluginItemButton, params);
					}
					pluginContainer.setVisibility(View.VISIBLE);
				} else {
					pluginContainer.setVisibility(View.GONE);
				}
			} else {
				pluginContainer.setVisibility(View.GONE);
			}
			
			// On one's own page only group and edit-profile are shown among the buttons this
			// method toggles. Shortcut, favorites and open-in-browser are never toggled here, so
			// they keep the layout's visibility.
			if (isSelf) {
				mentionButton.setVisibility(View.GONE);
				followButton.setVisibility(View.GONE);
				unfollowButton.setVisibility(View.GONE);
				groupButton.setVisibility(View.VISIBLE);
				blockButton.setVisibility(View.GONE);
				unblockButton.setVisibility(View.GONE);
				directMessageButton.setVisibility(View.GONE);
				searchRemarksButton.setVisibility(View.GONE);
				reportButton.setVisibility(View.GONE);
				showRetweetButton.setVisibility(View.GONE);
				hideRetweetButton.setVisibility(View.GONE);
				editProfileButton.setVisibility(View.VISIBLE);
				actionMenuDialog.show();
			} else {
				mentionButton.setVisibility(View.VISIBLE);
				followButton.setVisibility(View.VISIBLE);
				unfollowButton.setVisibility(View.VISIBLE);
				groupButton.setVisibility(View.VISIBLE);
				blockButton.setVisibility(View.VISIBLE);
				unblockButton.setVisibility(View.VISIBLE);
				directMessageButton.setVisibility(View.VISIBLE);
				searchRemarksButton.setVisibility(View.VISIBLE);
				reportButton.setVisibility(View.VISIBLE);
				editProfileButton.setVisibility(View.GONE);
				// While the relationship is unknown, every action that depends on it is hidden.
				if (friendship == null) {
					followButton.setVisibility(View.GONE);
					unfollowButton.setVisibility(View.GONE);
					directMessageButton.setVisibility(View.GONE);
					blockButton.setVisibility(View.GONE);
					unblockButton.setVisibility(View.GONE);
				} else {
					// Example: following, canDm true, wantRetweets false, not blocking. This shows
					// unfollow, direct message, show-retweets and block.
					if (friendship.sourceFollowing) {
						followButton.setVisibility(View.GONE);
						unfollowButton.setVisibility(View.VISIBLE);
					} else {
						followButton.setVisibility(View.VISIBLE);
						unfollowButton.setVisibility(View.GONE);
					}
					if (friendship.canDm) {
						directMessageButton.setVisibility(View.VISIBLE);
					} else {
						directMessageButton.setVisibility(View.GONE);
					}
					if (friendship.wantRetweets) {
						showRetweetButton.setVisibility(View.GONE);
						hideRetweetButton.setVisibility(View.VISIBLE);
					} else {
						showRetweetButton.setVisibility(View.VISIBLE);
						hideRetweetButton.setVisibility(View.GONE);
					}
					// Blocking overrides the choices above. Only unblock and the report and
					// retweet buttons stay visible among the relationship actions.
					if (friendship.blocking) {
						mentionButton.setVisibility(View.GONE);
						searchRemarksButton.setVisibility(View.GONE);
						followButton.setVisibility(View.GONE);
						unfollowButton.setVisibility(View.GONE);
						groupButton.setVisibility(View.GONE);
						blockButton.setVisibility(View.GONE);
						unblockButton.setVisibility(View.VISIBLE);
						directMessageButton.setVisibility(View.GONE);
					} else {
						blockButton.setVisibility(View.VISIBLE);
						unblockButton.setVisibility(View.GONE);
					}
				}
				actionMenuDialog.show();
			}
			break;
		case R.id.DialogMention:
			Intent reply = new Intent(this, Send.class);
			reply.putExtra("jp.r246.twicca.TITLE", 
					getString(R.string.REPLY_TO_SCREEN_NAME).replace(
							"%%screen_name%%", 
							screenName));
			reply.setAction("jp.r246.twicca.ACTION_REPLY");
			// The dot_reply_single preference puts a dot before the mention. Example: for alice
			// the prefix is ".@alice " instead of "@alice ".
			if (prefs.getBoolean("status_update.dot_reply_single", false)) {
				reply.putExtra("jp.r246.twicca.PREFIX", 
						".@" + screenName + " ");
			} else {
				reply.putExtra("jp.r246.twicca.PREFIX", 
						"@" + screenName + " ");
			}
			actionMenuDialog.dismiss();
			startActivity(reply);
			break;
		case R.id.DialogFollow:
			Intent followsCreate = new Intent(this, FriendshipsCreateDialog.class);
			ArrayList<Tweet> followStatuses = new ArrayList<Tweet>();
			followStatuses.add(user);
			followsCreate.putExtra("jp.r246.twicca.STATUSES", followStatuses);
			startActivityForResult(followsCreate, REQUEST_CODE_FOLLOW_CONFIRMATION);
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogDirectMessage:
			Intent directMessage = new Intent(this, Send.class);
			directMessage.setAction("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE");
			directMessage.putExtra("jp.r246.twicca.TITLE", getString(
					R.string.SEND_DIRECT_MESSAGE_TO_SCREEN_NAME).replace(
							"%%screen_name%%", screenName));
			if (friendship != null) {
				directMessage.putExtra("jp.r246.twicca.FRIENDSHIP", friendship);
			}
			directMessage.putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
			startActivity(directMessage);
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogUnfollow:
			actionMenuDialog.dismiss();
			unfollowDialog.show();
			break;
		case R.id.DialogGroup:
			Intent colorLabel = new Intent(this, ColorLabelDialog.class);
			ArrayList<Tweet> multiUser = new ArrayList<Tweet>();
			multiUser.add(user);
			colorLabel.putExtra("jp.r246.twicca.STATUSES", multiUser);
			startActivityForResult(colorLabel, REQUEST_CODE_GROUP_CHANGE);
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogSearchRemarks:
			Intent searchScreen = new Intent(this, SearchTimeline.class);
			// The query is to: plus the name, for example to:alice. onCreate already stripped "@",
			// so the replace only matters for other values.
			searchScreen.putExtra(Intent.EXTRA_TEXT, 
					"to:" + screenName.replace("@", ""));
			startActivity(searchScreen);
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogBlock:
			blockDialog.show();
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogUnblock:
			unblockDialog.show();
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogReportForSpam:
			reportSpamDialog.show();
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogManageListsButton:
			if (user != null) {
				Intent listsCreate = new Intent(this, PostListMembersDialog.class);
				listsCreate.putExtra(
						"jp.r246.twicca.USER_ID", 
						String.valueOf(user.userId));
				startActivity(listsCreate);
				listsMenuDialog.dismiss();
			}
			break;
		case R.id.DialogListSubscriptionsButton:
			Intent listsFollows = new Intent(this, ListSubscriptions.class);
			listsFollows.putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
			// Lists already held in memory are passed only on one's own page and only once the
			// cache has loaded.
			if (screenName.equals(getScreenName()) && listsCache.loaded) {
				listsFollows.putExtra("jp.r246.twicca.LISTS", listsCache.items);
			}
			startActivity(listsFollows);
			listsMenuDialog.dismiss();
			break;
		case R.id.DialogListedButton:
			Intent listed = new Intent(this, ListMemberships.class);
			listed.putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
			startActivity(listed);		
			listsMenuDialog.dismiss();
			break;
		// Three states. Unknown relationship starts a fetch, guarded by friendshipTask so repeated
		// taps start only one. Following opens the unfollow confirmation. Otherwise the follow
		// dialog opens directly without a confirmation.
		case R.id.FollowingStatusButton:
			if (friendship == null) {
				if (friendshipTask == null) {
					followingStatusButton.setText(getString(R.string.LOADING_));
					followingStatusButton.setButtonDrawable(
							R.drawable.bg_button_normal);
					followingStatusButton.startAnimation(blinkAnimation);
					friendshipTask = new RelationshipTask(this, OAuthSigner.create());
					friendshipTask.execute(getScreenName(), screenName);
				}
			} else if (friendship.sourceFollowing) {
				unfollowDialog.show();
			} else {
				Intent followsCreateOnStatus = new Intent(this, FriendshipsCreateDialog.class);
				ArrayList<Tweet> followStatusesOn = new ArrayList<Tweet>();
				followStatusesOn.add(user);
				followsCreateOnStatus.putExtra("jp.r246.twicca.STATUSES", followStatusesOn);
				startActivityForResult(followsCreateOnStatus, REQUEST_CODE_FOLLOW_CONFIRMATION);
			}
			break;
		case R.id.UserFollowing:
			Intent userFollows = new Intent(this, Following.class);
			userFollows.putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
			startActivity(userFollows);
			break;
		case R.id.UserFollowers:
			Intent userFollowers = new Intent(this, Followers.class);
			userFollowers.putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
			startActivity(userFollowers);
			break;
		case R.id.UserBio:
		case R.id.UserBioText:
			if (user != null && user.description != null) {
				boolean hasLink = false;
				Matcher bmUrl = TextPatterns.URL_PATTERN.matcher(user.description);
				Matcher bmMarket = TextPatterns.MARKET_LINK_PATTERN.matcher(user.description);
				Matcher bmMention = TextPatterns.MENTION_PATTERN.matcher(user.description);
				Matcher bmHashtag = TextPatterns.HASHTAG_PATTERN.matcher(user.description);
				// The || chain stops at the first pattern that finds a match. Without a URL,
				// market link, mention or hashtag, the tap does nothing.
				hasLink = bmUrl.find() || bmMarket.find() || bmMention.find() || bmHashtag.find();

				if (hasLink) {
					String description = user.description;
					// Each property key in the description is replaced by its triple's first
					// value. The text then goes in a synthetic Tweet's screenNameLabel and is
					// shown by StatusDialog with timeline type 99.
					for (String key : (Set<String>) user.properties.keySet()) {
						description = description.replace(
								key, ((StringTriple) user.properties.get(key)).first);
					}
					Tweet tweet = new Tweet();
					tweet.screenNameLabel = description;
					
					ArrayList<Tweet> statuses = new ArrayList<Tweet>();
					statuses.add(tweet);
					
					Intent showStatus = new Intent(this, StatusDialog.class);
					showStatus.putExtra("jp.r246.twicca.TIMELINE_TYPE", 99);
					showStatus.putExtra("jp.r246.twicca.STATUSES", statuses);
					startActivity(showStatus);
				}
			}
			break;
		case R.id.UserWebText:
		case R.id.UserWeb:
			Intent userWebView = new Intent(Intent.ACTION_VIEW, Uri.parse(user.profileUrl));
			userWebView.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(userWebView);
			break;
		case R.id.UserLocationText:
		case R.id.UserLocation:
			// Requires locationQuery to contain a comma, because the second part is read. A "0" is
			// appended to each part. Example: "35.6,139.7" becomes "35.60,139.70", and the URI is
			// geo:0,0?q=35.60%2C139.70+%2835.60%2C139.70%29.
			String[] locations = locationQuery.split(",");
			StringBuilder localeBuilder = new StringBuilder(locations[0]);
			localeBuilder.append("0");
			localeBuilder.append(",");
			localeBuilder.append(locations[1]);
			localeBuilder.append("0");
			String locale = localeBuilder.toString();
			StringBuilder suri = new StringBuilder();
			suri.append("geo:0,0");
			suri.append("?q=");
			suri.append(URLEncoder.encode(locale + " (" + locale + ")"));
			startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(suri.toString())));
			break;
		case R.id.DialogFavorites:
			Intent favoriteIntent = new Intent(this, Favorites.class);
			favoriteIntent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
			startActivity(favoriteIntent);
			actionMenuDialog.dismiss();
			break;
		case R.id.MenuListsButton:
			// The lists menu is built on the first tap and reused afterwards. Its labels use the
			// screen name fixed in onCreate.
			if (listsMenuDialog == null) {
				RadioButton subscriptionsButton;
				RadioButton listedButton;
				LayoutInflater inflater = 
					(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				AlertDialog.Builder listsDialogBuilder = new AlertDialog.Builder(this);
				LinearLayout listsLayout = 
					(LinearLayout)inflater.inflate(
							R.layout.dialog_user_list_menu, null);
				subscriptionsButton = 
					(RadioButton)listsLayout.findViewById(R.id.DialogListSubscriptionsButton);
				subscriptionsButton.setOnClickListener(this);
				subscriptionsButton.setText(
						getString(R.string.LISTS_SCREEN_NAME_FOLLOWS).replace(
								"%%screen_name%%", screenName));
				listedButton = 
					(RadioButton)listsLayout.findViewById(R.id.DialogListedButton);
				listedButton.setOnClickListener(this);
				listedButton.setText(
						getString(R.string.LISTS_FOLLOWING_SCREEN_NAME).replace(
								"%%screen_name%%", screenName));
				RadioButton manageListsButton = 
					(RadioButton)listsLayout.findViewById(R.id.DialogManageListsButton);
				manageListsButton.setOnClickListener(this);
				listsDialogBuilder.setView(listsLayout);
				listsMenuDialog = listsDialogBuilder.create();
			}
			listsMenuDialog.show();
			break;
		case R.id.DialogEditProfile:
			Intent profileIntent = new Intent(this, SettingsProfile.class);
			profileIntent.putExtra(Intent.EXTRA_TEXT, screenName);
			startActivity(profileIntent);
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogShortcut:
			Intent profileImageX120Intent = 
				new Intent(this, ProfileImageDialog.class);
			profileImageX120Intent.putExtra(
					"jp.r246.twicca.USER_SCREEN_NAME", 
					user.screenName);
			startActivityForResult(
					profileImageX120Intent, 
					REQUEST_CODE_CREATE_SHORTCUT_CONFIRMATION);
			actionMenuDialog.dismiss();
			break;
		case R.id.UserIcon:
			// Default profile images such as .../images/default_profile_3_normal.png open in their
			// _bigger size. Other icons have every _normal, _mini and _bigger removed from the
			// URL, for example .../abc_normal.jpg becomes .../abc.jpg.
			if (user.thumbnailUrl.matches("^.+/images/default_profile_[0-6]_(mini|normal|bigger)\\.png$")) {
				Uri defaultProfile = Uri.parse(user.thumbnailUrl.replace("_normal", "_bigger").replace("_mini", "_bigger"));
				Intent profileImage = new Intent(this, DefaultImageViewer.class);
				profileImage.setAction("android.intent.action.VIEW");
				profileImage.setData(defaultProfile);
				startActivity(profileImage);
			} else {
				Uri profileUri = 
					Uri.parse(
						user.thumbnailUrl.replace("_normal", "")
							  .replace("_mini", "")
							  .replace("_bigger", ""));
				Intent profileImage = new Intent(
						this, 
						DefaultImageViewer.class);
				profileImage.setAction("android.intent.action.VIEW");
				profileImage.setData(profileUri);
				startActivity(profileImage);
			}
			break;
		case R.id.WantRetweetButton:
			if (friendship != null) {
				Intent friendshipsCreate = new Intent(this, FriendshipsUpdateDialog.class);
				friendshipsCreate.putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
				// The dialog gets the opposite of the current wantRetweets, so each tap toggles
				// the setting.
				if (friendship.wantRetweets) {
					friendshipsCreate.putExtra("want_retweet", false);
				} else {
					friendshipsCreate.putExtra("want_retweet", true);
				}
				startActivityForResult(friendshipsCreate, REQUEST_CODE_WANT_RETWEET);
				actionMenuDialog.dismiss();
			}
			break;
		case R.id.DialogShowRetweet:
			Intent friendshipsCreate = new Intent(this, FriendshipsUpdateDialog.class);
			friendshipsCreate.putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
			friendshipsCreate.putExtra("want_retweet", true);
			startActivityForResult(friendshipsCreate, REQUEST_CODE_WANT_RETWEET);
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogHideRetweet:
			Intent friendshipsDestroy = new Intent(this, FriendshipsUpdateDialog.class);
			friendshipsDestroy.putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
			friendshipsDestroy.putExtra("want_retweet", false);
			startActivityForResult(friendshipsDestroy, REQUEST_CODE_WANT_RETWEET);
			actionMenuDialog.dismiss();
			break;
		case R.id.DialogOpenBrowser:
			StringBuffer url = new StringBuffer();
			Intent launchTwitterInBrowser;
			url.append("https://twitter.com/")
			   .append(screenName);
			launchTwitterInBrowser = 
				new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
			launchTwitterInBrowser.addCategory(Intent.CATEGORY_DEFAULT);
			startExternalActivity(launchTwitterInBrowser);
			// The screen closes after handing the profile to an external viewer.
			finish();
			actionMenuDialog.dismiss();
			break;
		default:
			// Only views tagged with exactly AccountInfo launch a plugin. info.location is used as
			// the package name and info.url as the class name of the target component. A missing
			// activity gives a toast instead of a crash.
			Object tag = v.getTag();
			if (tag != null && tag.getClass() == AccountInfo.class
					&& user != null && currentUser.hasAccount()) {
				AccountInfo info = (AccountInfo)tag;
				Intent i = 
					TwiccaIntent.createShowUserIntent(user, currentUser.account);
				i.setComponent(new ComponentName(info.location, info.url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(
						this, 
						R.string.TWICCA_PLUGIN_NOT_FOUND, 
						Toast.LENGTH_SHORT).show();
				}
			}
			actionMenuDialog.dismiss();
			break;
		}
	}

	/**
	 * Sets up all views and dialogs that the click and result handlers rely on, then starts the
	 * first relationship fetch for other users' pages.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater;
		AlertDialog.Builder dialogBuilder;
		ScrollView w;
		AlertDialog.Builder confirmDialogBuilder;
		
		Intent startIntent = getIntent();
		// Without the extra there is no user to show, so the screen closes. The parent
		// onCreate still runs because the platform requires it.
		if (!startIntent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
			finish();
			super.onCreate(savedInstanceState);
			return;
		}
		// Every "@" is removed, so "@alice" becomes "alice". screenName and cacheKey are set
		// before super.onCreate so they are ready for the hooks that read them, such as
		// getCacheFile and createScrollState.
		screenName = startIntent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME").replace("@", "");
		// The SHA-1 hex of the name gives a fixed-form key for the cache and state file names.
		cacheKey = Sha1Util.sha1Hex(screenName);
		super.onCreate(savedInstanceState);
		
		screenNameText = (TextView)userContainer.findViewById(R.id.UserScreenName);
		protectedContainer = (LinearLayout)userContainer.findViewById(R.id.ProtectedContainer);
		screenNameText.setText(screenName);
		
		// Compared case-sensitively with the signed-in account's name, and only once. It decides
		// which menu entries and relationship widgets exist.
		isSelf = screenName.equals(getScreenName());

        // Seeds the adapter's read marker from the saved state, which is ready once super.onCreate
        // has returned.
        timelineAdapter.setMaxReadId(timelineState.getReadId());
        
        relationshipIcon = (ImageView)findViewById(R.id.Relationship);
        
        /* ボタン群の活性化 */
		findViewById(R.id.MenuStatusUpdateButton).setOnClickListener(this);
		listsButton = (ImageButton)findViewById(R.id.MenuListsButton);
		listsButton.setOnClickListener(this);
		// Disabled until showUser enables it, so the menus cannot open without a user.
		listsButton.setEnabled(false);
        settingsButton = (ImageButton)findViewById(R.id.MenuSettingsButton);
        settingsButton.setOnClickListener(this);
        settingsButton.setEnabled(false);

        /* ボタン演出用 */
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_blink);
        
        /* 設定メニュー 構築 */
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        dialogBuilder = new AlertDialog.Builder(this);
        w = (ScrollView)inflater.inflate(R.layout.dialog_user_settings, null);
        mentionButton = (RadioButton)w.findViewById(R.id.DialogMention);
        mentionButton.setOnClickListener(this);
        mentionButton.setText(
        		getString(R.string.SEND_TWEET_TO_SCREEN_NAME).replace(
        				"%%screen_name%%", 
        				screenName));
        directMessageButton = (RadioButton)w.findViewById(R.id.DialogDirectMessage);
        directMessageButton.setOnClickListener(this);
        followButton = (RadioButton)w.findViewById(R.id.DialogFollow);
        followButton.setOnClickListener(this);
        unfollowButton = (RadioButton)w.findViewById(R.id.DialogUnfollow);
        unfollowButton.setOnClickListener(this);
        blockButton = (RadioButton)w.findViewById(R.id.DialogBlock);
        blockButton.setOnClickListener(this);
        unblockButton = (RadioButton)w.findViewById(R.id.DialogUnblock);
        unblockButton.setOnClickListener(this);
        reportButton = (RadioButton)w.findViewById(R.id.DialogReportForSpam);
        reportButton.setOnClickListener(this);
        groupButton = (RadioButton)w.findViewById(R.id.DialogGroup);
        groupButton.setOnClickListener(this);
        searchRemarksButton = (RadioButton)w.findViewById(R.id.DialogSearchRemarks);
        searchRemarksButton.setOnClickListener(this);
        shortcutButton = (RadioButton)w.findViewById(R.id.DialogShortcut);
        shortcutButton.setOnClickListener(this);
        editProfileButton = (RadioButton)w.findViewById(R.id.DialogEditProfile);
        editProfileButton.setOnClickListener(this);
        favoritesButton = (RadioButton)w.findViewById(R.id.DialogFavorites);
        favoritesButton.setOnClickListener(this);
		showRetweetButton = (RadioButton)w.findViewById(R.id.DialogShowRetweet);
		showRetweetButton.setOnClickListener(this);
		hideRetweetButton = (RadioButton)w.findViewById(R.id.DialogHideRetweet);
		hideRetweetButton.setOnClickListener(this);
        openBrowserButton = (RadioButton)w.findViewById(R.id.DialogOpenBrowser);
        openBrowserButton.setOnClickListener(this);
		pluginContainer = (LinearLayout)w.findViewById(R.id.PluginContainer);
		
        dialogBuilder.setView(w);
        actionMenuDialog = dialogBuilder.create();
        
        followingStatusButton = (RadioButton)userContainer.findViewById(R.id.FollowingStatusButton);
        wantRetweetButton = (ImageButton)userContainer.findViewById(R.id.WantRetweetButton);
        wantRetweetButton.setOnClickListener(this);
        
        // Relationship widgets have no meaning on one's own page and are hidden. On other pages
        // the status button blinks while loading.
        if (isSelf) {
        	followingStatusButton.setVisibility(View.GONE);
        	relationshipIcon.setVisibility(View.GONE);
        	wantRetweetButton.setVisibility(View.GONE);
        } else {
        	followingStatusButton.startAnimation(blinkAnimation);
        }
		
		/* ブロック解除確認 */
		confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setTitle(R.string.UNBLOCK_CONFIRMATION);
		confirmDialogBuilder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_UNBLOCK_THIS_USER_);
		confirmDialogBuilder.setPositiveButton(R.string.CONTINUE, this);
		confirmDialogBuilder.setNegativeButton(R.string.CANCEL, this);
		confirmDialogBuilder.setCancelable(true);
		unblockDialog = confirmDialogBuilder.create();
		
		/* ブロック確認 */
		confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setTitle(R.string.BLOCK_CONFIRMATION);
		confirmDialogBuilder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_BLOCK_THIS_USER_);
		confirmDialogBuilder.setPositiveButton(R.string.CONTINUE, this);
		confirmDialogBuilder.setNegativeButton(R.string.CANCEL, this);
		confirmDialogBuilder.setCancelable(true);
		blockDialog = confirmDialogBuilder.create();
		
		/* スパム確認 */
		confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setTitle(R.string.REPORT_CONFIRMATION);
		confirmDialogBuilder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_REPORT_THIS_USER_FOR_SPAM_);
		confirmDialogBuilder.setPositiveButton(R.string.CONTINUE, this);
		confirmDialogBuilder.setNegativeButton(R.string.CANCEL, this);
		confirmDialogBuilder.setCancelable(true);
		reportSpamDialog = confirmDialogBuilder.create();
		
		/* あんフォロー確認 */
		confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setTitle(R.string.UNFOLLOW_CONFIRMATION);
		confirmDialogBuilder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_UNFOLLOW_THIS_USER_);
		confirmDialogBuilder.setPositiveButton(R.string.CONTINUE, this);
		confirmDialogBuilder.setNegativeButton(R.string.CANCEL, this);
		confirmDialogBuilder.setCancelable(true);
		unfollowDialog = confirmDialogBuilder.create();
		
		// Every confirmation dialog above shares this activity as its button listener. friendship
		// is still null on a fresh instance, so other users' pages always fetch here.
		if (!isSelf) {
			/* フォローステータスを取得 */
			if (friendship == null) {
				followingStatusButton.startAnimation(blinkAnimation);
				friendshipTask = new RelationshipTask(this, OAuthSigner.create());
				friendshipTask.execute(getScreenName(), screenName);
			}
		}
	}
	
	/**
	 * A long-press on refresh reloads the profile. The header is hidden and user cleared so the
	 * load callbacks treat the user as missing. Any pending lookup is cancelled before a new one
	 * starts. friendship is kept.
	 */
	@Override
	public boolean onLongClick(View v) {
		/* ユーザー情報を再読み込み */
		if (v.getId() == R.id.MenuRefreshButton) {
			userContainer.setVisibility(View.GONE);
			protectedContainer.setVisibility(View.GONE);
			if (userLoadTask != null) {
				userLoadTask.cancel(true);
				userLoadTask = null;
			}
			user = null;
			userLoadTask = new UserLookupTask(this, OAuthSigner.create());
			userLoadTask.execute(screenName);
		}
		return super.onLongClick(v);
	}

	/**
	 * The relationship belongs to the signed-in account, so switching accounts discards it. The
	 * status button returns to its loading look and a fresh fetch starts, after any running one is
	 * cancelled.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		if ("account.user.id".equals(key) && !isSelf) {
			friendship = null;
			followingStatusButton.setVisibility(View.VISIBLE);
			followingStatusButton.setText(getString(R.string.LOADING_));
			followingStatusButton.setButtonDrawable(null);
			blinkAnimation.reset();
			followingStatusButton.startAnimation(blinkAnimation);
			relationshipIcon.setVisibility(View.GONE);
			if (friendshipTask != null) {
				friendshipTask.cancel(true);
				friendshipTask = null;
			}
			friendshipTask = new RelationshipTask(this, OAuthSigner.create());
			friendshipTask.execute(getScreenName(), screenName);
		}
	}

	/**
	 * Asks for tweets newer than the top item. The top item's id minus 1 becomes since_id, so a
	 * top id of 1000 gives since_id 999. An empty list sends no since_id and fetches the latest
	 * page.
	 */
	@Override
	protected final OAuthSigner buildSinceParams() {
		long topstatusId = 0;
		OAuthSigner params;
		
		int timelineSize = timelineAdapter.getCount();
		params = OAuthSigner.create();
		params.addParameter("count", String.valueOf(pageSize));
		params.addParameter("screen_name", screenName);
		params.addParameter("include_rts", "1");
		params.addParameter("include_entities", "t");
		//最新のツイートIDを since_id に指定
		if(timelineSize != 0){
			topstatusId = timelineAdapter.getItemId(0) - 1;
			params.addParameter("since_id", String.valueOf(topstatusId));
		}

		return params;
	}

	/**
	 * Asks for older tweets below the last item. Its id minus 1 becomes max_id, so 50 items with a
	 * last id of 500 give max_id 499. An empty list sends no max_id.
	 */
	@Override
	protected final OAuthSigner buildMaxIdParams() {
		long topstatusId = 0;
		OAuthSigner params;
		int timelineSize = timelineAdapter.getCount();
		params = OAuthSigner.create();
		params.addParameter("count", String.valueOf(pageSize));
		params.addParameter("screen_name", screenName);
		params.addParameter("include_rts", "1");
		params.addParameter("include_entities", "t");

		//最古のツイートIDを max_id に指定
		if(timelineSize != 0){
			topstatusId = timelineAdapter.getItemId(timelineSize - 1) - 1;
			params.addParameter("max_id", String.valueOf(String.valueOf(topstatusId)));
		}

		return params;	
	}

	/**
	 * On one's own page the header comes from the signed-in account's data, when an account
	 * exists. Elsewhere it comes from the first adapter item, but only when the header is hidden
	 * and the list is not empty.
	 */
	@Override
	public final void reloadTimeline() {
		super.reloadTimeline();
		if (screenName.equals(getScreenName())) {
			if (currentUser.hasAccount()) {
				showUser(currentUser.account);
			}
		} else {
			if (userContainer.getVisibility() == View.GONE && timelineAdapter.getCount() > 0) {
				showUser((Tweet) timelineAdapter.getItem(0));
			}
		}
	}
	
	/**
	 * Tweets are cached in user_<cacheKey>.cache; the underscore keeps this name apart from the
	 * user.<key>.status state file. Returns null when there is no cache directory.
	 */
	@Override
	protected final File getCacheFile() {
		File cacheDirectory = TwiccaApplication.getCacheDirectory();
		if (cacheDirectory == null) {
			return null;
		}
		return new File(cacheDirectory, "user_" + cacheKey + ".cache");
	}
}
