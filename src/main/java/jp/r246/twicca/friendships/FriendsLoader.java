/*
 * Parses a cursor-paged response whose "users" array holds user objects, and also reports that
 * page's next_cursor. parseTimeline stores nextCursor while parsing. deliverResult later passes it
 * to the CursorCallback, so the cursor is only meaningful after parsing has run.
 */
package jp.r246.twicca.friendships;

import java.util.ArrayList;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model2.TimelineSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * カーソル付きでユーザー一覧を読み込む
 */
public final class FriendsLoader extends TimelineLoadTask {
	private CursorCallback cursorCallback;
	private long nextCursor;

	/**
	 * コンストラクタ。
	 *
	 * @param listener 読み込み結果の通知先
	 * @param request {@link OAuthSigner}のインスタンス
	 */
	public FriendsLoader(CursorCallback listener, OAuthSigner request, int count, int sinceId) {
		super(listener, request, count, sinceId);
		// The same listener is kept twice: once as the superclass listener and once as
		// cursorCallback for the extra onNextCursor notification.
		this.cursorCallback = listener;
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
		JSONObject root = new JSONObject(response);
		JSONArray users = root.getJSONArray("users");
		publishProgress(4500);
		int count = users.length();

		// ユーザーをArrayListに追加
		for (short i = 0; i < count; i++) {
			// Progress climbs from 5000 toward 10000 across the users. With 20 users, i = 10 gives
			// round(0.5 × 5000) + 5000 = 7500.
			publishProgress((int) Math.round((double) i / count * 5000) + 5000);

			if (users.isNull(i)) {
				// nullの要素は飛ばす
				continue;
			}

			JSONObject status = users.getJSONObject(i);
            timeline.add(TweetParser.parseStatusUser(status));
		}

		// This is read only after the loop, and a missing next_cursor throws JSONException out of
		// parseTimeline.
		this.nextCursor = root.getLong("next_cursor");

		return timeline;
	}

	@Override
	protected final void deliverResult(TimelineSpec item) {
		super.deliverResult(item);
		// 結果がnullのときだけ次のページのカーソルを通知する
		if (item == null) {
			this.cursorCallback.onNextCursor(this.nextCursor);
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		deliverResult((TimelineSpec) result);
	}

}
