/*
 * Fetches the trend locations on a background thread and hands the HTTP status and the parsed list
 * to an AvailableLocationListener on the UI thread. The signed GET goes to the available-trends
 * endpoint, and TweetParser turns each non-null element of the JSON array into one Location2.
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
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONArray;

/**
 *  検索可能地域取得タスク
 * 
 */
public final class LocationsFetchTask extends AsyncTask {
	private AvailableLocationListener listener;
	private OAuthSigner request;

	private ArrayList<Location2> locations;

	public LocationsFetchTask(AvailableLocationListener listener, OAuthSigner request) {
		this.listener = listener;
		this.request = request;
		locations = new ArrayList<Location2>();
	}

	@Override
	protected final void onPostExecute(Object obj) {
		Integer param = (Integer)obj;
		listener.onLocationsLoaded(param, locations);
	}

	@Override
	protected final Object doInBackground(Object... args) {
		return fetchLocations();
	}

	private Integer fetchLocations() {
		// The status stays 999 unless a response arrives. Any exception, including one while
		// parsing after a success status, also ends in 999, and the list keeps whatever was added
		// before the failure.
		int status = 999;
		HttpClient httpclient = null;

		try {
			String requestUrl = request.buildSignedUrl("GET", TwitterEndpoints.availableTrendsUrl());
			httpclient = new HttpClient();
			HttpResponse2 res = httpclient.get2(requestUrl);
			status = res.statusCode;
			// Every response is passed to the rate-limit monitor, whatever its status.
			RateLimitMonitor.getInstance().track(res);
			if (res.isSuccess()) {
				BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(res.content, "UTF-8"), 8192);
				StringBuffer jsonString = new StringBuffer();
				String line;
				// Lines are joined without separators, which the JSON parser accepts.
				while ((line = bufferedreader.readLine()) != null) {
					jsonString.append(line);
				}
				bufferedreader.close();
				JSONArray jsonarray = new JSONArray(jsonString.toString());
				int length = jsonarray.length();

				for (int i = 0; i < length; i++) {
					if (!jsonarray.isNull(i)) {
						locations.add(TweetParser.parseTrendLocation(jsonarray.getJSONObject(i)));
					}
				}
			}
		} catch (Exception exception) {
			status = 999;
		} finally {
			if (httpclient != null) {
				try { httpclient.disconnect(); } catch (Exception e) {}
			}
		}

		return Integer.valueOf(status);
	}
}
