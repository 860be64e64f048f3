/*
 * Receives the HTTP status code and parsed list after unsubscribing.
 */
package jp.r246.twicca.lists.subscribers;

import jp.r246.twicca.lists.adapter.TwitterList;

public interface UnsubscribeListener {
    void onUnsubscribed(int statusCode, TwitterList list);
}
