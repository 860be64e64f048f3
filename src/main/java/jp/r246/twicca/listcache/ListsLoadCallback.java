/*
 * Callback that receives a list-loading status code and the loaded lists.
 */
package jp.r246.twicca.listcache;

import java.util.ArrayList;

public interface ListsLoadCallback {
    public void onListsLoaded(int statusCode, ArrayList lists);
}
