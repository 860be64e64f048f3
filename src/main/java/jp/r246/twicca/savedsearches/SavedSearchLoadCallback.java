/*
 * Callback through which SavedSearchesLoadTask hands its HTTP status code and parsed list to the
 * UI.
 */
package jp.r246.twicca.savedsearches;

import java.util.ArrayList;

public interface SavedSearchLoadCallback
{
	public void onSearchesLoaded(int resultCode, ArrayList statuses);
}
