/*
 * Parses a JSON array of user objects into a list of users for TimelineLoadTask, publishing
 * progress values as it goes.
 */
package jp.r246.twicca.users;

import java.util.ArrayList;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>ユーザ一覧を取得するタスク</p>
 * @see TimelineLoadTask
 */
public final class UserListTimeline extends TimelineLoadTask {
    /**
     * コンストラクタ
     */
    public UserListTimeline(TimelineActivity timeline, OAuthSigner params, int numberOfRetries, int numberOfTweets) {
        super(timeline, params, numberOfRetries, numberOfTweets);
    }

    @Override
    protected final ArrayList parseTimeline(String result) throws JSONException {
        ArrayList newUsers = new ArrayList();
        // A body that is not a JSON array throws JSONException to the caller.
        JSONArray userList = new JSONArray(result);
        publishProgress(4500);

        int numberOfUsers = userList.length();

        for (int i = 0; i < numberOfUsers; i++) {
            // Progress runs from 5000 toward 10000 in proportion to the index. With four users it
            // publishes 5000, 6250, 7500 and 8750; an empty array publishes nothing here and
            // returns an empty list.
            publishProgress(5000 + (int) Math.round((double) i / (double) numberOfUsers * 5000));

            // JSON null entries are skipped, so the list can be shorter than the array.
            if (userList.isNull(i) == false) {
                JSONObject user = userList.getJSONObject(i);
                newUsers.add(TweetParser.parseStatusUser(user));
            }
        }

        return newUsers;
    }
}
