/*
 * Serializes a Tweet to a new file in the given directory on a background thread, then hands that
 * file to a FileCallback. doInBackground does the writing. onPostExecute calls onFileReady with
 * the file, or with null when writing failed.
 */
package jp.r246.twicca.pending;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import jp.r246.twicca.timelines.model.Tweet;

public final class PendingStatusSaver extends AsyncTask {
	private FileCallback callback;
	private Tweet status;
	private File directory;

	public PendingStatusSaver(FileCallback callback, Tweet status, File directory) {
		super();
		this.callback = callback;
		this.status = status;
		this.directory = directory;
	}

	private File saveStatusToFile() {
		// The file name is the current time in milliseconds followed by ".status_update".
		File file = new File(directory, String.valueOf(System.currentTimeMillis()) + ".status_update");

        try {
	        FileOutputStream fileOutputStream = new FileOutputStream(file);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
			// The Tweet must be Serializable. Otherwise writeObject throws and the result is null.
			objectOutputStream.writeObject(status);
			objectOutputStream.close();
			fileOutputStream.close();
        } catch (Exception e) {
        	file = null;
        }

		return file;
	}

	@Override
	protected final Object doInBackground(Object[] arg0) {
		return saveStatusToFile();
	}

	@Override
	protected final void onPostExecute(Object result) {
		File file = (File) result;
		callback.onFileReady(file);
	}
}
