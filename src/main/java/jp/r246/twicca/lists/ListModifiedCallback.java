/*
 * Receives a status code and a list after a modification.
 */
package jp.r246.twicca.lists;

import jp.r246.twicca.lists.adapter.TwitterList;

public interface ListModifiedCallback{
   void onListModified(int statusCode, TwitterList list);
}
