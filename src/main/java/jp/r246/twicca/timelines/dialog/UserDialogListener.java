/*
 * Handles the actions for one account name in a StatusDialog: show its timeline, search for it,
 * manage list membership, send a direct message, filter it, or open its profile. A click or long
 * click on the more button, or a long click on a bound view, opens an action dialog kept in
 * reserveDialog. Its radio buttons call back into onClick(View). Every choice returns early while
 * StatusDialog.hasLoadTask reports a task. All choices except filtering start an activity for the
 * screen name and finish the StatusDialog. Filtering first asks for confirmation in a second
 * dialog stored in listDialog, whose buttons arrive at onClick(DialogInterface, int).
 */
package jp.r246.twicca.timelines.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import jp.r246.twicca.R;
import jp.r246.twicca.base.view.MoreButton;
import jp.r246.twicca.lists.members.PostListMembersDialog;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.filter.TimelineFilter;
import jp.r246.twicca.users.UserTimeline;

/**
 * ステータス表示ダイアログのイベントリスナ(Twitterアカウント指定時)
 * 
 */
final class UserDialogListener implements DialogInterface.OnClickListener, View.OnClickListener, View.OnLongClickListener, MoreButton.OnClickMoreListener, MoreButton.OnLongClickMoreListener {
    /** ステータス表示ダイアログ */
    final StatusDialog dialog;
    /** Context */
    private Context context;
    /** Twitterユーザ名 */
    private String screenName;

    /**
     * コンストラクタ
     * 
     * @param dialog
     *     ステータス表示ダイアログ
     * @param context
     *     Context
     * @param screenName
     *     Twitterユーザ名
     */
    public UserDialogListener(StatusDialog dialog, Context context, String screenName) {
        this.dialog = dialog;
        this.context = context;
        this.screenName = screenName;
    }

