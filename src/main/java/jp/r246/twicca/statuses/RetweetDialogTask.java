/*
 * Retweets a list of statuses in the background for StatusesRetweetDialog, then finishes that
 * activity. Each tweet is posted with its own copy of the signing session, and each successful
 * response is parsed into a Tweet. onPostExecute compares how many came back with how many were
 * given and picks the toast and result to match.
 */
package jp.r246.twicca.statuses;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONObject;

public final class RetweetDialogTask extends AsyncTask {
	private StatusesRetweetDialog dialog;
	private OAuthSigner session;
	private ArrayList statuses;
	
	public RetweetDialogTask(StatusesRetweetDialog activity, OAuthSigner session) {
		this.dialog = activity;
		this.session = session;
	}
	
	/**
	 * Only the first list passed to execute is used. It is kept in a field so onPostExecute can
	 * compare counts.
	 */
	private ArrayList retweetStatuses(ArrayList... arg) {
		statuses = arg[0];
		ArrayList retweetedStatuses = new ArrayList();
		HttpClient client = null;
		
		try
		{
			Tweet tweet = null;
			OAuthSigner oauthRequest = null;
			HttpResponse2 response = null;
			
			int count = statuses.size();
			for (short i = 0; i < count; i++)
			{
				tweet = (Tweet)statuses.get(i);
				// When a tweet is itself a retweet, the request targets the status it wraps.
				if (tweet.retweetedStatus != null)
					tweet = tweet.retweetedStatus;
				// Each request is signed with a fresh copy, so parameters from one request never
				// reach the next.
				oauthRequest = this.session.copy();
				
				String url = TwitterEndpoints.retweetUrl(tweet.tweetId);
				client = new HttpClient();
				response = client.post(url,oauthRequest.buildParameterList("POST", url));
				
				// Failed retweets are skipped; the result then holds fewer tweets than the input,
				// and the error shows.
				if (response.isSuccess())
				{
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(
									response.content,"UTF-8"),
									8192);
					String line = null;
					StringBuffer jsonbuffer = new StringBuffer();
					while ((line = reader.readLine()) != null)
					{
						jsonbuffer.append(line);
					}
					reader.close();
					
					JSONObject json = new JSONObject(jsonbuffer.toString());
					Tweet parsedTweet = TweetParser.parseStatusWithQuotes(json,false);
					if (parsedTweet != null)
						retweetedStatuses.add(parsedTweet);
				}
				client.disconnect();
			}
		}
		catch(Exception ex)
		{
			// An exception anywhere drops all results; onPostExecute then shows the error and
			// finishes without setting a result.
			retweetedStatuses = null;
		}
		finally
		{
			// Disconnects the last client again; an empty list leaves client null, and the
			// resulting exception is swallowed.
			try {
				client.disconnect();
			} catch(Exception ignore) {}
			client = null;
		}
		
		return retweetedStatuses;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return retweetStatuses((ArrayList[])params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		ArrayList<Tweet> newStatuses = (ArrayList<Tweet>)result;
		
		final StatusesRetweetDialog dialog = this.dialog;
		final ArrayList statuses = this.statuses;
		
		// Nothing retweeted is a failure like an exception: the error shows and no result is set.
		if (newStatuses == null || newStatuses.isEmpty())
		{
			Toast.makeText(dialog, R.string.FAILED_TO_RETWEET, Toast.LENGTH_SHORT).show();
			dialog.finish();
		}
		else if (statuses.size() == newStatuses.size())
		{
			Intent intent = new Intent();
			intent.putExtra("jp.r246.twicca.STATUSES", newStatuses);
			dialog.setResult(Activity.RESULT_OK, intent);
			dialog.finish();
		}
		else
		{
			Toast.makeText(dialog, R.string.FAILED_TO_RETWEET, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("jp.r246.twicca.STATUSES", newStatuses);
			dialog.setResult(Activity.RESULT_OK, intent);
			dialog.finish();
		}
	}
}
