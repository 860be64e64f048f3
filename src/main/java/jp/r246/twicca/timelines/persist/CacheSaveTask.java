/*
 * Writes a list to a file using Java serialization on a worker thread, then notifies a
 * SaveCallback on the UI thread.
 */
package jp.r246.twicca.timelines.persist;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public final class CacheSaveTask extends AsyncTask {

	SaveCallback callback;
	File file;
	ArrayList items;
	
	public CacheSaveTask(SaveCallback callback, File file, ArrayList items) {
		this.callback = callback;
		this.file = file;
		// Every element must be Serializable for writeObject to succeed. Otherwise save returns
		// false.
		this.items = items;
	}

	private Boolean save() {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(items);
			oos.close();
			fos.close();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	// Runs in a worker thread
	@Override
	protected final Object doInBackground(Object[] params) {
		return save();
	}

	// Runs in UI thread
	@Override
	protected final void onPostExecute(Object result) {
		Boolean flag = (Boolean) result;
		// onSaved runs whatever the outcome of the write, and the Boolean result is not passed on.
		callback.onSaved();
	}
}
