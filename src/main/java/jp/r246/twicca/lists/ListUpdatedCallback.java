/*
 * Receives the status code and updated list from UpdateListTask.
 */
package jp.r246.twicca.lists;

import jp.r246.twicca.lists.adapter.TwitterList;

public interface ListUpdatedCallback{
   void onListUpdated(int statusCode, TwitterList modifiedList);
}
