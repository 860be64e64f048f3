/*
 * Looks up one user on a background thread. fetchUser signs a show-user request with the given
 * screen name, reads the whole response body and, on success, parses it into the user field. The
 * returned status is the HTTP status, replaced by 4031 or 4041 when an error body carries the
 * suspended or not-found message, or 999 when anything throws. onPostExecute passes that status
 * and the parsed user to the listener; the user is null on any failure or cancelled read. Each
 * response received is also passed to the rate-limit monitor.
 */
package jp.r246.twicca.users;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONObject;

/**
 * <p>ユーザ情報を取得するタスク</p>
 * <p>このタスクは {@link #execute(Object)} メソッドに、
 * 取得したいユーザの Screen Name を渡して使う必要があります。</p>
 * @see AsyncTask
 */
public final class UserLookupTask extends AsyncTask<String, Integer, Integer> {
    private UserLookupListener listener;
    private OAuthSigner params;
    private Tweet user;

    /**
     * コンストラクタ
     */
    public UserLookupTask(UserLookupListener listener, OAuthSigner params) {
        super();

        this.listener = listener;
        this.params = params;
    }

    private int fetchUser(String... values) {
        int statusCode;

        publishProgress(250);

        HttpClient httpClient = null;

        try {
            // execute must receive at least one value; without one, values[0] throws and the task
            // reports 999. Only the first value is used.
            params.addParameter("screen_name", values[0]);
            String url = params.buildSignedUrl("GET", TwitterEndpoints.showUserUrl());

            httpClient = new HttpClient();

            publishProgress(500);

            HttpResponse2 httpResponse = httpClient.get2(url);

            publishProgress(1000);

            statusCode = httpResponse.statusCode;
            RateLimitMonitor.getInstance().track(httpResponse);
            // responseStringBuffer stays null unless the success branch reads the body to its end,
            // which is the signal for parsing the user below.
            StringBuffer responseStringBuffer = null;

            if (httpResponse.isSuccess() == true) {
                StringBuffer responseJson = new StringBuffer();
                InputStreamReader isr = new InputStreamReader(httpResponse.content, "UTF-8");
                BufferedReader reader = new BufferedReader(isr, 8192);
                String line;

                // 読み込みが最後まで終わった場合のみ結果を使う
                while (isCancelled() == false) {
                    line = reader.readLine();
                    if (line == null) {
                        responseStringBuffer = responseJson;
                        break;
                    }
                    responseJson.append(line);
                }

                isr.close();
            }
            else {
                StringBuffer responseJson = new StringBuffer();
                InputStreamReader isr = new InputStreamReader(httpResponse.content, "UTF-8");
                BufferedReader reader = new BufferedReader(isr, 8192);
                String line;
                boolean completed = false;

                // The error body is read the same way, and completed records whether the read
                // reached its end before a cancel.
                while (isCancelled() == false) {
                    line = reader.readLine();
                    if (line == null) {
                        completed = true;
                        break;
                    }
                    responseJson.append(line);
                }

                isr.close();

                // Only a fully read error body is parsed. Its error text can replace the status;
                // for example, "Not found" turns the HTTP status into 4041, while other messages
                // keep it. A body that is not a JSON object throws and ends as 999.
                if (completed == true) {
                    JSONObject responseObject = new JSONObject(responseJson.toString());

                    if (responseObject.has("error") == true) {
                        if ("User has been suspended".equals(responseObject.getString("error")) == true) {
                            statusCode = 4031;
                        }
                        else if ("Not found".equals(responseObject.getString("error")) == true) {
                            statusCode = 4041;
                        }
                    }
                }

                responseStringBuffer = null;
            }

            // user is set only from a complete success body; otherwise it is null.
            if (responseStringBuffer != null) {
                JSONObject responseObject = new JSONObject(responseStringBuffer.toString());
                user = TweetParser.parseStatusUser(responseObject);
            }
            else {
                user = null;
            }
        }
        catch (Exception e) {
            // Exceptions from signing, the request, reading or JSON parsing all become 999, and
            // user keeps whatever it held, which is null for a fresh task.
            statusCode = 999;
        }
        finally {
            try { httpClient.disconnect(); } catch (Exception e) {}
        }

        return statusCode;
    }

    @Override
    protected final Integer doInBackground(String... values) {
        return fetchUser(values);
    }

    @Override
    protected final void onPostExecute(Integer result) {
        // AsyncTask skips onPostExecute after a cancel, so a cancelled lookup reports nothing
        // here.
        listener.onUsersLoaded(result, user);
    }
}
