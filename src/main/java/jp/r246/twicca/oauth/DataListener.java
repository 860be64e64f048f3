/*
 * Callback receiving a response code with one key and value.
 */
package jp.r246.twicca.oauth;

public interface DataListener {
	public void onData(int responseCode, String key, String value);
}
