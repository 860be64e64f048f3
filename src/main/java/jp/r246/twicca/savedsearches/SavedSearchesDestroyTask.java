/*
 * Deletes each SavedSearch in the given list by posting a signed request to its destroy endpoint
 * on a background thread, and returns the deleted searches parsed from the responses. Each success
 * removes the returned id from the shared SavedSearchCache before the next request, so a later
 * failure returns null while earlier removals from the cache stay in place.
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

public final class SavedSearchesDestroyTask extends AsyncTask
{
	private SavedSearchesDestroyCallback callback;
	private OAuthSigner client;
	
	
	/*
	 * constructor
	 */
	
	public SavedSearchesDestroyTask(SavedSearchesDestroyCallback callback, OAuthSigner client)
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
		return destroySearches((ArrayList[])params);
	}
	
	private ArrayList destroySearches(ArrayList... queries)
	{
		// Only the first argument is read; the dialog passes exactly one list.
		ArrayList queryList = queries[0];
		
		HttpClient httpClient = null;
		HttpResponse2 response = null;
		SavedSearch savedSearch;
		
		SavedSearchCache cache = SavedSearchCache.getInstance();
		ArrayList result = new ArrayList();
		int count = queryList.size();
		short i = 0;
		
		String url;
		BufferedReader reader;
		StringBuffer json;
		String line;

		try
		{
			while (i < count)
			{
				OAuthSigner signedClient = this.client.copy();
				
				// POST
				url = TwitterEndpoints.savedSearchDestroyUrl(((SavedSearch)queryList.get(i)).id);
				httpClient = new HttpClient();
				response = httpClient.post(url, signedClient.buildParameterList("POST", url));
				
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
					
					savedSearch = TweetParser.parseSavedSearch(new JSONObject(json.toString()));
					// Removes by the id in the response, not the id that was requested.
					cache.removeSearch(savedSearch.id);
					result.add(savedSearch);
				}
				else
				{
					// A single non-success response aborts the whole batch; the finally block
					// still disconnects this client before null is returned.
					return null;
				}
				
				httpClient.disconnect();
				++i;
			}
		}
		catch (Exception e)
		{
			// An exception discards the partial list, so the callback gets null just as for a
			// failed response.
			result = null;
		}
		finally
		{
			try{httpClient.disconnect();}catch(Exception e){}
		}
		
		return result;
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		// Runs on the UI thread and hands the list, or null, straight to the callback.
		ArrayList results = (ArrayList)result;
		this.callback.onDestroyResult(results);
	}
}
