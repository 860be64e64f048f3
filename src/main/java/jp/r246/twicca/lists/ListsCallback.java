/*
 * Callbacks through which a list fetch delivers pages, the next cursor and window progress;
 * BaseListsActivity implements them.
 */
package jp.r246.twicca.lists;

import java.util.ArrayList;

import jp.r246.twicca.lists.adapter.TwitterList;

public interface ListsCallback{
   void onListsLoaded(int resultCode, ArrayList<TwitterList> lists, int loadType);

   void setNextCursor(long cursor);
   void setProgressLevel(int level);
   void setProgressComplete();
}
