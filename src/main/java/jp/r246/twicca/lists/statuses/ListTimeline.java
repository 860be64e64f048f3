/*
 * Displays one Twitter list's timeline under a header describing the list, with dialogs to follow,
 * unfollow, edit, delete, view members or subscribers, and make a home-screen shortcut. onCreate
 * gets the list from an intent extra or the shared lists holder, or starts a FetchListTask; a
 * fetched list arrives in onListModified, which fills the header and chooses between owner
 * controls and a subscription check. The subscribe, unsubscribe and delete tasks report back
 * through their callbacks, which flip the follow buttons, update the shared lists holder and set
 * the activity result. All three paging builders send slug and owner_screen_name, and cacheKey, a
 * SHA-1 of the list id, names the cache and scroll-state files.
 */
package jp.r246.twicca.lists.statuses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.listcache.SharedListsHolder;
import jp.r246.twicca.lists.DeleteListTask;
import jp.r246.twicca.lists.FetchListTask;
import jp.r246.twicca.lists.ListDeletedCallback;
import jp.r246.twicca.lists.ListModifiedCallback;
import jp.r246.twicca.lists.UpdateLists;
import jp.r246.twicca.lists.adapter.ListItemStore;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.lists.members.ListMembers;
import jp.r246.twicca.lists.subscribers.ListSubscribers;
import jp.r246.twicca.lists.subscribers.SubscribeListener;
import jp.r246.twicca.lists.subscribers.SubscribeTask;
import jp.r246.twicca.lists.subscribers.SubscriptionCheckListener;
import jp.r246.twicca.lists.subscribers.SubscriptionCheckTask;
import jp.r246.twicca.lists.subscribers.UnsubscribeListener;
import jp.r246.twicca.lists.subscribers.UnsubscribeTask;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.ShortcutImageUtils;
import jp.r246.twicca.net.Sha1Util;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.shortcuts.ProfileImageDialog;
import jp.r246.twicca.shortcuts.ShortcutList;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.image.BitmapCache;
import jp.r246.twicca.timelines.state.FileStateStore;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;

/**
 * リストタイムラインを表示するためのアクティビティ
 */
