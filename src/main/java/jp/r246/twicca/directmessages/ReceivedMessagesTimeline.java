/*
 * Loader task for received direct messages. It parses the JSON array response into Tweet objects
 * through TweetParser.parseDirectMessage and reports progress along the way. An error body with
 * code 93 becomes a TimelineSpec marker that DirectMessageInbox recognises.
 */
package jp.r246.twicca.directmessages;

import java.util.ArrayList;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model2.TimelineSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 受信したメッセージのタイムライン取得を行う。
 */
public final class ReceivedMessagesTimeline extends TimelineLoadTask {

    public ReceivedMessagesTimeline(TimelineActivity activity,
                                    OAuthSigner signer,
                                    int updateBehavior,
                                    int loadType) {
        super(activity, signer, updateBehavior, loadType);
    }

    @Override
    protected final ArrayList parseTimeline(String input) throws JSONException {

        ArrayList tweetList = new ArrayList();
        JSONArray array = new JSONArray(input);

        // 4500 marks parsing as started; the per-item values below then run from 5000 up toward
        // 10000.
        publishProgress(new Integer[]{4500});

        int length = array.length();

        for (short i = 0; i < length; i++) {
            // Progress scales the index over the remaining 5000 steps: with 4 items it reports
            // 5000, 6250, 7500 and 8750. The division only runs inside the loop, where length is
            // at least 1.
            publishProgress(new Integer[]{5000 + (int) Math.round((double) i / length * 5000)});

            // Null array entries are skipped, so the result can be shorter than the array.
            if (!array.isNull(i)) {
                Tweet msg = TweetParser.parseDirectMessage(array.getJSONObject(i));
                tweetList.add(msg);
            }
        }

        return tweetList;
    }

    @Override
    protected final TimelineSpec parseTweet(int kind, String input) {
        TimelineSpec error = null;
        try {
            // Expects {"errors":[{"code":…,"message":…}]} and checks only the first error. Any
            // JSON mismatch, including an array body, is swallowed and falls through to
            // super.parseTweet.
            JSONObject jo = new JSONObject(input);
            JSONArray errors = jo.getJSONArray("errors");
            JSONObject error1 = errors.getJSONObject(0);
            if (error1.getInt("code") == 93) {
                error = new TimelineSpec();
                error.kind = kind;
                error.label = error1.getString("message");
                // Size 93 doubles as the marker the activities test for; label keeps the server's
                // message text.
                error.size = 93;
            }
        } catch (JSONException ignored) {}

        if (error == null)
            return super.parseTweet(kind, input);
        else
            return error;
    }

}
