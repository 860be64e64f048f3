/*
 * Reads trends from a top-level JSON array by taking the "trends" array of its first element and
 * skipping null entries. The request, fetch and callback are inherited from TrendsFetchTask.
 */
package jp.r246.twicca.trends;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トレンド取得タスク
 *
 */
public final class LegacyTrendsFetchTask extends TrendsFetchTask {
	public LegacyTrendsFetchTask(TrendsListener listener, OAuthSigner request) {
		super(listener, request);
	}

	@Override
	protected final void parseTrends(String json) throws JSONException {
		JSONArray results = new JSONArray(json);
		// An empty array throws here, and fetch then reports 999.
		JSONObject result = results.getJSONObject(0);
		JSONArray array = result.getJSONArray("trends");
		int j = array.length();

		for (int i = 0; i < j; i++) {
			if (!array.isNull(i)) {
				this.trends.add(TweetParser.parseTrend(array.getJSONObject(i)));
			}
		}
	}
}
