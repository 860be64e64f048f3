package jp.r246.twicca.trends;

import java.util.ArrayList;

/**
 * トレンド取得リスナー
 *
 */
public interface TrendsListener {
	/**
	 * トレンド取得完了時に呼び出されます
	 * @param statusCode HTTPリクエストステータス
	 * @param trends トレンドリスト
	 * @param time 取得時刻
	 */
	public void onTrendsLoaded(int statusCode, ArrayList<Trend> trends, long time);
}
