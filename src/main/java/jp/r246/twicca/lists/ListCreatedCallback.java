/*
 * Receives the status code and new list from CreateListTask.
 */
package jp.r246.twicca.lists;

import jp.r246.twicca.lists.adapter.TwitterList;

public interface ListCreatedCallback{
   void onListCreated(int statusCode, TwitterList createdList);
}
