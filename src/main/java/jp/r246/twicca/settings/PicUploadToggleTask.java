package jp.r246.twicca.settings;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import jp.r246.twicca.media.pic.PicUploadDialog;
import jp.r246.twicca.net.ComponentUtils;

/**
 * Turns the pic.twitter.com upload component on or off off the UI thread, then closes the
 * settings screen.
 */
final class PicUploadToggleTask extends AsyncTask {

	private Context context;
	final Activity activity;
	private Boolean enabled;

	/**
	 * enabled must not be null, because doInBackground unboxes it.
	 */
	public PicUploadToggleTask(Context context, Activity activity, Boolean enabled) {
		super();
		this.context = context;
		this.activity = activity;
		this.enabled = enabled;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// This runs on the background thread, because changing a component's state is not done on
		// the UI thread.
		ComponentUtils.setComponentEnabled(this.enabled.booleanValue(), this.context, PicUploadDialog.class, false);
		return null;
	}

	@Override
	protected final void onPostExecute(Object o) {
		// Runs on the UI thread only after the component change has returned, so the screen closes
		// after the change.
		this.activity.finish();
	}

}
