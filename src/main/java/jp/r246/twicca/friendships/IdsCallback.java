package jp.r246.twicca.friendships;

import java.util.ArrayList;

/**
 * IDの一覧を読み込んだ時の通知イベント
 */
public interface IdsCallback {
    /**
     * IDの一覧を読み込んだときに呼ばれるメソッド。
     *
     * @param ids ユーザーIDの一覧
     */
    public void onIdsLoaded(int statusCode, ArrayList ids, long nextCursor);
}