    /**
     * Twitterユーザ操作用のダイアログを表示
     */
    private void showUserDialog() {
        // Replace any action dialog still open, so only one is tracked.
        if (this.dialog.reserveDialog != null) {
            this.dialog.reserveDialog.dismiss();
            this.dialog.reserveDialog = null;
        }

        LayoutInflater inflater = (LayoutInflater) this.dialog.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        LinearLayout dialog_root = (LinearLayout) inflater.inflate(R.layout.dialog_user_long_touched, null);

        // ユーザを表示
        RadioButton button_show = (RadioButton) dialog_root.findViewById(R.id.ShowThisUser);
        button_show.setOnClickListener(this);
        // このユーザを検索
        RadioButton button_search = (RadioButton) dialog_root.findViewById(R.id.SearchThisUser);
        button_search.setOnClickListener(this);
        // リスト管理
        RadioButton button_lists = (RadioButton) dialog_root.findViewById(R.id.ManageLists);
        button_lists.setOnClickListener(this);
        // DMを送る
        RadioButton button_dm = (RadioButton) dialog_root.findViewById(R.id.SendDirectMessage);
        button_dm.setOnClickListener(this);
        // このユーザをフィルタ
        RadioButton button_filter = (RadioButton) dialog_root.findViewById(R.id.FilterThisUser);
        button_filter.setOnClickListener(this);
        // ブラウザで開く
        RadioButton button_browser = (RadioButton) dialog_root.findViewById(R.id.OpenInYourBrowser);
        button_browser.setOnClickListener(this);

        builder.setView(dialog_root);
        // Stored so onClick(View) can dismiss and clear it before acting.
        this.dialog.reserveDialog = builder.create();
        this.dialog.reserveDialog.show();
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.base.view.MoreButton.OnClickMoreListener#onMoreClick()
     */
    @Override
    public final void onMoreClick() {
        this.showUserDialog();
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.base.view.MoreButton.OnLongClickMoreListener#onMoreLongClick()
     */
    @Override
    public final boolean onMoreLongClick() {
        this.showUserDialog();
        // Returns false, leaving the long click unconsumed.
        return false;
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only answers from the confirmation stored in listDialog are handled; any other dialog
        // reaching this method is ignored.
        if (dialog.equals(this.dialog.listDialog)) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Confirming adds a user filter for this screen name and closes the
                    // StatusDialog; cancelling only dismisses the confirmation.
                    TimelineFilter.addUserFilter(this.context, this.screenName);
                    this.dialog.finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        Intent intent;
        int id = v.getId();

        // The action dialog is closed and cleared before the load-task check, so a blocked choice
        // still closes it.
        if (this.dialog.reserveDialog != null) {
            this.dialog.reserveDialog.dismiss();
            this.dialog.reserveDialog = null;
        }

        if (id == R.id.ShowThisUser) {
            // While the dialog reports a load task, the choice is dropped silently and the
            // StatusDialog stays open.
            if (StatusDialog.hasLoadTask(this.dialog)) {
                return;
            }

            intent = new Intent(this.context, UserTimeline.class);
            // Target activities receive the name under the jp.r246.twicca.USER_SCREEN_NAME extra
            // key.
            intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", this.screenName);
            this.dialog.startActivity(intent);
            this.dialog.finish();
        }
        else if (id == R.id.SendDirectMessage) {
            if (StatusDialog.hasLoadTask(this.dialog)) {
                return;
            }

            intent = new Intent(this.context, Send.class);
            intent.setAction("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE");
            // The title is the localized SEND_DIRECT_MESSAGE_TO_SCREEN_NAME string with
            // %%screen_name%% replaced, e.g. the name abc fills that placeholder with abc.
            intent.putExtra("jp.r246.twicca.TITLE", this.dialog.getString(R.string.SEND_DIRECT_MESSAGE_TO_SCREEN_NAME).replace("%%screen_name%%", this.screenName));
            intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", this.screenName);
            this.dialog.startActivity(intent);
            this.dialog.finish();
        }
        else if (id == R.id.SearchThisUser) {
            if (StatusDialog.hasLoadTask(this.dialog)) {
                return;
            }

            intent = new Intent(this.context, SearchTimeline.class);
            // The search text is the name with a leading @, e.g. abc becomes @abc.
            intent.putExtra(Intent.EXTRA_TEXT, "@" + this.screenName);
            this.dialog.startActivity(intent);
            this.dialog.finish();
        }
        else if (id == R.id.ManageLists) {
            if (StatusDialog.hasLoadTask(this.dialog)) {
                return;
            }

            intent = new Intent(this.context, PostListMembersDialog.class);
            intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", this.screenName);
            this.dialog.startActivity(intent);
            this.dialog.finish();
        }
        else if (id == R.id.FilterThisUser) {
            if (StatusDialog.hasLoadTask(this.dialog)) {
                return;
            }

            // No activity starts here; the StatusDialog stays open until the user answers the
            // confirmation.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_FILTER_THIS_USER_);
            builder.setPositiveButton(R.string.OK, this); // 押下時は onClick(DialogInterface, int) で処理
            builder.setNegativeButton(R.string.CANCEL, this);
            // Cancelable, so back dismisses the confirmation without calling either button
            // handler.
            builder.setCancelable(true);
            this.dialog.listDialog = builder.create();
            this.dialog.listDialog.show();
        }
        else if (id == R.id.OpenInYourBrowser) {
            if (StatusDialog.hasLoadTask(this.dialog)) {
                return;
            }

            StringBuffer url = new StringBuffer();
            // The name is URI-encoded before it goes into the profile link's query, so reserved
            // characters in it cannot change the query.
            url.append("https://twitter.com/intent/user?screen_name=").append(Uri.encode(this.screenName));

            Uri uri = Uri.parse(url.toString());

            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Goes through startExternalActivity, unlike the fallback branch below.
            this.dialog.startExternalActivity(intent);
            this.dialog.finish();
        }
        else {
            // Any other view id: the same profile link is first offered to an activity inside this
            // app. If none matches, any app may handle it through a plain VIEW intent.
            if (StatusDialog.hasLoadTask(this.dialog)) {
                return;
            }

            StringBuffer url = new StringBuffer();
            url.append("https://twitter.com/intent/user?screen_name=").append(Uri.encode(this.screenName));

            Uri uri = Uri.parse(url.toString());
            try {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage(this.dialog.getApplicationInfo().packageName);
                this.dialog.startActivity(intent);
                this.dialog.finish();
            }
            catch (ActivityNotFoundException ex) {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                this.dialog.startActivity(intent);
                this.dialog.finish();
            }
        }
    }

    /* (非 Javadoc)
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public final boolean onLongClick(View v) {
        // A long click opens the action dialog and returns false, leaving the event unconsumed.
        this.showUserDialog();
        return false;
    }
}
