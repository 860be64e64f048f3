/*
 * Callback receiving an error's response code and body text.
 */
package jp.r246.twicca.oauth;

public interface ErrorListener {
	public void onError(int responseCode, String body);
}