public class ListTimeline extends TimelineActivity
    implements DialogInterface.OnClickListener, ListModifiedCallback,
        ListDeletedCallback, SubscriptionCheckListener,
        SubscribeListener, UnsubscribeListener
{
    /**
     * リスト情報編集のリクエストコード
     */
    protected static int REQUEST_EDIT_LIST = 1;

    /**
     * ショートカット作成リクエストコード
     */
    protected static int REQUEST_SHORTCUT = 2;

    /**
     * リスト オーナーのユーザースクリーン名
     */
    private String ownerScreenName;

    /**
     * リストのスラグ
     */
    private String listSlug;

    /**
     * リストオブジェクト
     */
    private TwitterList list;

    /**
     * SHA-1 hex of the list id, used in the cache and scroll-state file names; set when the list
     * comes from the intent, the holder or a fetch.
     */
    private String cacheKey;

    /**
     * リストヘッダーViewオブジェクト
     */
    private LinearLayout headerView;

    /**
     * リスト設定用ダイアログ
     */
    private AlertDialog settingsDialog;

    /**
     * リストメニュー用ダイアログ
     */
    private AlertDialog menuDialog;

    /**
     * プログレスダイアログ
     */
    private ProgressDialog progressDialog;

    /**
     * 削除確認ダイアログ
     */
    private AlertDialog deleteDialog;

    /**
     * onCreate hides follow, unfollow, update and delete; ownership and the subscription check
     * later decide which of them become visible.
     */
    private RadioButton followButton;
    private RadioButton unfollowButton;
    private RadioButton updateButton;
    private RadioButton deleteButton;
    private RadioButton membersButton;
    private RadioButton subscribersButton;
    private RadioButton shortcutButton;

    /**
     * フォロー中リストかどうか
     */
    private Boolean following;
    /**
     * Set by comparing the account's screen name with the list owner's; for a list that isn't the
     * user's own, a following value that is still null makes the menu buttons run the subscription
     * check again.
     */
    private boolean isOwnList;

    @Override
    protected final int getLayoutId()
    {
        return R.layout.timeline_list_statuses;
    }

    /**
     * タイムライン読み込みタスクを生成します。
     *
     * @param params          パラメータ セット
     * @return {@link TimelineLoadTask} インスタンス
     */
    @Override
    protected final TimelineLoadTask newLoadTask(
        OAuthSigner params, int direction, int insertionPoint)
    {
        return new TimelineLoadTask(ListTimeline.this, params, direction, insertionPoint);
    }

    /**
     * 首尾よくリストが削除できたら自分で何処ぞへなり去る。
     *
     * @param status    ステータスコード
     * @param list      リストオブジェクト
     */
    @Override
    public final void onListDeleted(int status, TwitterList list)
    {
        // A not-found status is handled like success, so a list already gone from the server is
        // still removed locally and the screen closes.
        if (status == HttpURLConnection.HTTP_OK
                || status == HttpURLConnection.HTTP_CREATED
                || status == HttpURLConnection.HTTP_NOT_FOUND) {
            // Removed from the shared holder before finishing, so the holder no longer contains
            // the deleted list.
            ListItemStore listsHolder = SharedListsHolder.getInstance();
            listsHolder.removeById(list.id);
            Intent intent = new Intent(
                "jp.r246.twicca.ACTION_DELETE_LIST");
            // The caller receives ACTION_DELETE_LIST carrying the deleted list as the result.
            intent.putExtra("jp.r246.twicca.LIST", list);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(ListTimeline.this, getString(R.string.FAILED_TO_DELETE_LIST), Toast.LENGTH_SHORT).show();
            // On failure the screen stays open, so the spinner shown by the delete confirmation is
            // dismissed here.
            progressDialog.dismiss();
        }
    }

    /**
     * ページング用のパラメータを取得
     *
     * @param postion   スクロール位置
     * @return パラメータ セット
     */
    @Override
    protected final OAuthSigner buildPagingParams(int postion)
    {
        int items = timelineAdapter.getCount();
        OAuthSigner params = OAuthSigner.create();

        // API 1.1 names the page size "count" while API 1 uses "per_page". Only
        // this builder switches between them.
        if (TwitterEndpoints.usesApi11()) {
            params.addParameter("count", String.valueOf(pageSize));
        } else {
            params.addParameter("per_page", String.valueOf(pageSize));
        }
        params.addParameter("include_rts", "t");
        params.addParameter("slug", listSlug);
        params.addParameter("owner_screen_name", ownerScreenName);
        params.addParameter("include_entities", "t");

        // The neighbouring items bound the request. For example, at postion 5 with item 4 at id
        // 1000 and item 6 at id 800, max_id is 999, so item 4 is not fetched again. At postion 0
        // no max_id is sent.
        if (postion - 1 >= 0) {
            params.addParameter(
                "max_id",
                String.valueOf(timelineAdapter.getItemId(postion - 1) - 1)
            );
        }

        // since_id is likewise one below the following item's id, 799 in that example, so under
        // the API's exclusive since_id item 6 at id 800 falls inside the returned range. For the
        // last postion no since_id is sent.
        if (postion + 1 < items) {
            params.addParameter(
                "since_id",
                String.valueOf(timelineAdapter.getItemId(postion + 1) - 1)
            );
        }
        return params;
    }

    /**
     * リスト情報の取得結果を受け取る。
     *
     * @param status HTTPステータスコード
     * @param theList リストオブジェクト
     */
    @Override
    public final void onListModified(int status, TwitterList theList)
    {
        // Both created and OK count as success.
        if (status == HttpURLConnection.HTTP_CREATED
                || status == HttpURLConnection.HTTP_OK) {
            list = theList;
            // Recomputed from the received list, because on the fetch paths of onCreate cacheKey
            // was never set.
            cacheKey = Sha1Util.sha1Hex(String.valueOf(list.id));
            bindListHeader(list);

            // If the account's screen name matches the owner, update and delete are shown. For any
            // other owner they are hidden and a SubscriptionCheckTask is started with this
            // activity passed to it.
            if (getScreenName().equals(list.screenName)) {
                isOwnList = true;
                updateButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                isOwnList = false;
                updateButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                // The account user id comes from preferences, with -1 when none is stored, and is
                // passed to the task as a string.
                long userId = prefs.getLong("account.user.id", -1);
                SubscriptionCheckTask task = new SubscriptionCheckTask(
                    ListTimeline.this, OAuthSigner.create(), list.screenName, list.slug);
                task.execute(String.valueOf(userId));
            }
        } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            Toast.makeText(ListTimeline.this, getString(R.string.LIST_NOT_FOUND), Toast.LENGTH_SHORT).show();

            // Any running refresh is stopped before the screen finishes.
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            finish();

        } else {
            // Other statuses show the error and close the screen in the same way.
            showError(status);
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            finish();
        }
    }

    @Override
    public final void onSubscriptionChecked(int status)
    {
        // Success means subscribed and not-found means not subscribed. Any other status leaves
        // following as it was, so a null value lets the next press of the list or settings button
        // retry the check.
        if (status == HttpURLConnection.HTTP_OK
                || status == HttpURLConnection.HTTP_CREATED) {
            following = true;
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.VISIBLE);
        } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            following = false;
            followButton.setVisibility(View.VISIBLE);
            unfollowButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onSubscribed(int status, TwitterList subscribedList)
    {
        if (status == HttpURLConnection.HTTP_OK
                || status == HttpURLConnection.HTTP_CREATED) {
            following = true;
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.VISIBLE);
            // Only a confirmed subscribe adds the list to the shared holder and sets RESULT_OK for
            // the caller.
            SharedListsHolder.getInstance().add(subscribedList);
            setResult(RESULT_OK);
        } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            // A not-found status updates the buttons the same way but does not touch the holder or
            // the result.
            following = true;
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(ListTimeline.this, getString(R.string.FAILED_TO_FOLLOW_LIST), Toast.LENGTH_SHORT).show();
        }
        // Dismissed on every outcome, since onClick showed it before starting the task.
        progressDialog.dismiss();
    }

    @Override
    public final void onUnsubscribed(int status, TwitterList unsubscribedList)
    {
        if (status == HttpURLConnection.HTTP_OK
                || status == HttpURLConnection.HTTP_CREATED) {
            following = false;
            followButton.setVisibility(View.VISIBLE);
            unfollowButton.setVisibility(View.GONE);
            // A confirmed unsubscribe removes the list from the shared holder by id and reports
            // RESULT_OK to the caller.
            SharedListsHolder.getInstance().removeById(unsubscribedList.id);
            setResult(RESULT_OK);
        } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            following = false;
            followButton.setVisibility(View.VISIBLE);
            unfollowButton.setVisibility(View.GONE);
        } else {
            Toast.makeText(ListTimeline.this, getString(R.string.FAILED_TO_UNFOLLOW_LIST), Toast.LENGTH_SHORT).show();
        }
        progressDialog.dismiss();
    }

    @Override
    protected final String buildTwitterUrl()
    {
        String url = null;
        // Returns null until a list is loaded, and also for a private list.
        if (list != null && list.mode != TweetParser.modePrivate) {
            url = "http://twitter.com/" + list.screenName + "/" + list.slug;
        }
        return url;
    }

    @Override
    protected final String getTimelineUrlPath()
    {
        return TwitterEndpoints.listStatusesUrl();
    }

    @Override
    protected final StateStore createScrollState()
    {
        // Without a cache directory, scroll state goes to a NullStateStore instead of a file.
        File cacheDir = TwiccaApplication.getCacheDirectory();
        if (cacheDir == null) {
            return new NullStateStore();
        } else {
            // Gives a file name of the form list_timeline.<sha1 of list id>.status.
            return new FileStateStore(new File(
                cacheDir, "list_timeline." + cacheKey + ".status"));
        }
    }

    @Override
    protected final int getTimelineType()
    {
        // The list timeline's type.
        return 10;
    }

    /**
     *
     * SINCEパラメータ取得
     *
     * @return パラメータ セット
     * 
     */
    @Override
    protected final OAuthSigner buildSinceParams()
    {
        // since_id is one below the newest item's id: with a newest item of 1000 it is 999, so
        // item 1000 itself is returned again. An empty adapter sends no since_id and gets the
        // latest page.
        int items = timelineAdapter.getCount();
        OAuthSigner params = OAuthSigner.create();
        params.addParameter("per_page", String.valueOf(pageSize));
        params.addParameter("include_rts", "t");
        params.addParameter("slug", listSlug);
        params.addParameter("owner_screen_name", ownerScreenName);
        params.addParameter("include_entities", "t");

        if (items != 0) {
            params.addParameter(
                "since_id",
                String.valueOf(timelineAdapter.getItemId(0) - 1)
            );
        }
        return params;
    }

    /**
     * maxId以前を取得するためのパラメータ
     *
     * @return パラメータ セット
     */
    @Override
    protected final OAuthSigner buildMaxIdParams()
    {
        // max_id is one below the oldest loaded item's id: with an oldest item of 700 it is 699,
        // so that item is not returned again. An empty adapter sends no max_id.
        int items = timelineAdapter.getCount();
        OAuthSigner params = OAuthSigner.create();
        params.addParameter("per_page", String.valueOf(pageSize));
        params.addParameter("include_rts", "t");
        params.addParameter("slug", listSlug);
        params.addParameter("owner_screen_name", ownerScreenName);
        params.addParameter("include_entities", "t");

        if (items != 0) {
            params.addParameter(
                "max_id",
                String.valueOf(timelineAdapter.getItemId(items - 1) - 1)
            );
        }
        return params;
    }

    @Override
    protected final File getCacheFile()
    {
        // Returns null when no cache directory is available; otherwise the file is list_<sha1 of
        // list id>.cache.
        File cacheDir = TwiccaApplication.getCacheDirectory();
        return
            cacheDir == null ? null
                : new File(cacheDir, "list_" + cacheKey + ".cache");
    }

    @Override
    protected final View createListHeader()
    {
        LayoutInflater inflater =
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // bindListHeader reads its views from this header, so it must be created before any bind.
        headerView = (LinearLayout) inflater.inflate(R.layout.list_header, null);
        return headerView;
    }

    /**
     * Fills the header from the list and makes it visible. It is called from onCreate when the
     * list is already known, after a fetch in onListModified, and after an edit in
     * onActivityResult.
     */
    private void bindListHeader(TwitterList list)
    {
        // アクティビティのタイトルを設定
        setTitle(getString(R.string.TWICCA_FULL_NAME)
            .replace("%%full_name%%", list.fullName));

        // プライバシー設定を設定
        ImageView privacy = (ImageView) headerView.findViewById(R.id.ListPrivacy);
        if (list.mode == TweetParser.modePrivate) {
            privacy.setVisibility(View.VISIBLE);
        } else {
            privacy.setVisibility(View.GONE);
        }

        // リスト名を設定
        TextView listName = (TextView) headerView.findViewById(R.id.ListName);
        listName.setText(list.name);

        // 説明を設定
        TextView description = (TextView) headerView.findViewById(R.id.ListDescription);
        // An empty description hides the field. A non-empty one only sets the text and does not
        // change visibility here.
        if ("".equals(list.description)) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(list.description);
        }

        // オーナー スクリーン名を設定
        TextView ownerScreenName = (TextView) headerView.findViewById(R.id.ListUserScreenName);
        ownerScreenName.setText("@" + list.screenName);

        BitmapCache cache = BitmapCache.getInstance();
        File cacheDir = TwiccaApplication.getCacheDirectory();
        // The icon is set only when a cache directory exists: the cached bitmap stored under the
        // list's icon file name if there is one, otherwise the profile image URL passed to
        // setImageURI.
        if (cacheDir != null) {
            Bitmap bitmap = cache.getBitmap(new File(cacheDir, list.iconFileName));
            ImageView listIcon = (ImageView) headerView.findViewById(R.id.ListIcon);
            if (bitmap != null) {
                listIcon.setImageBitmap(bitmap);
            } else {
                listIcon.setImageURI(Uri.parse(list.profileImageUrl));
            }
        }

        // 購読数を設定
        TextView following = (TextView) headerView.findViewById(R.id.FollowingCount);
        following.setText(String.valueOf(list.memberCount));

        // フォロワー数を設定
        TextView follower = (TextView) headerView.findViewById(R.id.FollowersCount);
        follower.setText(String.valueOf(list.subscriberCount));

        headerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        if (requestCode == REQUEST_EDIT_LIST) {
            if (resultCode == RESULT_OK) {
                TwitterList modifiedList =
                    (TwitterList) result.getSerializableExtra(
                        "jp.r246.twicca.LIST");
                // The edited list replaces the old one in the shared holder. listSlug is updated
                // so later requests use a changed slug, while ownerScreenName is kept. The caller
                // receives ACTION_UPDATE_LIST.
                if (modifiedList != null) {
                    ListItemStore listsHolder = SharedListsHolder.getInstance();
                    listsHolder.replaceById(modifiedList.id, modifiedList);
                    list = modifiedList;
                    listSlug = modifiedList.slug;
                    bindListHeader(modifiedList);
                    Intent intent = new Intent(
                        "jp.r246.twicca.ACTION_UPDATE_LIST");
                    intent.putExtra("jp.r246.twicca.LIST", modifiedList);
                    setResult(RESULT_OK, intent);
                }
            }
        } else if (requestCode == REQUEST_SHORTCUT) {
            if (resultCode == RESULT_OK) {
                // The "path" extra names the image file returned by the profile image dialog.
                String filename = result.getStringExtra("path");

                Intent shortcutIntent =
                    new Intent(ListTimeline.this, ShortcutList.class);
                shortcutIntent.putExtra(
                    "jp.r246.twicca.USER_SCREEN_NAME", list.screenName);
                shortcutIntent.putExtra(
                    "jp.r246.twicca.LIST_SLUG", list.slug);

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

                // If the file cannot be decoded, the shortcut uses the bundled lists icon and the
                // label "@owner/slug". Otherwise the icon is built by ShortcutImageUtils and the
                // label is the slug alone.
                Bitmap icon = BitmapFactory.decodeFile(filename);
                if (icon == null) {
                    Intent.ShortcutIconResource iconResource =
                        Intent.ShortcutIconResource.fromContext(
                            ListTimeline.this, R.drawable.ic_launcher_lists);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "@" + list.screenName + "/" + list.slug);
                } else {
                    icon = ShortcutImageUtils.createIcon(ListTimeline.this, icon);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,  list.slug);
                }

                // The image file is deleted once it has been decoded, whichever branch ran.
                File tmpFile = new File(filename);
                tmpFile.delete();

                // Broadcast to the launcher's install-shortcut action; the shortcut opens
                // ShortcutList with the owner and slug extras.
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendBroadcast(intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which) {
            // Confirming deletion shows the spinner and starts DeleteListTask; its outcome is
            // handled in onListDeleted.
            case DialogInterface.BUTTON_POSITIVE:
                deleteDialog.dismiss();
                progressDialog.show();
                DeleteListTask task = new DeleteListTask(ListTimeline.this, OAuthSigner.create(), list);
                task.execute();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                deleteDialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        // Before either dialog is shown, a follow state that is still unknown for someone else's
        // loaded list triggers a new subscription check, so the follow buttons can be filled in.
        if (id == R.id.MenuListButton) {
            if (following == null && !isOwnList && list != null) {
                long userId = prefs.getLong("account.user.id", -1);
                SubscriptionCheckTask task = new SubscriptionCheckTask(
                    ListTimeline.this, OAuthSigner.create(), list.screenName, list.slug);
                task.execute(String.valueOf(userId));
            }
            menuDialog.show();

        } else if (id == R.id.MenuSettingsButton) {
            if (following == null && !isOwnList && list != null) {
                long userId = prefs.getLong("account.user.id", -1);
                SubscriptionCheckTask task = new SubscriptionCheckTask(
                    ListTimeline.this, OAuthSigner.create(), list.screenName, list.slug);
                task.execute(String.valueOf(userId));
            }
            settingsDialog.show();

        } else if (id == R.id.DialogListMembers) {
            // Like the shortcut, members and subscribers wait until the list is loaded.
            if (list != null) {
                Intent intent = new Intent(ListTimeline.this, ListMembers.class);
                intent.putExtra("jp.r246.twicca.LIST", list);
                startActivity(intent);
                menuDialog.dismiss();
            }

        } else if (id == R.id.DialogListSubscribers) {
            if (list != null) {
                Intent intent = new Intent(ListTimeline.this, ListSubscribers.class);
                intent.putExtra("jp.r246.twicca.LIST", list);
                startActivity(intent);
                menuDialog.dismiss();
            }

        } else if (id == R.id.DialogFollowThisList) {
            // Follow and unfollow close the settings dialog and show the blocking spinner with a
            // message; onSubscribed and onUnsubscribed dismiss it.
            settingsDialog.dismiss();
            progressDialog.setMessage(getString(R.string.FOLLOWING_));
            progressDialog.show();
            SubscribeTask task = new SubscribeTask(
                ListTimeline.this, OAuthSigner.create(), list.screenName, String.valueOf(list.slug));
            task.execute();

        } else if (id == R.id.DialogUnfollowThisList) {
            settingsDialog.dismiss();
            progressDialog.setMessage(getString(R.string.UNFOLLOWING_));
            progressDialog.show();
            UnsubscribeTask task = new UnsubscribeTask(
                ListTimeline.this, OAuthSigner.create(), list.screenName, String.valueOf(list.slug));
            task.execute();

        } else if (id == R.id.DialogUpdateList) {
            // The edited list comes back through onActivityResult under REQUEST_EDIT_LIST.
            Intent intent = new Intent(ListTimeline.this, UpdateLists.class);
            intent.putExtra("jp.r246.twicca.LIST", list);
            startActivityForResult(intent, REQUEST_EDIT_LIST);
            settingsDialog.dismiss();

        } else if (id == R.id.DialogDeleteList) {
            settingsDialog.dismiss();
            // Deletion starts only after this confirmation; its buttons are handled by
            // onClick(DialogInterface, int).
            deleteDialog.show();

        } else if (id == R.id.DialogShortcut) {
            if (list != null) {
                Intent intent =
                    new Intent(ListTimeline.this, ProfileImageDialog.class);
                intent.putExtra(
                    "jp.r246.twicca.USER_SCREEN_NAME", list.screenName);
                startActivityForResult(intent, REQUEST_SHORTCUT);
                settingsDialog.dismiss();
            }

        } else {
            // Any other view id is handled by the base timeline activity.
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        // There are three launch forms: a serialized list, an owner and slug pair, or neither, in
        // which case the activity finishes.
        if (intent.hasExtra("jp.r246.twicca.LIST")) {
            list = (TwitterList) intent.getSerializableExtra("jp.r246.twicca.LIST");
            // Set before super.onCreate so any overridden hook the base class calls during
            // creation already sees the owner, slug and cacheKey.
            this.ownerScreenName = list.screenName;
            this.listSlug = list.slug;
            cacheKey = Sha1Util.sha1Hex(String.valueOf(list.id));
            super.onCreate(savedInstanceState);

        } else if (intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")
                && intent.hasExtra("jp.r246.twicca.LIST_SLUG")) {
            super.onCreate(savedInstanceState);
            // Both ASCII and full-width at signs are stripped, so "@name" and "＠name" both become
            // "name".
            this.ownerScreenName =
                intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME")
                    .replaceAll("[\uff20@]", "");

            this.listSlug =
                intent.getStringExtra("jp.r246.twicca.LIST_SLUG");

            ListItemStore listsHolder = SharedListsHolder.getInstance();
            // The holder is searched only once it has loaded. A miss or an unloaded holder starts
            // a FetchListTask instead, and the header waits for the fetched list.
            if (listsHolder.loaded) {
                list = listsHolder.findByOwnerAndSlug(ownerScreenName, listSlug);
                if (list != null) {
                    cacheKey = Sha1Util.sha1Hex(String.valueOf(list.id));
                } else {
                    FetchListTask task = new FetchListTask(
                        ListTimeline.this, OAuthSigner.create(), ownerScreenName, listSlug);
                    task.execute();
                }
            } else {
                FetchListTask task = new FetchListTask(
                    ListTimeline.this, OAuthSigner.create(), ownerScreenName, listSlug);
                task.execute();
            }

        } else {
            // super.onCreate still runs before finish, and return skips all the dialog setup
            // below.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        findViewById(R.id.MenuStatusUpdateButton).setOnClickListener(this);
        findViewById(R.id.MenuListButton).setOnClickListener(this);
        findViewById(R.id.MenuSettingsButton).setOnClickListener(this);
        LayoutInflater inflater =
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog.Builder settingsDialogBuilder
            = new AlertDialog.Builder(ListTimeline.this);
        LinearLayout settingsDialogLayout =
            (LinearLayout) inflater.inflate(R.layout.dialog_list_settings, null);

        followButton = (RadioButton) settingsDialogLayout.findViewById(R.id.DialogFollowThisList);
        followButton.setOnClickListener(this);
        followButton.setVisibility(View.GONE);
        unfollowButton = (RadioButton) settingsDialogLayout.findViewById(R.id.DialogUnfollowThisList);
        unfollowButton.setOnClickListener(this);
        unfollowButton.setVisibility(View.GONE);
        updateButton = (RadioButton) settingsDialogLayout.findViewById(R.id.DialogUpdateList);
        updateButton.setOnClickListener(this);
        updateButton.setVisibility(View.GONE);
        deleteButton = (RadioButton) settingsDialogLayout.findViewById(R.id.DialogDeleteList);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(View.GONE);
        // Unlike the other settings buttons, the shortcut button is never hidden.
        shortcutButton = (RadioButton) settingsDialogLayout.findViewById(R.id.DialogShortcut);
        shortcutButton.setOnClickListener(this);

        settingsDialogBuilder.setView(settingsDialogLayout);
        settingsDialog = settingsDialogBuilder.create();

        AlertDialog.Builder menuDialogBuilder
            = new AlertDialog.Builder(ListTimeline.this);
        LinearLayout menuDialogLayout =
            (LinearLayout) inflater.inflate(R.layout.dialog_list_menu, null);
        membersButton = (RadioButton) menuDialogLayout.findViewById(R.id.DialogListMembers);
        membersButton.setOnClickListener(this);
        subscribersButton = (RadioButton) menuDialogLayout.findViewById(R.id.DialogListSubscribers);
        subscribersButton.setOnClickListener(this);
        menuDialogBuilder.setView(menuDialogLayout);
        menuDialog = menuDialogBuilder.create();

        progressDialog = new ProgressDialog(ListTimeline.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so it stays up until a task callback dismisses it.
        progressDialog.setCancelable(false);

        AlertDialog.Builder deleteDialogBuilder
            = new AlertDialog.Builder(ListTimeline.this);
        deleteDialogBuilder.setTitle(R.string.DELETE_CONFIRMATION);
        deleteDialogBuilder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THIS_LIST_);
        deleteDialogBuilder.setPositiveButton(R.string.DELETE, this);
        deleteDialogBuilder.setNegativeButton(R.string.CANCEL, this);
        deleteDialogBuilder.setCancelable(true);
        deleteDialog = deleteDialogBuilder.create();

       // Runs only when the list is already known from the intent or the holder; otherwise
       // onListModified does the same binding and ownership check after the fetch.
       if (list != null) {
           bindListHeader(list);

            if (getScreenName().equals(list.screenName)) {
                isOwnList = true;
                updateButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                isOwnList = false;
                updateButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                long userId = prefs.getLong("account.user.id", -1);
                SubscriptionCheckTask task = new SubscriptionCheckTask(
                    ListTimeline.this, OAuthSigner.create(), list.screenName, list.slug);
                task.execute(String.valueOf(userId));
            }
        }
    }
}
