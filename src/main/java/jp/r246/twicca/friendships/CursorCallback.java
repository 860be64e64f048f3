package jp.r246.twicca.friendships;

import jp.r246.twicca.timelines.TimelineListener;

/**
 * Twitterのカーソルで取得の読み込み時の通知イベント
 */
public interface CursorCallback extends TimelineListener {
    /**
     * 次のページのカーソル
     *
     * @param cursor 次のページのカーソル
     */
    public void onNextCursor(long cursor);
}
