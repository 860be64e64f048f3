/*
 * Callback receiving the saved searches a create task added, or null when none were.
 */
package jp.r246.twicca.savedsearches;

import java.util.ArrayList;

public interface SavedSearchesCreateCallback
{
	public void onCreateResult(ArrayList t);
}
