/*
 * Receives the pages of lists that contain the target user, filtered to lists the account owns,
 * and applies them to a PostListMembersDialog. Matching rows are marked TRUE in the dialog's
 * checkedState. setNextCursor stores the paging cursor first, and while it is positive another
 * page is fetched, so marks build up across pages. After the last page, each row still null
 * becomes FALSE and gets an enabled button, and each TRUE row shows the check mark. Any status
 * other than 200 or 201 closes the dialog as cancelled.
 */
package jp.r246.twicca.lists.members;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.lists.ListsCallback;
import jp.r246.twicca.lists.adapter.TwitterList;

final class DialogListsCallback implements ListsCallback {
    final PostListMembersDialog dialog;

    DialogListsCallback(PostListMembersDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onListsLoaded(int statusCode, ArrayList<TwitterList> lists, int nextCursor) {
        // 201 and 200 are handled the same way.
        switch (statusCode) {
        case HttpURLConnection.HTTP_CREATED:
        case HttpURLConnection.HTTP_OK:
            // すべて選択
            for (TwitterList list : lists) {
                // Lists returned here contain the user; only those with a row in the dialog are kept.
                if (this.dialog.itemViews.containsKey(Long.valueOf(list.id))) {
                    this.dialog.checkedState.put(Long.valueOf(list.id), Boolean.TRUE);
                }
            }

            // 次のカーソルが指定されていれば再度リストを取得する
            if (dialog.cursor > 0) {
                this.dialog.fetchLists();
            } else {
                // Keys are the rows created in showLists, which start as null. A key still null
                // after every page means the user is in none of the returned lists.
                for (Long listId : ((HashMap<Long, Boolean>) this.dialog.checkedState).keySet()) {
                    Boolean flag = (Boolean) dialog.checkedState.get(listId);
                    View layout = ((View) this.dialog.itemViews.get(listId));
                    ImageView status = (ImageView) layout.findViewById(R.id.ImageStatus);
                    RadioButton button = (RadioButton) layout.findViewById(R.id.ButtonList);

                    // Stops the spin that showLists started on each status icon.
                    status.clearAnimation();

                    if (flag == null) {
                        // チェックされていない
                        this.dialog.checkedState.put(listId, Boolean.FALSE);
                        status.setVisibility(View.INVISIBLE);
                        status.setClickable(false);
                        button.setEnabled(true);
                    } else if (flag.booleanValue()) {
                        // チェックされている
                        status.setImageResource(R.drawable.button_ok);
                        // The button is enabled only now, so clicks cannot start add or remove
                        // before membership is known.
                        status.setClickable(false);
                        button.setEnabled(true);
                    }

                }
            }
            break;
        default:
            // Any error on any page abandons the whole dialog, including marks already set.
            Toast.makeText(this.dialog, this.dialog.getString(R.string.FAILED_TO_UPDATE_LIST), Toast.LENGTH_SHORT).show();
            this.dialog.setResult(PostListMembersDialog.RESULT_CANCELED);
            this.dialog.finish();
            break;
        }

    }

    /**
     * Progress reports have no effect on this dialog.
     */
    @Override
    public final void setProgressLevel(int level) {
    }

    @Override
    public final void setProgressComplete() {
    }

    @Override
    public final void setNextCursor(long nextCursor) {
        // Called by the fetch task ahead of onListsLoaded, and 0 marks the last page.
        this.dialog.cursor = nextCursor;
    }

}
