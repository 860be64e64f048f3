/*
 * Posts each given query to the saved-search create endpoint, one signed request per query, on a
 * background thread and reports back on the UI thread. Each successful response is read as UTF-8
 * JSON, parsed into a SavedSearch and added to both the shared SavedSearchCache and the result
 * list unless the cache already contains it. A failed response skips that query and moves on; an
 * exception ends the loop and keeps whatever was collected so far.
 */
package jp.r246.twicca.savedsearches;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONObject;

/**
 * Creates a saved search for the query, sent whole.
 */
public final class SavedSearchesCreateTask extends AsyncTask
{
	private SavedSearchesCreateCallback callback;
	private OAuthSigner client;
	
	
	/*
	 * constructor
	 */
	
	public SavedSearchesCreateTask(SavedSearchesCreateCallback callback, OAuthSigner client)
	{
		this.callback = callback;
		this.client = client;
	}

	
	/*
	 * from AsyncTask
	 */
	
	@Override
	protected final Object doInBackground(Object[] params)
	{
		// The cast holds because execute was given a String array, which AsyncTask passes through
		// as this params array.
		return createSearches((String[])params);
	}
	
	private ArrayList createSearches(String... queries)
	{
		String[] queryList = queries;
		
		HttpClient httpClient = null;
		HttpResponse2 response = null;
		SavedSearch savedSearch;
		
		SavedSearchCache cache = SavedSearchCache.getInstance();
		ArrayList result = new ArrayList();
		int count = queryList.length;
		short i = 0;
		
		String url;
		BufferedReader reader;
		StringBuffer json;
		String line;

		try
		{
			while (i < count)
			{
				// 認証クライアントにクエリ文字を渡す
				OAuthSigner signedClient = this.client.copy();
				signedClient.addParameter("query", queryList[i]);
				
				// POST
				url = TwitterEndpoints.savedSearchCreateUrl();
				httpClient = new HttpClient();
				response = httpClient.post(url, signedClient.buildParameterList("POST", url));
				
				// Connection
				if (response.isSuccess())
				{
					// The body is joined line by line without line breaks, which JSONObject
					// accepts because breaks between JSON tokens are only whitespace.
					reader = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
		     		json = new StringBuffer();
					while ((line = reader.readLine()) != null)
					{
		     			json.append(line);
		     		}
					reader.close(); // stream close
					
					savedSearch = TweetParser.parseSavedSearch(new JSONObject(json.toString()));
					// キャッシュに追加されていなければキャッシュとリストに追加する
					if (!cache.searches.contains(savedSearch))
					{
						cache.addSearch(savedSearch);
						result.add(savedSearch);
					}
				}
				
				// Each pass disconnects its own client; the finally block disconnects the last one
				// again and swallows any error there, including the null client left when zero
				// queries were given.
				httpClient.disconnect();
				++i;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try{httpClient.disconnect();}catch(Exception e){}
		}
		
		// null when nothing was saved, so the dialog shows its failure notice.
		return result.isEmpty() ? null : result;
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		// Runs on the UI thread and hands the list, or null, straight to the callback.
		ArrayList results = (ArrayList)result;
		this.callback.onCreateResult(results);
	}
}
