/*
 * Undoes retweets by deleting the given statuses one by one, each signed with its own copy of the
 * session. Every status that was deleted, or was already gone, is removed from three cached
 * TweetLists. The given list and the list of deleted statuses, or null on any exception, are
 * passed to the RetweetCallback on the UI thread.
 */
package jp.r246.twicca.statuses;

import android.os.AsyncTask;

import java.util.ArrayList;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model.TweetList;

public final class RetweetFilterTask extends AsyncTask {
	private RetweetCallback listener;
	private OAuthSigner session;
	private ArrayList statuses;
	
	public RetweetFilterTask(RetweetCallback listener, OAuthSigner session) {
		this.listener = listener;
		this.session = session;
	}
	
	/**
	 * Deletes each given status (undoing a retweet) and removes it from the cached lists.
	 */
	private ArrayList destroyStatuses(ArrayList... arg) {
		statuses = arg[0];
		// The lists are fetched once before the loop. A NullPointerException from any removal is
		// ignored, so one list failing does not stop the others.
		TweetList homeList = TweetList.getInstance(0);
		TweetList mentionsList = TweetList.getInstance(1);
		TweetList userFavoritesList = TweetList.getInstance(3);
		
		ArrayList deletedStatuses = new ArrayList();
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
				oauthRequest = this.session.copy();
				
				String url = TwitterEndpoints.statusDestroyUrl(tweet.tweetId);
				client = new HttpClient();
				response = client.post(url,oauthRequest.buildParameterList("POST", url));
				
				// A 404 counts as deleted, since the status no longer exists on the server.
				if (response.isSuccess() || response.statusCode == HttpResponse2.statusNotFound)
				{
					deletedStatuses.add(tweet);
					
					try
					{
						homeList.removeById(tweet.tweetId);
					}
					catch(NullPointerException ignore) {}
					try
					{
						userFavoritesList.removeById(tweet.tweetId);
					}
					catch(NullPointerException ignore) {}
					try
					{
						mentionsList.removeById(tweet.tweetId);
					}
					catch(NullPointerException ignore) {}
				}
				client.disconnect();
			}
		}
		catch(Exception ex)
		{
			// One exception discards the whole result, even for statuses already deleted and
			// removed from the lists.
			deletedStatuses = null;
		}
		finally
		{
			try {
				client.disconnect();
			} catch (Exception e) {
			}
			client = null;
		}
		
		return deletedStatuses;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return destroyStatuses((ArrayList[])params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		ArrayList deleted = (ArrayList)result;
		// The listener must handle deleted being null.
		this.listener.onRetweetResult(statuses, deleted);
	}
}
