/*
 * Holds the feed items in one static instance that every FeedAdapter reads by position.
 */
package jp.r246.twicca.twitterstatus;

import java.util.ArrayList;

public final class FeedStore {
    static FeedStore instance;

    ArrayList items;

    public final FeedItem getItem(int pos) {
        return (FeedItem) items.get(pos);
    }

    FeedStore() {
        items = new ArrayList();
    }
}
