/*
 * Reads a cached list from a file on a worker thread using Java deserialization, then hands it to
 * a LoadCallback on the UI thread.
 */
package jp.r246.twicca.timelines.persist;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public final class CacheLoadTask extends AsyncTask {

	LoadCallback callback;
	File file;
	ArrayList items;
	
	public CacheLoadTask(LoadCallback callback, File file) {
		this.callback = callback;
		this.file = file;
	}
	
	/**
	 * Stores the result in items for onPostExecute, which reads it only after this method returns
	 * true.
	 */
	private Boolean load() {
		try {
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			this.items = (ArrayList) ois.readObject();
			ois.close();
			fis.close();
		} catch (Exception ex) {
			// Any failure deletes the file, whether it is missing, unreadable or holds something
			// other than a list, so the next load does not retry the same data.
			file.delete();
			return false;
		}
		return true;
	}

	// Runs in a worker thread
	@Override
	protected final Object doInBackground(Object[] params) {
		return load();
	}

	// Runs in UI thread
	@Override
	protected final void onPostExecute(Object result) {
		// On failure a new empty list is passed instead of items.
		Boolean flag = (Boolean) result;
		if (flag) {
			callback.onLoaded(flag, this.items);
		} else {
			callback.onLoaded(flag, new ArrayList());
		}
	}

}
