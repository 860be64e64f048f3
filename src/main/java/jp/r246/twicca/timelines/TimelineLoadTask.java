/*
 * An AsyncTask that makes one signed GET for a timeline and reports back through TimelineListener.
 * doInBackground hands the URLs to fetchTimeline. On success the body is parsed into results and
 * null is returned. Otherwise a TimelineSpec is returned, built from the error response or with
 * kind 999 for any exception. deliverResult then calls onTimelineFetched when there is a spec and
 * onTimelineLoaded with mode, results and limit when there is none. Progress runs 250 to 1000
 * across the network steps and 4500 to below 10000 while parsing. Listener calls are skipped once
 * the task is cancelled.
 */
package jp.r246.twicca.timelines;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model2.TimelineSpec;
import jp.r246.twicca.ratelimit.RateLimitMonitor;

import org.json.JSONArray;
import org.json.JSONException;

public class TimelineLoadTask extends AsyncTask {

    protected TimelineListener listener;
    public OAuthSigner request;
    /**
     * mode and limit are not used by the task itself; they are passed back unchanged to
     * onTimelineLoaded.
     */
    protected int mode;
    protected int limit;
    public ArrayList results;

    private HttpClient httpClient;

    public TimelineLoadTask(TimelineListener listener, OAuthSigner request, int mode, int limit) {
        this.listener = listener;
        this.request = request;
        this.mode = mode;
        this.limit = limit;

        // Starts empty, so onTimelineLoaded receives a list even when no body was parsed.
        results = new ArrayList();
    }

    /**
     * Subclasses override this to change how each status is parsed; the progress stepping matches
     * the version in PlainTimelineLoadTask.
     */
    protected ArrayList parseTimeline(String content) throws JSONException {
        Tweet tweet;
        ArrayList tweets;
        int progress;

        tweets = new ArrayList();
        JSONArray element = new JSONArray(content);

        publishProgress(new Integer[]{4500});
        int l = element.length();
        for (short i = 0; i < l; i++) {
            // Index 0 of 4 reports 5000, and index 2 of 4 reports 7500.
            progress = (int) Math.round(((double) i / (double) l) * 5000d) + 5000;
            publishProgress(new Integer[]{progress});
            if (element.isNull(i)) continue;

            tweet = TweetParser.parseStatus(element.getJSONObject(i));
            if (tweet != null) tweets.add(tweet);
        }

        return tweets;
    }

    /**
     * Turns an unsuccessful HTTP status and its body into the spec handed to onTimelineFetched.
     */
    protected TimelineSpec parseTweet(int status, String message) {
        return TweetParser.parseError(status, message);
    }

    public TimelineSpec fetchTimeline(String... urls) {
        TimelineSpec result = null;
        InputStreamReader reader;
        StringBuffer data;
        BufferedReader buffer;
        String line;
        HttpResponse2 response;

        publishProgress(new Integer[]{250});
        data = new StringBuffer();

        try {
            httpClient = new HttpClient();

            // request
            publishProgress(new Integer[]{500});
            // Only urls[0] is used; it is signed with the request's parameters for a GET.
            String url = this.request.buildSignedUrl("GET", urls[0]);
            response = httpClient.get2(url);
            publishProgress(new Integer[]{1000});
            // Every response is tracked by the rate-limit monitor, including error responses.
            RateLimitMonitor.getInstance().track(response);

            if (response.isSuccess()) {
                reader = new InputStreamReader(response.content, "UTF-8");
                buffer = new BufferedReader(reader, 8192);
                while (true) {
                    // Cancellation is checked before each line is read. Setting data to null skips
                    // parsing, so results keeps its earlier value.
                    if (isCancelled()) {
                        data = null;
                        break;
                    } else if ((line = buffer.readLine()) != null) {
                        data.append(line);
                    } else
                        break;
                }

                reader.close();
                // A JSONException from parsing is caught below and becomes kind 999.
                if (data != null) results = parseTimeline(data.toString());
            } else {
                reader = new InputStreamReader(response.content, "UTF-8");
                buffer = new BufferedReader(reader, 8192);
                while (true) {
                    if (isCancelled()) {
                        data = null;
                        break;
                    } else if ((line = buffer.readLine()) != null) {
                        data.append(line);
                    } else
                        break;
                }

                reader.close();
                // The error body is parsed only if reading was not cancelled; otherwise result
                // stays null.
                if (data != null) result = parseTweet(response.statusCode, data.toString());
            }
        } catch (Exception e) {
            // Any exception, including network and parse errors, yields a spec with kind 999.
            result = new TimelineSpec();
            result.kind = 999;
        } finally {
            try {
                // If the HttpClient constructor threw, httpClient is null, and the resulting
                // exception is swallowed here along with any disconnect error.
                httpClient.disconnect();
            } catch (Exception e) {
            }
        }

        return result;
    }

    //#region Custom Methods

    protected void deliverResult(TimelineSpec contentSpec) {
        // A cancelled task delivers nothing. A null spec means success and goes to
        // onTimelineLoaded; any other spec goes to onTimelineFetched.
        if (isCancelled()) return;

        if (contentSpec != null) {
            this.listener.onTimelineFetched(contentSpec);
        } else {
            this.listener.onTimelineLoaded(mode, results, limit);
        }
    }
    //#endregion

    //#region Overrides

    @Override
    protected Object doInBackground(Object[] urls) {
        return fetchTimeline((String[]) urls);
    }

    @Override
    protected void onCancelled() {
        listener.onLoadCancelled();
    }

    @Override
    protected void onPostExecute(Object contentSpec) {
        deliverResult((TimelineSpec) contentSpec);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Only the first progress value is forwarded to the listener.
        Integer[] value = new Integer[] { (Integer) values[0] };

        if (!isCancelled()) listener.onProgress(value[0]);
    }
    //#endregion

}
