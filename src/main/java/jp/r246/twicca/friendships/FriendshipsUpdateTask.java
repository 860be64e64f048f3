/*
 * Sends one signed friendship-update POST that sets the retweets flag for a user named by id or
 * screen name, on a background thread. sendUpdate returns an HTTP status or 999 and, on success,
 * parses the relationship JSON into the result field. onPostExecute hands both to the
 * RelationshipCallback unless the task was cancelled.
 */
package jp.r246.twicca.friendships;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONObject;

public final class FriendshipsUpdateTask extends AsyncTask {

    private RelationshipCallback listener;
    private OAuthSigner request;
    /**
     * Each constructor sets one of screenName and userId and leaves the other null.
     */
    private String screenName;
    private Long userId;
    /**
     * null means no retweets setting is sent.
     */
    private Boolean retweets;
    /**
     * Filled only after a successful response is parsed; stays null otherwise.
     */
    private Friendship result;

    public FriendshipsUpdateTask(RelationshipCallback listener, OAuthSigner request, Long userId, Boolean retweets) {
        super();
        this.listener = listener;
        this.screenName = null;
        this.userId = userId;
        this.retweets = retweets;
        this.request = request;
    }

    public FriendshipsUpdateTask(RelationshipCallback listener, OAuthSigner request, String screenName, Boolean retweets) {
        super();
        this.listener = listener;
        this.screenName = screenName;
        this.userId = null;
        this.retweets = retweets;
        this.request = request;
    }

    /**
     * The screen name is used when present, otherwise the user id; with neither, 999 is returned
     * before any request.
     */
    private Integer sendUpdate() {
        int statusCode = 200;
        if (this.screenName != null) {
            this.request.addParameter("screen_name", this.screenName);
        } else if (this.userId != null) {
            this.request.addParameter("user_id", String.valueOf(this.userId));
        } else {
            return 999;
        }

        // With no retweets value no request is made, and 200 is returned with result still null.
        if (this.retweets == null) {
            /* 200 OK */
        } else {
            if (this.retweets.booleanValue())
                this.request.addParameter("retweets", "true");
            else
                this.request.addParameter("retweets", "false");
            try {
                HttpClient client = new HttpClient();
                final String url = TwitterEndpoints.updateFriendshipUrl();
                // A non-success status is returned as it is, leaving result null.
                HttpResponse2 response = client.post(url, request.buildParameterList("POST", url));

                if (response.isSuccess()) {
                    BufferedReader breader = new BufferedReader(
                        new InputStreamReader(response.content, "UTF-8"), 8 * 1024);
                    StringBuffer sb = new StringBuffer();
                    String line;
                    while ((line = breader.readLine()) != null) {
                        sb.append(line);
                    }

                    breader.close();

                    JSONObject json = new JSONObject(sb.toString());
                    JSONObject source = json.getJSONObject("relationship").getJSONObject("source");
                    JSONObject target = json.getJSONObject("relationship").getJSONObject("target");

                    result = new Friendship();
                    result.targetFollowing = target.getBoolean("following");
                    result.targetFollowedBy = target.getBoolean("followed_by");
                    result.targetScreenName = target.getString("screen_name");
                    result.targetId = target.getLong("id");

                    result.canDm = source.getBoolean("can_dm");
                    // isNull is true both for a JSON null and for a missing key, so an absent
                    // want_retweets defaults to true, and absent marked_spam and blocking default
                    // to false.
                    if (source.isNull("want_retweets")) {
                        /* 省略された場合 */
                        result.wantRetweets = true;
                    }
                    else {
                        result.wantRetweets = source.getBoolean("want_retweets");
                    }
                    if (source.isNull("marked_spam")) {
                        /* 省略された場合 */
                        result.markedSpam = false;
                    }
                    else {
                        result.markedSpam = source.getBoolean("marked_spam");
                    }
                    if (source.isNull("blocking")) {
                        /* 省略された場合 */
                        result.blocking = false;
                    }
                    else {
                        result.blocking = source.getBoolean("blocking");
                    }
                    // getBoolean, getString and getLong throw when a key is missing, which the
                    // catch turns into 999.
                    result.sourceFollowing = source.getBoolean("following");
                    result.sourceFollowedBy = source.getBoolean("followed_by");
                    result.sourceScreenName = source.getString("screen_name");
                    result.sourceId = source.getLong("id");
                    // retweets is never null in this branch, so wantRetweets always ends up as the
                    // requested value, replacing the server's.
                    if (retweets != null) {
                        result.wantRetweets = retweets.booleanValue();
                    }
                }
                statusCode = response.statusCode;
            } catch (Exception e) {
                result = null;
                statusCode = 999;
            }
        }
        return statusCode;
    }

    @Override
    protected final Object doInBackground(Object... arg0) {
        return sendUpdate();
    }
    @Override
    protected final void onPostExecute(Object result) {
        // result here is the Integer from sendUpdate; the Friendship comes from the field of the
        // same name.
        Integer code = (Integer) result;
        // No callback is made after cancel, since the dialog cancels the task in onStop.
        if (!this.isCancelled())
            listener.onRelationshipResult(code.intValue(), this.result);
    }
}
