/*
 * Cancels the sender's image resize task when the dialog is cancelled, so no upload is started.
 */
package jp.r246.twicca.statuses;

import android.content.DialogInterface;

final class StatusCancelListener implements DialogInterface.OnCancelListener {
	final Send sender;
	StatusCancelListener(Send sender) {
		this.sender = sender;
	}
	public final void onCancel(DialogInterface dialog) {
		if (this.sender.imageResizeTask != null)
			this.sender.imageResizeTask.cancel(true);
	}
}
