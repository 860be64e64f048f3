/*
 * Keeps one trend cache per kind (current, today, week, location), each created lazily by
 * getInstance and held in a static field for the life of the process. A cache holds the trend list
 * and the time it was fetched; clear resets both, and isFresh compares that time with the clock.
 */
package jp.r246.twicca.trends;

import java.util.ArrayList;

/**
 *  トレンドキャッシュ
 *  
 */
public final class TrendsCache {
	/** トレンド取得種別 現在のトレンド */
	public static int TYPE_CURRENT = 1;
	/** トレンド取得種別 今日のトレンド */
	public static int TYPE_TODAY = 2;
	/** トレンド取得種別 週間のトレンド */
	public static int TYPE_WEEK = 3;
	/** トレンド取得種別 検索地域別のトレンド */
	public static int TYPE_LOCATION = 4;

	/** インスタンス（現在のトレンド） */
	private static TrendsCache currentInstance;
	/** インスタンス（今日のトレンド） */
	private static TrendsCache todayInstance;
	/** インスタンス（週間のトレンド） */
	private static TrendsCache weekInstance;
	/** インスタンス（検索地域別のトレンド） */
	private static TrendsCache locationInstance;
	
	/** トレンドキャッシュ格納リスト */
	ArrayList<Trend> trends;
	/** トレンド取得時刻 */
	long timestamp;

	/**
	 * コンストラクタ
	 */
	private TrendsCache() {
		trends = new ArrayList<Trend>();
		// -1 means never fetched, and isFresh is false then because -1 plus fifteen minutes is far
		// below the current time.
		timestamp = -1;
	}
	
	/**
	 * インスタンスを取得します
	 * @param type トレンド取得種別
	 * @return インスタンス
	 */
	public static TrendsCache getInstance(int type) {
		if (type == TYPE_CURRENT) {
			if (TrendsCache.currentInstance == null) {
				TrendsCache.currentInstance = new TrendsCache();
			}
			return TrendsCache.currentInstance;
		} else if (type == TYPE_TODAY) {
			if (TrendsCache.todayInstance == null) {
				TrendsCache.todayInstance = new TrendsCache();
			}
			return TrendsCache.todayInstance;
		} else if (type == TYPE_WEEK) {
			if (TrendsCache.weekInstance == null) {
				TrendsCache.weekInstance = new TrendsCache();
			}
			return TrendsCache.weekInstance;
		} else if (type == TYPE_LOCATION) {
			if (TrendsCache.locationInstance == null) {
				TrendsCache.locationInstance = new TrendsCache();
			}
			return TrendsCache.locationInstance;
		} else {
			// Any other type value yields null.
			return null;
		}
	}
	
	/**
	 * キャッシュをクリアします
	 */
	public final void clear() {
		trends.clear();
		timestamp = -1;
	}

	/**
	 * トレンドを追加します
	 * @param trend トレンド情報
	 */
	public final void addTrend(Trend trend) {
		trends.add(trend);
	}

	/**
	 * 取得済みトレンドデータが現時刻を基準に新鮮か判断します
	 * @return 取得済みトレンドデータが15分以内に取得されたものの場合は true を返します
	 */
	public final boolean isFresh() {
		// 15 * 60 * 1000 = 900000 ms, so a timestamp of T stays fresh while the clock reads below
		// T + 900000.
		return ((timestamp + (15 * 60 * 1000)) > System.currentTimeMillis());
	}
}
