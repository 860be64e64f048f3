/*
 * Updates profile fields on a background thread and reports the result to a ProfileUpdateCallback.
 * doInBackground takes name, url, location and description in that order and adds each non-null
 * one as a parameter. It then sends a signed POST to the profile update endpoint and, on success,
 * parses the returned user. onPostExecute passes the HTTP status, or 999 after any exception, and
 * the parsed user, which is null if nothing was parsed, to the callback.
 */
package jp.r246.twicca.profile;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONObject;

public final class ProfileUpdateTask extends AsyncTask<String, Void, Integer> {
    private OAuthSigner client;
    private ProfileUpdateCallback callback;
    private Tweet user;

    public ProfileUpdateTask(ProfileUpdateCallback callback, OAuthSigner client) {
        this.callback = callback;
        this.client = client;
    }

    @Override
    protected final Integer doInBackground(String... params) {
        // All four positions must be present; pass null for a field that should not be sent.
        String name = params[0];
        String url = params[1];
        String location = params[2];
        String description = params[3];

        HttpClient httpClient = new HttpClient();

        int statusCode = 999;

        try {
            // These parameters go onto client itself rather than onto a copy, as the list loader
            // does.
            if (name != null) client.addParameter("name", name);
            if (url != null) client.addParameter("url", url);
            if (location != null) client.addParameter("location", location);
            if (description != null) client.addParameter("description", description);
            String targetUrl = TwitterEndpoints.profileUpdateUrl();
            // buildParameterList signs the request and yields the parameter list that post sends
            // to targetUrl.
            List authString = client.buildParameterList("POST", targetUrl);
            HttpResponse2 response = httpClient.post(targetUrl, authString);

            if (response.isSuccess()) {
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
                StringBuffer buf = new StringBuffer();
                String string_buf;
                while ((string_buf = reader.readLine()) != null) {
                    buf.append(string_buf);
                }
                reader.close();
                //パース
                JSONObject profileObj = new JSONObject(buf.toString());
                user = TweetParser.parseStatusUser(profileObj);
            }

            httpClient.disconnect();
            // The response's status is returned even when it is not a success; user then stays
            // null.
            statusCode = response.statusCode;
        } catch (Exception e) {
            statusCode = 999;
        } finally {
            try {
                httpClient.disconnect();
            } catch (Exception e) {
                // do nothing
            }
        }

        return statusCode;
    }

    @Override
    protected final void onPostExecute(Integer statusCode) {
        callback.onProfileUpdated(statusCode, user);
    }
}
