/*
 * Subscribes to a list in the background by POSTing to the subscriber-create endpoint. subscribe
 * targets the list by list_id when no owner screen name was given, or by owner screen name and
 * slug otherwise. It signs the parameters with the supplied OAuthSigner and parses the JSON body
 * into a TwitterList only on success. Any exception yields 999. onPostExecute hands the status
 * code and list, null unless parsing succeeded, to the SubscribeListener on the UI thread.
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

final public class SubscribeTask extends AsyncTask<Object, Void, Integer> {
    private TwitterList list = null;
    private OAuthSigner request = null;
    private SubscribeListener listener = null;
    private long listId;
    private String ownerScreenName = null, slug;

    public SubscribeTask(SubscribeListener listener, OAuthSigner request, String ownerScreenName,
                                String slug) {
        super();
        this.listener = listener;
        this.request = request;
        this.ownerScreenName = ownerScreenName;
        this.slug = slug;
    }

    private Integer subscribe() {
        // Resetting first means a failed or non-success request reports a null list.
        this.list = null;
        HttpClient hc = null;
        try {
            // With no owner screen name, the list is addressed by listId instead of owner and
            // slug.
            if (this.ownerScreenName == null) {
                request.addParameter("list_id", String.valueOf(listId));
            } else {
                request.addParameter("owner_screen_name", this.ownerScreenName);
                request.addParameter("slug", this.slug);
            }
            hc = new HttpClient();
            String url = TwitterEndpoints.listSubscriberCreateUrl();
            // The parameters are signed for POST against the same URL they are sent to.
            HttpResponse2 res = hc.post(url, request.buildParameterList("POST", url));
            int statusCode = res.statusCode;
            if (res.isSuccess()) {
                // The body is read line by line into one string, dropping line breaks, which JSON
                // parsing does not need.
                BufferedReader br = new BufferedReader(new InputStreamReader(res.content, "UTF-8"),
                                                       8192);
                final StringBuffer buff = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    buff.append(line);
                }
                br.close();
                this.list = TweetParser.parseUserList(new JSONObject(buff.toString()));
            }
            hc.disconnect();

            return Integer.valueOf(statusCode);
        } catch (Exception e) {
            // Covers network, read and JSON errors alike; list stays null in that case.
            return 999; // general error code (unknown error)
        } finally {
            try {
                // finally disconnects on every path; any exception here, including when hc was
                // never created, is ignored.
                hc.disconnect();
            } catch (Exception ignore) {}
        }
    }

    @Override protected final Integer doInBackground(Object... params) {
        return subscribe();
    }

    @Override protected final void onPostExecute(Integer result) {
        // Runs on the UI thread, so the listener can update views directly.
        listener.onSubscribed(result, list);
    }
}
