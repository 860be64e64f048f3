/*
 * Callback receiving the string StringRequestTask gets from TwitLongerClient.postMessage.
 */
package jp.r246.twicca.twitlonger;

public interface StringListener {
	public void onResult(String string);
}
