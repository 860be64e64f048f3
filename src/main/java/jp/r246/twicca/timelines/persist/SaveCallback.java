/*
 * Called on the UI thread after a CacheSaveTask ends its write.
 */
package jp.r246.twicca.timelines.persist;

public interface SaveCallback {
	void onSaved();
}
