/*
 * Fetches one page of lists from a signed GET URL passed to execute. It reports progress, the
 * page's cursor, the parsed lists and the caller's listType to a ListsCallback. fetchLists
 * performs the request and reads the body, and parseLists picks out the array and cursor and
 * converts each entry. Progress climbs from 250 to 4500 while loading, then from 5000 towards
 * 10000 while parsing. onPostExecute sets the cursor before delivering the lists, so the callback
 * already has it when onListsLoaded runs.
 */
package jp.r246.twicca.lists;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FetchListsTask extends AsyncTask {
	/**
	 * Passed back unchanged with the results, so one callback can tell which kind of list request
	 * finished.
	 */
	protected int listType;

	private ListsCallback callback;
	private OAuthSigner requestBuilder;

	private ArrayList lists;
	/**
	 * Stays 0 when the request fails or the response is a bare array.
	 */
	private long nextCursor;

	public FetchListsTask(ListsCallback callback,
			OAuthSigner requestBuilder, int listType) {
		super();
		this.callback = callback;
		this.requestBuilder = requestBuilder;
		this.listType = listType;
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		// The first execute argument must be the unsigned endpoint URL.
		return fetchLists((String) objects[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		Integer status = (Integer) result;
		callback.setNextCursor(nextCursor);
		callback.onListsLoaded(status.intValue(), lists, listType);
		callback.setProgressComplete();
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		Integer[] progressLevels = (Integer[]) values;
		callback.setProgressLevel(progressLevels[0].intValue());
	}

	private Integer fetchLists(String... urls) {
		publishProgress(new Integer[] { 250 });
		HttpClient client = null;
		int responseCode;
		try {
			client = new HttpClient();
			String signedUrl = requestBuilder.buildSignedUrl("GET",
					urls[0]);
			HttpResponse2 response = client.get2(signedUrl);
			publishProgress(new Integer[] { 500 });
			RateLimitMonitor.getInstance().track(response);
			publishProgress(new Integer[] { 1000 });
			// Non-success codes are returned as they are, with lists left null.
			responseCode = response.statusCode;
			if(response.isSuccess()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.content, "UTF-8"), 8192);
				StringBuffer responseBuf = new StringBuffer();
				String line;
				while((line = reader.readLine()) != null) {
					responseBuf.append(line);
				}
				publishProgress(new Integer[] { 4000 });
				reader.close();
				lists = parseLists(responseBuf.toString());
			}
		} catch (Exception e) {
			// This also covers JSON errors thrown from parseLists.
			responseCode = 999;
			e.printStackTrace();
		} finally {
			try {
				client.disconnect();
			} catch (Exception ignore) {
			}
		}

		return Integer.valueOf(responseCode);
	}

	private ArrayList parseLists(String response) throws JSONException {
		ArrayList lists = new ArrayList();

		JSONArray listsJson;
		if (TwitterEndpoints.usesApi11()) {
			// API 1.1 may return either a bare array, which has no paging, or an object holding
			// next_cursor and lists. API 1 responses always use the object form.
			if (response.startsWith("[")) {
				listsJson = new JSONArray(response);
				// A cursor of 0 tells the callback there is no further page.
				nextCursor = 0L;
			} else {
				JSONObject root = new JSONObject(response);
				nextCursor = root.getLong("next_cursor");
				listsJson = root.getJSONArray("lists");
			}
		} else {
			JSONObject root = new JSONObject(response);
			nextCursor = root.getLong("next_cursor");
			listsJson = root.getJSONArray("lists");
		}

		publishProgress(new Integer[] { 4500 });
		int totalLists = listsJson.length();
		for (short i = 0; i < totalLists; i++) {
			publishProgress(new Integer[] { (int) Math
					.round((double) i / totalLists * 5000.0) + 5000 });
			// Null entries are skipped, so the result can be shorter than the array.
			if (!listsJson.isNull(i)) {
				TwitterList list = TweetParser.parseUserList(listsJson
						.getJSONObject(i));
				lists.add(list);
			}
		}

		return lists;
	}
}
