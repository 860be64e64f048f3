/*
 * Holds one shared list of trend-search locations and a flag telling whether it has been filled;
 * clear empties the list and resets the flag together.
 */
package jp.r246.twicca.trends;

import java.util.ArrayList;

/**
 *  検索可能地域キャッシュ
 *  
 */
public final class AvailableLocationCache {
	/** 検索可能地域キャッシュ格納リスト */
	ArrayList<Location2> locations;
	/** 検索可能地域キャッシュ取得済みフラグ */
	boolean loaded;
	/** インスタンス */
	static AvailableLocationCache instance;

	AvailableLocationCache() {
		locations = new ArrayList<Location2>();
		loaded = false;
	}

	/**
	 * キャッシュをクリアします
	 */
	public final void clear() {
		locations.clear();
		loaded = false;
	}
}
