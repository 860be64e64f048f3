/*
 * Parses a plain JSON array of user objects into a list through TweetParser.parseStatusUser,
 * reporting progress to the TimelineLoadTask base class. Unlike a cursored response, it has no
 * next_cursor to report.
 */
package jp.r246.twicca.friendships;

import java.util.ArrayList;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーの配列を読み込む
 */
public final class UsersLoader extends TimelineLoadTask {
	/**
	 * コンストラクタ。
	 *
	 * @param activity 読み込み結果の通知先
	 * @param request {@link OAuthSigner}のインスタンス
	 */
	public UsersLoader(TimelineActivity activity, OAuthSigner request,
						int count, int sinceId) {
		super(activity, request, count, sinceId);
	}

	/**
	 * レスポンスをパースしてArrayListにして返す
	 *
	 * @param response Twitter APIのレスポンス (JSON)
	 * @return ユーザーの配列
	 * @throws JSONException レスポンスをパースするときに投げられる
	 */
	@Override
	protected final ArrayList parseTimeline(String response) throws JSONException {
		ArrayList timeline = new ArrayList();
		// The whole response must be a top-level array, and a JSON object here throws
		// JSONException.
		JSONArray users = new JSONArray(response);
		publishProgress(4500);
		int count = users.length();

		// ユーザーをArrayListに追加
		for (short i = 0; i < count; i++) {
			// With 4 users the loop reports 5000, 6250, 7500 and 8750, since 1 / 4 × 5000 = 1250.
			publishProgress((int) Math.round((double) i / count * 5000) + 5000);

			if (users.isNull(i)) {
				// nullの要素は飛ばす
				continue;
			}

			JSONObject status = users.getJSONObject(i);
            timeline.add(TweetParser.parseStatusUser(status));
		}

		return timeline;
	}

}
