/*
 * Loads one page of user IDs on a background thread. It adds the cursor and either screen_name or
 * user_id to the shared OAuthSigner, then signs a GET to TwitterEndpoints.followerIdsUrl(). The
 * response is counted by RateLimitMonitor, and a success body is parsed into ids and nextCursor.
 * onPostExecute passes these to the IdsCallback together with the status code.
 */
package jp.r246.twicca.friendships;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ユーザーIDの一覧を読み込む
 */
public final class FriendIdsTask extends AsyncTask<Long, Integer, Integer> {
    private IdsCallback callback;
    private OAuthSigner request;

    private long userId;
    private String screenName;

    private long nextCursor;
    /**
     * Stays null unless a success response was parsed. After a failure the callback therefore gets
     * null ids and a nextCursor of 0.
     */
    private ArrayList ids;

    public FriendIdsTask(IdsCallback callback, OAuthSigner request, String screenName) {
        super();

        this.callback = callback;
        this.request = request;
        this.screenName = screenName;
    }

    @Override
    protected final Integer doInBackground(Long... cursor) {
        HttpClient client = null;
        int statusCode;

        try {
            // Only the first vararg is used as the cursor, and an empty call omits the parameter
            // entirely.
            if (cursor.length > 0) {
                request.addParameter("cursor", String.valueOf(cursor[0]));
            }
            if (this.screenName != null) {
                request.addParameter("screen_name", this.screenName);
            } else {
                request.addParameter("user_id", String.valueOf(userId));
            }

            client = new HttpClient();
            HttpResponse2 response = client.get2(request.buildSignedUrl("GET", TwitterEndpoints.followerIdsUrl()));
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
                JSONArray idList = json.getJSONArray("ids");
                this.ids = new ArrayList<String>();

                int nids = idList.length();

                for (int i = 0; i < nids; i++) {
                    this.ids.add(String.valueOf(idList.getLong(i)));
                }

                // This is read after ids is filled. If next_cursor is missing, the JSONException
                // turns the status into 999 even though ids already holds the parsed list.
                this.nextCursor = json.getLong("next_cursor");
            }

            client.disconnect();
        } catch (Exception ex) {
            // The value 999 stands for any thrown exception, including a network failure or
            // malformed JSON.
            statusCode = 999;
        } finally {
            try {
                // The empty catch also absorbs the NullPointerException raised when the HttpClient
                // was never constructed.
                client.disconnect();
            } catch (Exception e) {
            }
        }

        return statusCode;
    }

    @Override
    protected final void onPostExecute(Integer statusCode){
        this.callback.onIdsLoaded(statusCode, ids, nextCursor);
    }

}
