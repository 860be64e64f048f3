/*
 * Obtains an OAuth request token on a background thread. It signs a GET to
 * TwitterEndpoints.requestTokenUrl() with an OAuthSigner built from the first two string
 * arguments. A 200 or 201 body is parsed as a query string into token and tokenSecret.
 * onPostExecute passes these with the status code to the DataListener unless the task was
 * cancelled.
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
 * リクエスト・トークンを取得するタスク。
 */
public final class RequestTokenTask extends AsyncTask<String, Integer, Integer> {
    /** 結果の通知先 */
    private DataListener callback;

    private String token;
    private String tokenSecret;

    public RequestTokenTask(DataListener callback) {
        super();

        this.callback = callback;
    }

    private Integer requestToken(String... params) {
        HttpClient client = null;
        int statusCode;

        try {
            // Two arguments are required. With fewer, the exception is thrown inside the try and
            // becomes 999.
            OAuthSigner request = new OAuthSigner(params[0], params[1]);
            String url = request.buildSignedUrl("GET", TwitterEndpoints.requestTokenUrl());

            client = new HttpClient();
            HttpResponse2 response = client.get2(url);
            statusCode = response.statusCode;

            // Only 200 and 201 are read. Other codes reach the callback with both token fields
            // still null.
            if (statusCode == 200 || statusCode == 201) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
                String line;
                StringBuffer buff = new StringBuffer();

                while ((line = reader.readLine()) != null) {
                    buff.append(line);
                }
                reader.close();

                HashMap<String, String> result = OAuthSigner.parseQuery(buff.toString());

                // A key missing from the reply leaves its field null without raising an error.
                this.token = result.get("oauth_token");
                this.tokenSecret = result.get("oauth_token_secret");
            }
        } catch (Exception ex) {
            // Unlike AccessTokenTask, the exception is not printed, and only the code 999 records
            // the failure.
            statusCode = 999;
        } finally {
            try {
                // The empty catch covers a client that was never constructed because an earlier
                // step threw.
                client.disconnect();
            } catch (Exception ex) {
            }
        }

        return statusCode;
    }

    @Override
    protected final Integer doInBackground(String... params) {
        return requestToken(params);
    }

    @Override
    protected final void onPostExecute(Integer responseCode){
        if (!this.isCancelled()) {
            this.callback.onData(responseCode, this.token, this.tokenSecret);
        }
    }
}
