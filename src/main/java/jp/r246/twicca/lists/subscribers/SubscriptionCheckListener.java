/*
 * Receives the HTTP status code of a subscription check, or 999.
 */
package jp.r246.twicca.lists.subscribers;

public interface SubscriptionCheckListener {
    void onSubscriptionChecked(int statusCode);
}
