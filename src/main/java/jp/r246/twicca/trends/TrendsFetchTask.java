/*
 * Fetches trends on a background thread. The URL given to execute is signed by the OAuthSigner,
 * fetched and reported to the rate-limit monitor, and on success its body is handed as text to
 * parseTrends. onPostExecute then passes the status, the collected trends and the current time to
 * the TrendsListener, and subclasses override parseTrends for other JSON layouts and add to the
 * protected list.
 */
package jp.r246.twicca.trends;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トレンド取得タスク
 *
 */
public class TrendsFetchTask extends AsyncTask<Object, Void, Integer> {
	private TrendsListener listener;
	private OAuthSigner request;
    protected ArrayList<Trend> trends;
	
	public TrendsFetchTask(TrendsListener listener, OAuthSigner request) {
		this.listener = listener;
		this.request = request;
		trends = new ArrayList<Trend>();
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The time is taken here after the fetch, and the dialogs store it as the cache timestamp.
		listener.onTrendsLoaded(result, trends, System.currentTimeMillis());
	}

	@Override
	protected Integer doInBackground(Object... params) {
		return fetch((String[])params);
	}

	private Integer fetch(String... params) {
		// The status stays 999 unless a response arrives, and any exception, including a parse
		// failure after a success status, resets it to 999.
		int status = 999;
		HttpClient http = null;

		try {
			String requestUrl = request.buildSignedUrl("GET", params[0]);
			http = new HttpClient();
			HttpResponse2 res = http.get2(requestUrl);
			status = res.statusCode;
			
			RateLimitMonitor.getInstance().track(res);

			if (res.isSuccess()) {
				BufferedReader buf = new BufferedReader(new InputStreamReader(res.content, "UTF-8"), 8192);
				StringBuffer jsonString = new StringBuffer();
				String line;
				while ((line = buf.readLine()) != null) {
					jsonString.append(line);
				}
				buf.close();
				parseTrends(jsonString.toString());
			}
		} catch (Exception e) {
			status = 999;
		} finally {
			try { http.disconnect(); } catch (Exception e) {}
		}

		return status;
	}
	
	protected void parseTrends(String json) throws JSONException {
		JSONObject res = new JSONObject(json);
		JSONObject trends = res.getJSONObject("trends");
		// Only the first key of the "trends" object is read; for example,
		// {"trends":{"k":[{...},null]}} yields one trend.
		final String key = (String)trends.keys().next();
		JSONArray array = trends.getJSONArray(key);
		int j = array.length();

		for (int i = 0; i < j; i++) {
			if (!array.isNull(i)) {
				this.trends.add(TweetParser.parseTrend(array.getJSONObject(i)));
			}
		}
	}
}
