/*
 * Asks whether a user subscribes to a list, with a signed GET to the subscriber-show endpoint. The
 * user id comes in as the first execute argument. The list is addressed by list_id or by owner
 * screen name and slug, as in the other subscription tasks. Every response is passed to the
 * rate-limit monitor, and a successful body is parsed into a user. Only the status code, or 999 on
 * any exception, reaches the listener.
 */
package jp.r246.twicca.lists.subscribers;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONObject;

final public class SubscriptionCheckTask extends AsyncTask<String, Void, Integer> {
    private OAuthSigner request = null;
    private Tweet result = null;
    private SubscriptionCheckListener listener = null;
    private long listId;
    private String ownerScreenName = null, slug;

    public SubscriptionCheckTask(SubscriptionCheckListener listener, OAuthSigner request,
                                        String ownerScreenName, String slug) {
        super();
        this.listener = listener;
        this.request = request;
        this.ownerScreenName = ownerScreenName;
        this.slug = slug;
    }

    @Override protected final Integer doInBackground(String... params) {
        // The user id must be the first execute argument; it is read before the try, so a missing
        // argument is not turned into 999.
        String userId = params[0];
        HttpClient hc = null;
        try {
            if (this.ownerScreenName == null) {
                request.addParameter("list_id", String.valueOf(listId));
            } else {
                request.addParameter("owner_screen_name", this.ownerScreenName);
                request.addParameter("slug", this.slug);
            }
            request.addParameter("user_id", userId);

            hc = new HttpClient();
            // For GET, the signed parameters are carried in the URL itself.
            final String url = request.buildSignedUrl("GET",
                    TwitterEndpoints.listSubscriberShowUrl());

            HttpResponse2 res = hc.get2(url);
            int statusCode = res.statusCode;
            // The response is tracked for rate limits whatever its status, before success is
            // checked.
            RateLimitMonitor.getInstance().track(res);
            if (res.isSuccess()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(res.content, "UTF-8"),
                                                       8192);
                final StringBuffer buff = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    buff.append(line);
                }
                br.close();
                // The parsed user is kept in a field; the listener receives only the status code.
                result = TweetParser.parseStatusUser(new JSONObject(buff.toString()));
            }
            return Integer.valueOf(statusCode);
        } catch (Exception e) {
            // Any failure in building, sending, reading or parsing is reported as 999.
            return 999; // general error code (unknown error)
        } finally {
            try {
                hc.disconnect();
            } catch (Exception ignore) {}
        }
    }

    @Override protected final void onPostExecute(Integer result) {
        // Called on the UI thread with the status code or 999.
        listener.onSubscriptionChecked(result);
    }
}
