/*
 * Unsubscribes from a list in the background by POSTing to the subscriber-destroy endpoint. It
 * addresses the list by list_id or by owner screen name and slug, and signs the POST parameters
 * with the given OAuthSigner. A successful JSON body is parsed into a TwitterList. Any exception
 * yields 999 with a null list. onPostExecute delivers both to the UnsubscribeListener on the UI
 * thread.
 */
package jp.r246.twicca.lists.subscribers;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONObject;

final public class UnsubscribeTask extends AsyncTask<Object, Void, Integer> {
    private TwitterList list = null;
    private OAuthSigner request = null;
    private UnsubscribeListener listener = null;
    private long listId;
    private String ownerScreenName = null, slug;

    public UnsubscribeTask(UnsubscribeListener listener, OAuthSigner request, String ownerScreenName,
                                  String slug) {
        super();
        this.listener = listener;
        this.request = request;
        this.ownerScreenName = ownerScreenName;
        this.slug = slug;
    }

    private Integer unsubscribe() {
        // Cleared first so that any non-success result reports a null list.
        this.list = null;
        HttpClient hc = null;
        try {
            if (this.ownerScreenName == null) {
                request.addParameter("list_id", String.valueOf(listId));
            } else {
                request.addParameter("owner_screen_name", this.ownerScreenName);
                request.addParameter("slug", this.slug);
            }
            hc = new HttpClient();
            String url = TwitterEndpoints.listSubscriberDestroyUrl();
            // The parameters are signed for POST against the destroy URL they are sent to.
            HttpResponse2 res = hc.post(url, request.buildParameterList("POST", url));
            int statusCode = res.statusCode;
            if (res.isSuccess()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(res.content, "UTF-8"),
                                                       8192);
                final StringBuffer buff = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    buff.append(line);
                }
                br.close();
                // The returned JSON is parsed into a TwitterList only when the status is a
                // success.
                this.list = TweetParser.parseUserList(new JSONObject(buff.toString()));
            }
            return Integer.valueOf(statusCode);
        } catch (Exception e) {
            return 999; // general error code (unknown error)
        } finally {
            try {
                // The only disconnect happens here; an exception from it, or from a null hc, is
                // ignored.
                hc.disconnect();
            } catch (Exception ignore) {}
        }
    }

    @Override protected final Integer doInBackground(Object... params) {
        return unsubscribe();
    }

    @Override protected final void onPostExecute(Integer result) {
        listener.onUnsubscribed(result, list);
    }
}
