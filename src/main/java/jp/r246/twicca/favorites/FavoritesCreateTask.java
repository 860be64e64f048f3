/*
 * Adds a list of tweets to the user's favorites in the background, one POST per tweet, then
 * reports back to the FavoritesCreateDialog that started it. doInBackground keeps the input list
 * in the tweets field and collects only the tweets whose request succeeded. onPostExecute compares
 * the two sizes to choose between full success, partial success and failure. Each success also
 * updates the matching tweet in the cached home and mentions lists.
 */
package jp.r246.twicca.favorites;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model.TweetList;

public final class FavoritesCreateTask extends AsyncTask<ArrayList<? extends Tweet>, Integer, ArrayList<Tweet>> {

    private FavoritesCreateDialog dialog;
    private OAuthSigner user;
    private ArrayList<? extends Tweet> tweets;

    public FavoritesCreateTask(FavoritesCreateDialog dialog, OAuthSigner user) {
        this.dialog = dialog;
        this.user = user;
    }

    @Override
    protected final ArrayList<Tweet> doInBackground(ArrayList<? extends Tweet>... wrapper) {
        // Only the first argument is used. The list is kept in a field because onPostExecute needs
        // its size.
        tweets = wrapper[0]; // Array of one
        TweetList home = TweetList.getInstance(0);
        TweetList mentions = TweetList.getInstance(1);

        // run on http
        HttpClient client = new HttpClient();
        HttpResponse2 res;
        String url;
        Long tweetId;
        int count;
        short i;
        ArrayList<Tweet> ret = new ArrayList<Tweet>();
        Tweet tweet;
        Tweet target;
        try {
            // iterate over the statuses
            for (count = tweets.size(), i = 0; i < count; i++) {
                tweet = tweets.get(i);
                // For a retweet, the id of the retweeted original is sent, so the original tweet
                // is the one favorited.
                tweetId = tweet.retweetedStatus != null ? tweet.retweetedStatus.tweetId : tweet.tweetId;

                // Each request gets its own signer from user.copy(). The id parameter is added to
                // that signer rather than to user.
                OAuthSigner signer = user.copy();

                // post request
                if (TwitterEndpoints.usesApi11()) {
                    signer.addParameter("id", String.valueOf(tweetId));
                    url = TwitterEndpoints.favoritesCreateUrl();
                    res = client.post(url, signer.buildParameterList("POST", url));
                } else {
                    url = TwitterEndpoints.favoriteCreateUrl(tweetId);
                    res = client.post(url, signer.buildParameterList("POST", url));
                }

                // Only successful requests add to ret, so a shorter ret tells onPostExecute that
                // some tweets failed. When findById gives null, the assignment throws
                // NullPointerException. That exception is caught, so a tweet absent from one
                // cached list is skipped there.
                if (res.isSuccess()) {
                    ret.add(tweet);
                    try {
                        target = home.findById(tweetId);
                        target.retweeted = true;
                    } catch (NullPointerException e) {
                        // not in this timeline
                    }
                    try {
                        target = mentions.findById(tweetId);
                        target.retweeted = true;
                    } catch (NullPointerException e) {
                        // not in this timeline
                    }
                }

                // clean up
                client.disconnect();
            }
        } catch (Exception e) {
            // Any exception, such as a network failure, drops the results gathered so far. A null
            // return makes onPostExecute report failure with no result.
            ret = null;
        } finally {
            // Finish HTTP connection.
            try { client.disconnect(); } catch (Exception e) {}
        }

        return ret;
    }

    /**
     * Runs on the UI thread. A null list shows a toast and finishes with no result set. Equal
     * sizes return RESULT_OK with every tweet. Fewer successes, for example 2 of 3, show the
     * failure toast yet still return RESULT_OK carrying only those 2 tweets.
     */
    @Override
    protected final void onPostExecute(ArrayList<Tweet> statuses) {
        FavoritesCreateDialog activity = dialog;
        ArrayList<? extends Tweet> targets = tweets;
        if (statuses == null) {
            // unknown error
            Toast.makeText(activity, activity.getString(R.string.FAILED_TO_ADD_TO_FAVORITE), Toast.LENGTH_SHORT).show();
            activity.finish();
        } else if (targets.size() == statuses.size()) {
            // everything is ok
            Intent data = new Intent();
            data.putExtra("jp.r246.twicca.STATUSES", statuses);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            // there are some errors
            Toast.makeText(activity, activity.getString(R.string.FAILED_TO_ADD_TO_FAVORITE), Toast.LENGTH_SHORT).show();
            Intent data = new Intent();
            data.putExtra("jp.r246.twicca.STATUSES", statuses);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

}
