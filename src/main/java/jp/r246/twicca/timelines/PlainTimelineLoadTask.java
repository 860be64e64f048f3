/*
 * A TimelineLoadTask variant whose parser reads each status with
 * TweetParser.parseStatusWithQuotes(..., false) instead of parseStatus. The request, progress
 * reporting and result delivery are inherited unchanged.
 */
package jp.r246.twicca.timelines;

import java.util.ArrayList;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONArray;
import org.json.JSONException;

public final class PlainTimelineLoadTask extends TimelineLoadTask {

    public PlainTimelineLoadTask(TimelineActivity caller, OAuthSigner request, int mode, int limit) {
        super(caller, request, mode, limit);
    }

    @Override
    public final ArrayList parseTimeline(String content) throws JSONException {
        Tweet tweet;
        ArrayList tweets;
        int progress;

        tweets = new ArrayList();
        JSONArray element = new JSONArray(content);

        publishProgress(new Integer[]{4500});
        int l = element.length();
        for (short i = 0; i < l; i++) {
            // Parsing reports progress from 5000 up to below 10000. For example, index 3 of 10
            // reports 3/10*5000+5000 = 6500.
            progress = (int) Math.round(((double) i / (double) l) * 5000d) + 5000;
            publishProgress(new Integer[]{progress});
            // Null array entries, and statuses the parser returns as null, are skipped rather than
            // added.
            if (element.isNull(i)) continue;

            tweet = TweetParser.parseStatusWithQuotes(element.getJSONObject(i), false);
            if (tweet != null) tweets.add(tweet);
        }

        return tweets;
    }
}
