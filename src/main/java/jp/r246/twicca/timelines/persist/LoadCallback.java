/*
 * Receives a CacheLoadTask's success flag and items on the UI thread.
 */
package jp.r246.twicca.timelines.persist;

import java.util.ArrayList;

public interface LoadCallback {

	// エラーが起きたらempty と falseを渡す
	void onLoaded(boolean result, ArrayList items);
	
}
