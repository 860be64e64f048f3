/*
 * Callback receiving the file PendingStatusSaver wrote, or null on failure.
 */
package jp.r246.twicca.pending;

import java.io.File;

public interface FileCallback {
	public void onFileReady(File file);
}
