package jp.r246.twicca.trends;

import java.io.Serializable;

/**
 *  トレンド情報
 *
 */
public final class Trend implements Serializable {
	/** トレンド名 */
	public String name;
	/** トレンドクエリ */
	public String query;
}
