/*
 * Receives the HTTP status code and the parsed posted tweet, which may be null.
 */
package jp.r246.twicca.statuses;

import jp.r246.twicca.timelines.model.Tweet;

public interface StatusSentCallback {
	public void onStatusSent(int statusCode, Tweet sentStatus);
}
