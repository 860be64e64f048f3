package jp.r246.twicca.trends;

import java.util.ArrayList;

/**
 * 検索可能地域情報取得リスナー
 * 
 */
public interface AvailableLocationListener {
	/**
	 * 検索可能地域情報取得完了時に呼び出されます
	 * @param statusCode HTTPリクエストステータス
	 * @param locations 検索可能地域リスト
	 */
	public void onLocationsLoaded(int statusCode, ArrayList<Location2> locations);
}
