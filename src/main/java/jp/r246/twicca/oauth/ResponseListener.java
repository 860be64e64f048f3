/*
 * Callback receiving a response code, token pair, user id and screen name.
 */
package jp.r246.twicca.oauth;

public interface ResponseListener {
	public void onResponse(int responseCode, String token, String tokenSecret, long userId, String screenName);
}
