package jp.r246.twicca.blocks;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model.TweetList;

/**
 * Blocks or unblocks (by the endpoint given) each user, one POST per user, then finishes the
 * dialog with RESULT_OK when every request succeeded.
 */
public final class BlocksTask extends AsyncTask<ArrayList<Tweet>, Void, ArrayList<Tweet>> {
    private Activity dialog;
    private OAuthSigner client;
    private String endPoint;
    private ArrayList<Tweet> users;

    public BlocksTask(Activity dialog, OAuthSigner client, String endPoint) {
        this.dialog = dialog;
        this.client = client;
        this.endPoint = endPoint;
    }

    @Override
    protected final ArrayList<Tweet> doInBackground(ArrayList<Tweet>... params) {
        users = params[0];
        ArrayList<Tweet> done = new ArrayList<Tweet>();
        HttpClient httpClient = null;
        try {
            for (int i = 0; i < users.size(); i++) {
                Tweet user = users.get(i);
                // A copy per user, so user_id parameters do not pile up.
                OAuthSigner params2 = client.copy();
                params2.addParameter("user_id", String.valueOf(user.userId));
                httpClient = new HttpClient();
                HttpResponse2 res = httpClient.post(endPoint, params2.buildParameterList("POST", endPoint));
                // A failed request is not retried; the missing user makes the counts differ, which
                // gives RESULT_CANCELED.
                if (res.isSuccess()) {
                    done.add(user);
                }
                httpClient.disconnect();
            }
        } catch (Exception e) {
            // Any exception drops the partial results and yields null.
            done = null;
        } finally {
            try {
                // Disconnects the last client again; with no users httpClient is null, and the
                // exception is swallowed.
                httpClient.disconnect();
            } catch (Exception e) {
            }
        }
        return done;
    }

    @Override
    protected final void onPostExecute(ArrayList<Tweet> result) {
        // An empty list counts as success: zero done equals zero asked.
        if (result != null && result.size() == users.size()) {
            // The cached home timeline may hold tweets of a blocked user, so it is cleared.
            TweetList.getInstance(0).tweets.clear();
            dialog.setResult(Activity.RESULT_OK);
        } else {
            dialog.setResult(Activity.RESULT_CANCELED);
        }
        // Finishes the dialog in every case, so the caller always gets a result.
        dialog.finish();
    }
}
