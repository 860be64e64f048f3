/*
 * Cancels the sender's reply task, interrupting it if running, when this dialog is cancelled; does
 * nothing if none exists.
 */
package jp.r246.twicca.statuses;

import android.content.DialogInterface;

final class AttachCancelListener implements DialogInterface.OnCancelListener {
	final Send sender;
	
	AttachCancelListener(Send sender) {
		this.sender = sender;
	}
	public final void onCancel(DialogInterface dialog) {
		if (this.sender.replyTask != null) {
			this.sender.replyTask.cancel(true);
		}
	}
}
