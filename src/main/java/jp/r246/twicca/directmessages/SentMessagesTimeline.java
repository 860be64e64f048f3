/*
 * Loader task for sent direct messages. It parses the JSON array response into Tweet objects
 * through TweetParser.parseSentDirectMessage and skips null entries. It publishes 4500 first, then
 * a value from 5000 up toward 10000 as each item is handled.
 */
package jp.r246.twicca.directmessages;

import java.util.ArrayList;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 送信したメッセージのタイムライン取得を行う。
 */
public final class SentMessagesTimeline extends TimelineLoadTask {

    public SentMessagesTimeline(TimelineActivity activity,
                                OAuthSigner signer,
                                int updateBehavior,
                                int loadType) {
        super(activity, signer, updateBehavior, loadType);
    }

    @Override
    protected final ArrayList parseTimeline(String input) throws JSONException {

        ArrayList tweetList = new ArrayList();
        JSONArray messageList = new JSONArray(input);

        publishProgress(new Integer[]{4500});

        int length = messageList.length();

        for (short j = 0; j < length; j++) {
            // The index is divided as a double before rounding: with 2 items this reports 5000,
            // then 7500.
            publishProgress(new Integer[]{5000 + (int) Math.round((double) j / length * 5000)});

            if (!messageList.isNull(j)) {
                Tweet message = TweetParser.parseSentDirectMessage(messageList.getJSONObject(j));
                tweetList.add(message);
            }
        }

        return tweetList;
    }

}
