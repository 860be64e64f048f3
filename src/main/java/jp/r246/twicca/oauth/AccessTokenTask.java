/*
 * Builds an OAuthSigner from the first four string arguments and adds the fifth as oauth_verifier.
 * It then signs a GET to TwitterEndpoints.accessTokenUrl() on a background thread. A 200 or 201
 * body is parsed as a query string into token, tokenSecret, userId and screenName. onPostExecute
 * passes these and the status code to the ResponseListener unless the task was cancelled.
 */
package jp.r246.twicca.oauth;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TwitterEndpoints;

/**
 * アクセス・トークンを取得するタスク。
 */
public final class AccessTokenTask extends AsyncTask<String, Integer, Integer> {
    /** 結果の通知先 */
    private ResponseListener callback;

    private String token;
    private String tokenSecret;
    private long userId;
    private String screenName;

    public AccessTokenTask(ResponseListener callback) {
        super();

        this.callback = callback;
    }

    private Integer requestAccessToken(String... params) {
        HttpClient client = null;
        int statusCode;

        try {
            // At least five arguments are expected. With fewer, the ArrayIndexOutOfBoundsException
            // is thrown inside the try and yields 999.
            OAuthSigner request = new OAuthSigner(params[0], params[1], params[2], params[3]);
            request.addParameter("oauth_verifier", params[4]);

            String url = request.buildSignedUrl("GET", TwitterEndpoints.accessTokenUrl());

            client = new HttpClient();
            HttpResponse2 response = client.get2(url);
            statusCode = response.statusCode;

            // Only 200 and 201 are parsed. Any other code leaves the string fields null and userId
            // 0 for the callback.
            if (statusCode == 200 || statusCode == 201) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
                String line;
                StringBuffer buff = new StringBuffer();

                while ((line = reader.readLine()) != null) {
                    buff.append(line);
                }
                reader.close();

                HashMap<String, String> result = OAuthSigner.parseQuery(buff.toString());

                this.token = result.get("oauth_token");
                this.tokenSecret = result.get("oauth_token_secret");
                // Long.valueOf throws NumberFormatException if user_id is absent or not numeric.
                // The status then becomes 999, although token and tokenSecret are already set.
                this.userId = Long.valueOf(result.get("user_id"));
                this.screenName = result.get("screen_name");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            statusCode = 999;
        } finally {
            try {
                // This finally is the only disconnect, and its empty catch swallows the
                // NullPointerException when client was never created.
                client.disconnect();
            } catch (Exception ex) {
            }
        }

        return statusCode;
    }

    @Override
    protected final Integer doInBackground(String... params) {
        return requestAccessToken(params);
    }

    @Override
    protected final void onPostExecute(Integer responseCode){
        if (!this.isCancelled()) {
            this.callback.onResponse(responseCode, this.token, this.tokenSecret, this.userId, this.screenName);
        }
    }
}
