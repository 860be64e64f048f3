/*
 * Handles the list link of a status dialog. A tap, a long tap or a more-button press opens a
 * chooser held in the StatusDialog's replyDialog field. A pick either opens the post screen with
 * the list name as a suffix or opens that list's timeline, and then finishes the StatusDialog.
 */
package jp.r246.twicca.timelines.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import jp.r246.twicca.R;
import jp.r246.twicca.base.view.MoreButton.OnClickMoreListener;
import jp.r246.twicca.base.view.MoreButton.OnLongClickMoreListener;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.statuses.Send;

final class ListDialogListener implements
		OnClickListener
		, OnLongClickListener
		, OnClickMoreListener, OnLongClickMoreListener {

	final StatusDialog dialog;
	private Context context;
	private String listName;
	private String listSlug;
	private String userScreenName;

	public ListDialogListener(StatusDialog dialog
			, Context context, String listName, String userScreenName, String listSlug) {
		this.dialog = dialog;
		this.context = context;
		this.listName = listName;
		this.userScreenName = userScreenName;
		this.listSlug = listSlug;
	}

	/**
	 * Dismisses a chooser already held in replyDialog before building a new one. The %%list%%
	 * placeholder in both labels becomes the list name.
	 */
	private void showDialog() {
		if (dialog.replyDialog!=null) {
			dialog.replyDialog.dismiss();
			dialog.replyDialog = null;
		}

		LayoutInflater inflater = (LayoutInflater) dialog.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_list_dialog_longtouch, null);
		RadioButton rb = (RadioButton) layout.findViewById(R.id.DialogViewList);
		rb.setOnClickListener(this);
		rb.setText(this.dialog.getString(R.string.VIEW_LIST_).replace("%%list%%", this.listName));
		rb = (RadioButton) layout.findViewById(R.id.DialogPostList);
		rb.setOnClickListener(this);
		rb.setText(this.dialog.getString(R.string.POST_WITH_LIST_).replace("%%list%%", this.listName));
		builder.setView(layout);
		dialog.replyDialog = builder.create();
		dialog.replyDialog.show();
	}

	@Override
	public final void onMoreClick() {
		showDialog();
	}

	@Override
	public final boolean onMoreLongClick() {
		showDialog();
		return false;
	}

	@Override
	public final void onClick(View v) {
		int id = v.getId();
		if (dialog.replyDialog != null) {
			dialog.replyDialog.dismiss();
		}
		// Only the post choice is tested. Any other id, including the view-list button, opens
		// ListTimeline.
		if (id == R.id.DialogPostList) {
			Intent intent = new Intent(this.context, Send.class);
			intent.putExtra("jp.r246.twicca.SUFFIX", this.listName);
			dialog.startActivity(intent);
			dialog.finish();
		} else {
			Intent intent = new Intent(this.context, ListTimeline.class);
			// ListTimeline is told which list to show by the owner's screen name plus the slug,
			// not by the display name.
			intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", this.userScreenName);
			intent.putExtra("jp.r246.twicca.LIST_SLUG", this.listSlug);
			dialog.startActivity(intent);
			dialog.finish();
		}
}

	@Override
	public final boolean onLongClick(View v) {
		showDialog();
		// Reports the long press as not handled after opening the chooser.
		return false;
	}

}
