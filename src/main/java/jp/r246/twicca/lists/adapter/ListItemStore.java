/*
 * Holds an ordered, untyped ArrayList of TwitterList objects plus a loaded flag. Callers read
 * entries by position, or look them up by id or by owner and slug. replaceAll and reset change the
 * contents in place. Callers set loaded themselves once a full set is stored, and reset clears it.
 */
package jp.r246.twicca.lists.adapter;

import java.util.ArrayList;

public class ListItemStore {
    public ArrayList items;
    /**
     * Not changed by replaceAll; callers set it after storing a full set, and reset turns it off.
     */
    public boolean loaded;

    public ListItemStore() {
        super();
        this.items = new ArrayList();
        this.loaded = false;
    }

    public final TwitterList get(int position) {
        return (TwitterList)items.get(position);
    }

    /**
     * 指定したScreenNameとslugの一致するリストを検索する
     * @return 一致しない場合はnull
     */
    public final TwitterList findByOwnerAndSlug(String screenName, String slug) {
        // Linear search; returns the first match. A null screenName or slug on any stored
        // item throws NullPointerException.
        for (short i = 0; i < items.size(); i++) {
            TwitterList item = (TwitterList) items.get(i);
            if (item.screenName.equals(screenName) && item.slug.equals(slug)) {
                return item;
            }
        }
        return null;
    }
    public final void insert(int position, TwitterList item) {
        items.add(position, item);
    }

    /**
     * Entries are matched on id. An id that is not present leaves the list unchanged.
     */
    public final void removeById(long id) {
        for (short i = 0; i < items.size(); i++) {
            if (((TwitterList)items.get(i)).id == id) {
                items.remove(i);
            }
        }
    }

    /**
     * Only the first entry with the id is replaced, and it keeps its position. An unknown id does
     * nothing.
     */
    public final void replaceById(long id, TwitterList item) {
        short target = -1;
        for (short i = 0; i < items.size(); i++) {
            if (((TwitterList)items.get(i)).id == id) {
                target = i;
                break;
            }
        }
        if (target >= 0) {
            items.set(target, item);
        }
    }

    /**
     * The existing list object is cleared and refilled rather than swapped, so any reference to
     * items stays valid.
     */
    public final void replaceAll(ArrayList<TwitterList> newItems) {
        items.clear();
        for (int i = 0, count = newItems.size(); i < count; i++) {
            items.add(newItems.get(i));
        }
    }

    public final void add(TwitterList item) {
        items.add(item);
    }

    /**
     * Returns the store to its initial empty, not-loaded state.
     */
    public final void reset() {
        items.clear();
        loaded = false;
    }
}
