/*
 * Callback receiving the map MapRequestTask gets from TwitLongerClient.readPost.
 */
package jp.r246.twicca.twitlonger;

import java.util.HashMap;

public interface MapListener {
	public void onResult(HashMap hashMap);
}
