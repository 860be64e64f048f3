/*
 * Callback receiving the saved searches a destroy task removed, or null when a request failed.
 */
package jp.r246.twicca.savedsearches;

import java.util.ArrayList;

public interface SavedSearchesDestroyCallback
{
	public void onDestroyResult(ArrayList t);
}
