/*
 * Fetches a user's lists on a background thread and hands them, with a status code, to a
 * ListsLoadCallback. doInBackground takes the screen name as its first argument. With API 1.1 it
 * makes one signed GET to the lists endpoint. Otherwise it pages through the lists endpoint and
 * then the subscriptions endpoint by cursor, adding every parsed list to the same lists field. The
 * first unsuccessful response clears lists and ends the task with that response's status, and
 * onPostExecute then delivers the status and lists to the callback on the UI thread.
 */
package jp.r246.twicca.listcache;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.ratelimit.RateLimitMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListsLoadTask extends AsyncTask<String, Void, Integer> {
    private OAuthSigner client;
    private ListsLoadCallback callback;
    /**
     * Filled by doInBackground and read by onPostExecute; it gathers the parsed lists from every
     * page fetched so far and is emptied when a response fails.
     */
    private ArrayList lists;

    public ListsLoadTask(ListsLoadCallback callback, OAuthSigner client) {
        this.callback = callback;
        this.client = client;
    }

    @Override
    protected final Integer doInBackground(String... params) {
        lists = new ArrayList();;

        HttpClient httpClient = new HttpClient();
        // 999 is the result for any non-JSON exception; it is replaced by the HTTP status of a
        // failed response, or by HTTP_OK once every request has succeeded.
        int statusCode = 999;

        try {
            String screenName = params[0];
            HttpResponse2 response;
            String authString;

            // The API 1.1 endpoint returns a bare JSON array in one reply, without cursors.
            if (TwitterEndpoints.usesApi11()) {
                // screen_name is added to the object returned by copy(), not to client itself, so
                // each request is built from client's own state.
                OAuthSigner signer = client.copy();
                signer.addParameter("screen_name", screenName);
                authString = signer.buildSignedUrl("GET", TwitterEndpoints.listsUrl());
                response = httpClient.get2(authString);
                // Every response, successful or not, is passed to the rate-limit monitor before
                // its body is read.
                RateLimitMonitor.getInstance().track(response);
                if (response.isSuccess()) {
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
                    StringBuffer buf = new StringBuffer();
                    String string_buf;
                    while ((string_buf = reader.readLine()) != null)
                        buf.append(string_buf);
                    reader.close();

                    // JSON parse
                    JSONArray listsArray = new JSONArray(buf.toString());
                    int resultLen = listsArray.length();

                    for (int i=0; i<resultLen; i++) {
                        // Null entries in the array are skipped rather than parsed.
                        if (!listsArray.isNull(i)) lists.add(TweetParser.parseUserList(listsArray.getJSONObject(i)));
                    }
                    httpClient.disconnect();
                } else {
                    // Clearing here means a failed request delivers an empty list with the failing
                    // status rather than the pages already read.
                    lists.clear();
                    httpClient.disconnect();
                    statusCode = response.statusCode;
                    return statusCode;
                }
            } else {
                // Cursor paging starts at "-1". Each page's next_cursor feeds the next request and
                // "0" ends the loop, so a first reply whose next_cursor is "0" means exactly one
                // request.
                String cursor = "-1";
                while (!"0".equals(cursor)) {
                    OAuthSigner signer = client.copy();
                    signer.addParameter("cursor", cursor);
                    signer.addParameter("screen_name", screenName);
                    authString = signer.buildSignedUrl("GET", TwitterEndpoints.listsUrl());
                    response = httpClient.get2(authString);
                    RateLimitMonitor.getInstance().track(response);
                    if (response.isSuccess()) {
                        BufferedReader reader =
                                new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
                        StringBuffer buf = new StringBuffer();
                        String string_buf;
                        while ((string_buf = reader.readLine()) != null)
                            buf.append(string_buf);
                        reader.close();

                        JSONObject listsObj = new JSONObject(buf.toString());
                        JSONArray listsArray = listsObj.getJSONArray("lists");
                        int resultLen = listsArray.length();
                        for (int i=0; i<resultLen; i++)
                            if (!listsArray.isNull(i)) lists.add(TweetParser.parseUserList(listsArray.getJSONObject(i)));

                        cursor = listsObj.getString("next_cursor");
                        httpClient.disconnect();
                    } else {
                        lists.clear();
                        httpClient.disconnect();
                        statusCode = response.statusCode;
                        return statusCode;
                    }
                }

                // The same paging then runs against the subscriptions endpoint and appends to
                // lists after the owned lists, so the result holds both groups in that order.
                cursor = "-1";
                while (!"0".equals(cursor)) {
                    OAuthSigner signer = client.copy();
                    signer.addParameter("cursor", cursor);
                    signer.addParameter("screen_name", screenName);
                    authString = signer.buildSignedUrl("GET", TwitterEndpoints.listSubscriptionsUrl());
                    response = httpClient.get2(authString);
                    RateLimitMonitor.getInstance().track(response);
                    if (response.isSuccess()) {
                        BufferedReader reader =
                                new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
                        StringBuffer buf = new StringBuffer();
                        String string_buf;
                        while ((string_buf = reader.readLine()) != null)
                            buf.append(string_buf);
                        reader.close();

                        JSONObject listsObj = new JSONObject(buf.toString());
                        JSONArray listsArray = listsObj.getJSONArray("lists");
                        int resultLen = listsArray.length();
                        for (int i=0; i<resultLen; i++)
                            if (!listsArray.isNull(i)) lists.add(TweetParser.parseUserList(listsArray.getJSONObject(i)));

                        cursor = listsObj.getString("next_cursor");
                        httpClient.disconnect();
                    } else {
                        lists.clear();
                        httpClient.disconnect();
                        statusCode = response.statusCode;
                        return statusCode;
                    }
                }
            }
            // Reached only when every request succeeded and its body parsed.
            statusCode = HttpURLConnection.HTTP_OK;
        } catch (JSONException e) {
            // A JSON error keeps whatever lists were added before it, so the callback can receive
            // a partial list together with 998.
            statusCode = 998;
        } catch (Exception e) {
            statusCode = 999;
        } finally {
            try {
                // This disconnect runs on every exit path, including the early returns above; a
                // failure in it is ignored.
                httpClient.disconnect();
            } catch (Exception e) {
                // do nothing...
            }
        }

        return statusCode;
    }

    @Override
    protected final void onPostExecute(Integer statusCode) {
        // Runs on the UI thread after doInBackground, passing the same lists object that the
        // background work filled.
        callback.onListsLoaded(statusCode, lists);
    }
}
