/*
 * Posts a new status in the background and reports the HTTP status code and the parsed tweet to a
 * StatusSentCallback. Parameters are added straight onto the given session before signing. A
 * duplicate-status 403 is reported as success. The callback is skipped if the task was cancelled.
 */
package jp.r246.twicca.statuses;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONObject;

public final class StatusUpdateTask extends AsyncTask {

	private OAuthSigner session;
	private StatusSentCallback listener;
	private boolean cancelled = false;
	private Tweet sentStatus;
	
	public StatusUpdateTask(StatusSentCallback listener, OAuthSigner session){
		this.listener = listener;
		this.session = session;
	}
	
	/**
	 * Expects exactly four strings, in this order: text, reply-to id, latitude, longitude. The
	 * last three may be null.
	 */
	private Integer postStatus(String... param) {
		String status = param[0];
		String inReplyTo = param[1];
		String lat = param[2];
		String lon = param[3];
		
		Integer responseCode = null;
		HttpClient client = null;
		HttpResponse2 response = null;
		
		sentStatus = null;
		client = new HttpClient();
		try {
			session.addParameter("wrap_links", "1");
			session.addParameter("status", status);
			if (inReplyTo != null) {
				session.addParameter("in_reply_to_status_id", inReplyTo);
			}
			// Location is sent only when both coordinates are given.
			if (lat != null && lon != null) {
				session.addParameter("lat", lat);
				session.addParameter("long", lon);
			}
			
			String url = TwitterEndpoints.statusUpdateUrl();
			response = client.post(url,session.buildParameterList("POST", url));
			if (response.isSuccess()) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(
								response.content, "UTF-8"), 8192);
				
				String line = null;
				StringBuffer sb = new StringBuffer();
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				
				JSONObject json = new JSONObject(sb.toString());
				sentStatus = TweetParser.parseStatusWithQuotes(json,false);
			}
			else if (response.statusCode == HttpResponse2.statusForbidden) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(
								response.content, "UTF-8"), 8192);
				
				String line = null;
				StringBuffer sb = new StringBuffer();
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				
				JSONObject json = new JSONObject(sb.toString());
				if (json.has("error") && "Status is a duplicate.".equals(json.getString("error")))
					response.statusCode = HttpResponse2.statusOk;
			}
		} catch (Exception e) {
			response = null;
			e.printStackTrace();
		} finally {
			try {
				client.disconnect();
			} catch (Exception ignore) {}
		}
		
		// 999 marks an exception, as opposed to a code the server returned.
		responseCode = (response == null) ? 999 : response.statusCode;
		
		return responseCode;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return postStatus((String[])params);
	}
	
	@Override
	protected final void onCancelled() {
		// Recorded so that onPostExecute can skip the callback.
		this.cancelled = true;
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Integer responseCode = (Integer)result;
		
		if (this.cancelled) return;
		this.listener.onStatusSent(responseCode, this.sentStatus);
	}
}
