/*
 * Loads the relationship between two screen names in the background. It adds source_screen_name
 * and target_screen_name to the shared OAuthSigner and signs a GET to
 * TwitterEndpoints.showFriendshipUrl(). The response is recorded with RateLimitMonitor, and a
 * success body is parsed into a new Friendship from the "source" and "target" objects under
 * "relationship". onPostExecute hands the status code and that Friendship to the
 * RelationshipResultCallback; the Friendship is null if no success body was parsed.
 */
package jp.r246.twicca.friendships;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONObject;

/**
 * ユーザー間の関係をロードするタスク。
 */
public final class RelationshipTask extends AsyncTask<String, Integer, Integer> {
    private RelationshipResultCallback callback;
    private OAuthSigner request;

    private Friendship relationship;

    public RelationshipTask(RelationshipResultCallback callback, OAuthSigner request) {
        super();

        this.callback = callback;
        this.request = request;
    }

    @Override
    protected final Integer doInBackground(String... names) {
        // Two names are required, source first and target second. They are read before the try, so
        // a missing one throws out of doInBackground instead of becoming 999.
        String sourceScreenName = names[0];
        String targetScreenName = names[1];
        HttpClient client = null;
        int statusCode;

        try {
            request.addParameter("source_screen_name", sourceScreenName);
            request.addParameter("target_screen_name", targetScreenName);

            client = new HttpClient();
            HttpResponse2 response = client.get2(request.buildSignedUrl("GET", TwitterEndpoints.showFriendshipUrl()));
            RateLimitMonitor.getInstance().track(response);
            statusCode = response.statusCode;

            if (response.isSuccess()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
                String line;
                StringBuffer buff = new StringBuffer();

                while ((line = reader.readLine()) != null) {
                    buff.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(buff.toString());
                // Both objects are nested under "relationship", and a missing level throws
                // JSONException, which the catch turns into 999.
                JSONObject sourceJson = json.getJSONObject("relationship").getJSONObject("source");
                JSONObject targetJson = json.getJSONObject("relationship").getJSONObject("target");

                this.relationship = new Friendship();

                this.relationship.targetFollowing = targetJson.getBoolean("following");
                this.relationship.targetFollowedBy = targetJson.getBoolean("followed_by");
                this.relationship.targetScreenName = targetJson.getString("screen_name");
                this.relationship.targetId = targetJson.getLong("id");

                this.relationship.canDm = sourceJson.getBoolean("can_dm");

                // isNull is true both for an absent key and for JSON null, so want_retweets
                // defaults to true in either case.
                if (sourceJson.isNull("want_retweets")) {
                    this.relationship.wantRetweets = true;
                } else {
                    this.relationship.wantRetweets = sourceJson.getBoolean("want_retweets");
                }

                // marked_spam and blocking are optional in the same way, but they default to
                // false.
                if (sourceJson.isNull("marked_spam")) {
                    this.relationship.markedSpam = false;
                } else {
                    this.relationship.markedSpam = sourceJson.getBoolean("marked_spam");
                }

                if (sourceJson.isNull("blocking")) {
                    this.relationship.blocking = false;
                } else {
                    this.relationship.blocking = sourceJson.getBoolean("blocking");
                }

                // These source fields are required. If one is missing, the status becomes 999
                // while relationship already holds a partly filled Friendship, and the callback
                // receives that object.
                this.relationship.sourceFollowing = sourceJson.getBoolean("following");
                this.relationship.sourceFollowedBy = sourceJson.getBoolean("followed_by");
                this.relationship.sourceScreenName = sourceJson.getString("screen_name");
                this.relationship.sourceId = sourceJson.getLong("id");
            }

            client.disconnect();
        } catch (Exception ex) {
            // Any exception during the request, reading or parsing is reported as 999.
            statusCode = 999;
        } finally {
            try {
                // This is a second disconnect after the one in the try, and the empty catch hides
                // a null client.
                client.disconnect();
            } catch (Exception e) {
            }
        }

        return statusCode;
    }

    @Override
    protected final void onPostExecute(Integer statusCode){
        this.callback.onRelationshipResult(statusCode, relationship);
    }
}
