/*
 * Handles the reply control of a status dialog. A long tap or a more-button press opens a chooser
 * kept in the StatusDialog's favoriteDialog field. Choosing one option starts a plain reply to the
 * dialog's statuses, the other starts a quote reply to the first status, and the StatusDialog
 * finishes either way.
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
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.model.Tweet;

final class ReplyDialogListener implements OnClickListener
		, OnClickMoreListener, OnLongClickMoreListener
		, OnLongClickListener {

	final StatusDialog dialog;
	private Context context;

	public ReplyDialogListener(StatusDialog dialog, Context context) {
		this.dialog = dialog;
		this.context = context;
	}

	/**
	 * Dismisses any chooser left in favoriteDialog before showing a new one. Both radio buttons
	 * send their taps to onClick.
	 */
	private void showDialog() {
		if (dialog.favoriteDialog!=null) {
			dialog.favoriteDialog.dismiss();
			dialog.favoriteDialog = null;
		}
		LayoutInflater inflater = (LayoutInflater) dialog.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_reply_longtouch, null);
		RadioButton radiobtn = (RadioButton) layout.findViewById(R.id.ReplySelected);
		radiobtn.setOnClickListener(this);
		radiobtn = (RadioButton) layout.findViewById(R.id.QuoteReply);
		radiobtn.setOnClickListener(this);
		builder.setView(layout);
		dialog.favoriteDialog = builder.create();
		dialog.favoriteDialog.show();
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
		// Only the first status is quoted. A retweet is unwrapped one level, so the quote carries
		// the original's id, its author's screen name and the original status itself.
		Tweet status = (Tweet) dialog.statuses.get(0);
		Intent intent;
		if (id == R.id.QuoteReply) {
			intent = new Intent(this.context, Send.class);
			intent.setAction("jp.r246.twicca.ACTION_QUOTED_TWEET");
			// RTなら一段階戻る
			if (status.retweetedStatus!=null)
				status = status.retweetedStatus;
			intent.putExtra("jp.r246.twicca.IN_REPLY_TO_STATUS_ID", status.tweetId);
			intent.putExtra("jp.r246.twicca.TITLE"
					, dialog.getString(R.string.QUOTE_SCREEN_NAME_S_POST)
						.replace("%%screen_name%%"
								, status.screenName));
			intent.putExtra("jp.r246.twicca.QUOTE_STATUS", status);
			dialog.startActivity(intent);
		} else {
			// Every id other than QuoteReply, including ReplySelected, passes the whole status
			// list to Send.startReply.
			Send.startReply(this.context, dialog.statuses);
		}
		if (dialog.favoriteDialog != null) {
			dialog.favoriteDialog.dismiss();
		}
		dialog.finish();
	}

	@Override
	public final boolean onLongClick(View v) {
		showDialog();
		// Reports the long press as not handled.
		return false;
	}

}
