/*
 * Fetches the user's saved searches with one signed GET on a background thread, records the
 * response with RateLimitMonitor and parses the JSON array into SavedSearch objects. The HTTP
 * status code becomes the task's result while the parsed list is kept in a field, so onPostExecute
 * hands both to the callback on the UI thread.
 */
package jp.r246.twicca.savedsearches;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONArray;

public final class SavedSearchesLoadTask extends AsyncTask
{
	private SavedSearchLoadCallback callback;
	private OAuthSigner client;
	
	/**
	 * Filled on the background thread and read in onPostExecute; it stays empty unless the
	 * response succeeded, and can be partly filled if parsing throws midway.
	 */
	private ArrayList results;
	
	
	/*
	 * constructor
	 */
	
	public SavedSearchesLoadTask(SavedSearchLoadCallback callback, OAuthSigner client)
	{
		this.callback = callback;
		this.client = client;
		
		this.results = new ArrayList();
	}

	
	/*
	 * from AsyncTask
	 */
	
	@Override
	protected final Object doInBackground(Object[] params)
	{
		return loadSearches();
	}
	
	private Integer loadSearches()
	{
		BufferedReader reader;
		StringBuffer json;
		String line;
		
		JSONArray array;
		int length;
		int i;

		HttpClient httpClient = null;
		HttpResponse2 response = null;
		
		// 999 stays the result when the request throws before a status is read, and replaces a
		// real status on any later exception, so the caller sees a non-200 code either way.
		int result = 999;

		try
		{
			// GET
			String url = this.client.buildSignedUrl("GET", TwitterEndpoints.savedSearchesUrl());
			httpClient = new HttpClient();
			response = httpClient.get2(url);
			// The status is taken before the success check, so a failed request still reports its
			// own code.
			result = response.statusCode;
			RateLimitMonitor.getInstance().track(response);
			
			// Connection
			if (response.isSuccess())
			{
				reader = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
	     		json = new StringBuffer();
				while ((line = reader.readLine()) != null)
				{
	     			json.append(line);
	     		}
				reader.close(); // stream close
				
				array = new JSONArray(json.toString());
				length = array.length();
				
				for (i = 0; i < length; i++)
				{
					// Null entries in the array are skipped rather than parsed.
					if (!array.isNull(i))
					{
						this.results.add(TweetParser.parseSavedSearch(array.getJSONObject(i)));
					}
				}
			}
		}
		catch (Exception e)
		{
			result = 999;
		}
		finally
		{
			// Errors on disconnect, including a null client when building the URL threw, are
			// ignored so they cannot change the result.
			try{httpClient.disconnect();}catch(Exception e){}
		}

		return Integer.valueOf(result);
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		int resultCode = ((Integer)result).intValue();
		this.callback.onSearchesLoaded(resultCode, this.results);
	}
}
