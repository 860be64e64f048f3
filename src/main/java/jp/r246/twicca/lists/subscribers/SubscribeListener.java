/*
 * Receives the HTTP status code and parsed list after subscribing.
 */
package jp.r246.twicca.lists.subscribers;

import jp.r246.twicca.lists.adapter.TwitterList;

public interface SubscribeListener {
    void onSubscribed(int statusCode, TwitterList list);
}
