/*
 * Loads one list's details in the background and passes the status code and the parsed list to a
 * ListModifiedCallback. fetchList adds the identifying parameters to the signer, signs a GET to
 * the list-show endpoint, records the response with the rate-limit monitor, and parses the body
 * only on success. The list field is written on the worker thread and read in onPostExecute, so it
 * stays null when the request or parsing fails.
 */
package jp.r246.twicca.lists;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONObject;

public final class FetchListTask extends AsyncTask {

	private ListModifiedCallback callback;
	private OAuthSigner requestBuilder;

	private long listId;
	private String ownerScreenName = null, slug = null;
	private TwitterList list;

	public FetchListTask(ListModifiedCallback callback,
			OAuthSigner requestBuilder, String ownerScreenName, String slug) {
		super();
		this.callback = callback;
		this.requestBuilder = requestBuilder;
		this.ownerScreenName = ownerScreenName;
		this.slug = slug;
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		return fetchList();
	}

	@Override
	protected void onPostExecute(Object result) {
		Integer status = (Integer) result;
		callback.onListModified(status, list);
	}

	private Integer fetchList() {
		publishProgress(new Integer[] { 250 });
		int responseCode;
		HttpClient client = null;
		try {
			// A null owner name selects lookup by list_id; otherwise owner_screen_name and slug
			// identify the list.
			if (ownerScreenName == null) {
				requestBuilder.addParameter("list_id", String.valueOf(listId));
			} else {
				requestBuilder.addParameter("owner_screen_name",
						ownerScreenName);
				requestBuilder.addParameter("slug", slug);
			}
			client = new HttpClient();
			// The parameters are added before signing so they are already in the signer when the
			// URL is built.
			String signedUrl = requestBuilder.buildSignedUrl(
					"GET", TwitterEndpoints.listShowUrl());
			HttpResponse2 response = client.get2(signedUrl);
			publishProgress(new Integer[] { 1000 });
			responseCode = response.statusCode;
			RateLimitMonitor.getInstance().track(response);
			if (response.isSuccess()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						response.content, "UTF-8"), 8192);
				StringBuffer responseBuf = new StringBuffer();
				String line;
				while ((line = reader.readLine()) != null) {
					responseBuf.append(line);
				}
				reader.close();
				list = TweetParser.parseUserList(new JSONObject(
						responseBuf.toString()));
			}
		} catch (Exception e) {
			// 999 marks any exception. This includes a JSON failure after a successful response,
			// in which case list stays null.
			responseCode = 999;
		} finally {
			try {
				// client is null if the exception came before it was created; the resulting
				// exception is swallowed here.
				client.disconnect();
			} catch (Exception ignore) {
			}
		}

		return Integer.valueOf(responseCode);
	}
}
