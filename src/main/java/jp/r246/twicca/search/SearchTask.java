/*
 * Loads a search timeline in the background and turns the response into tweets. fetchTimeline
 * sends a GET request, either signed or with a plain query string depending on
 * TwitterEndpoints.usesApi11(). It reads the body line by line, checking for cancellation, and
 * passes it to parseTimeline on success or to the inherited parseTweet otherwise. Progress is
 * published at fixed steps and then once per parsed entry. The seenIds list lives as long as the
 * task object and drops repeated tweets in the API 1.1 format.
 */
package jp.r246.twicca.search;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model2.TimelineSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 検索タイムラインデータを読み込むAsyncTask.
 */
public final class SearchTask extends TimelineLoadTask {

    /**
     * 読み込み済みツイートのID.
     */
    private ArrayList seenIds = new ArrayList();

    public SearchTask(final TimelineActivity activityInstance,
                      final OAuthSigner account, final int loadSince, final int loadCount) {
        super(activityInstance, account, loadSince, loadCount);
    }

    /**
     * Chooses the array by response format: "statuses" for API 1.1, "results" otherwise. Null
     * entries are skipped, and JSON errors propagate to fetchTimeline, whose catch turns them into
     * a kind 999 spec.
     */
    @Override
    protected final ArrayList parseTimeline(final String data) throws JSONException {
        ArrayList list = new ArrayList();

        JSONObject jsonResponse = new JSONObject(data);

        if(TwitterEndpoints.usesApi11()) {
            JSONArray jsonArray = jsonResponse.getJSONArray("statuses");

            publishProgress(Integer.valueOf(4500));

            final int len = jsonArray.length();
            for(short i = 0 ; i < len ; i++) {
                // Maps each position to a value from 5000 up to just below 10000. With 20 entries,
                // i = 10 gives round(0.5 * 5000) + 5000 = 7500, and the last entry, i = 19, gives
                // 9750.
                publishProgress(Integer.valueOf((int)Math.round(((double)i / len) * 5000) + 5000));

                if(!jsonArray.isNull(i)) {
                    JSONObject jsonTweet = jsonArray.getJSONObject(i);
                    Tweet tweet = TweetParser.parseStatus(jsonTweet);
                    // リツイートは元ツイートのIDで重複を除く
                    long id = tweet.retweetedStatus == null ? tweet.tweetId : tweet.retweetedStatus.tweetId;
                    // The id is boxed to a Long, so contains compares by value; the first copy
                    // seen is kept and later copies are dropped.
                    if(!seenIds.contains(id)) {
                        seenIds.add(id);
                        list.add(tweet);
                    }
                }
            }
        } else {
            JSONArray jsonArray = jsonResponse.getJSONArray("results");

            publishProgress(Integer.valueOf(4500));

            final int len = jsonArray.length();
            for(short i = 0 ; i < len ; i++) {
                publishProgress(Integer.valueOf((int)Math.round(((double)i / len) * 5000) + 5000));

                if(!jsonArray.isNull(i)) {
                    JSONObject jsonTweet = jsonArray.getJSONObject(i);
                    // The older format goes through parseSearchTweet and has no duplicate
                    // filtering.
                    Tweet tweet = TweetParser.parseSearchTweet(jsonTweet);
                    list.add(tweet);
                }
            }
        }
        return list;
    }

    /**
     * Returns the TimelineSpec from parseTweet for a non-success response, one with kind 999 when
     * any exception is thrown, and null when reading is cancelled.
     */
    @Override
    public final TimelineSpec fetchTimeline(final String... requestUrl) {

        publishProgress(Integer.valueOf(250));

        HttpClient httpClient = null;

        TimelineSpec timelineSpec = null;
        try {
            httpClient = new HttpClient();
            publishProgress(Integer.valueOf(500));

            HttpResponse2 response;
            // API 1.1 sends a signed request. The other mode appends the plain query
            // string to the URL.
            if(TwitterEndpoints.usesApi11()) {
                response =
                    httpClient.get2(request.buildSignedUrl("GET", requestUrl[0]));
            } else {
                response =
                    httpClient.get2(requestUrl[0] + "?" + request
                                    .buildExtraParameterString());
            }

            publishProgress(Integer.valueOf(1000));

            if(response.isSuccess()) {

                StringBuffer json = new StringBuffer();
                InputStreamReader streamReader = new InputStreamReader(response.content, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(streamReader, 8192);

                // Lines are appended without their terminators. If the task is cancelled mid-read,
                // json becomes null so that no parsing happens.
                while(true) {
                    if(isCancelled()) {
                        json = null;
                        break;
                    }
                    String line = bufferedReader.readLine();
                    if(line == null) {
                        break;
                    }
                    json.append(line);
                }

                streamReader.close();

                if(json != null) {
                    results = parseTimeline(json.toString());
                }

            } else {

                // The error body is read the same way and handed to parseTweet together with the
                // HTTP status code.
                StringBuffer json = new StringBuffer();
                InputStreamReader streamReader = new InputStreamReader(response.content, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(streamReader, 8192);

                while(true) {
                    if(isCancelled()) {
                        json = null;
                        break;
                    }
                    String line = bufferedReader.readLine();
                    if(line == null) {
                        break;
                    }
                    json.append(line);
                }

                streamReader.close();

                if(json != null) {
                    timelineSpec = parseTweet(response.statusCode, json.toString());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Network, decoding and JSON failures all end here and yield a spec marked with kind
            // 999.
            timelineSpec = new TimelineSpec();
            timelineSpec.kind = 999;
        } finally {
            // httpClient is still null if its constructor threw, so the disconnect is wrapped to
            // keep that exception from escaping the finally block.
            try { httpClient.disconnect(); } catch (Exception ignore) {}
        }

        return timelineSpec;
    }

}
