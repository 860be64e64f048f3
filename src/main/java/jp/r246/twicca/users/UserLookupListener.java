package jp.r246.twicca.users;

import jp.r246.twicca.timelines.model.Tweet;

/**
 * <p>ユーザ情報の取得が完了したことを通知するリスナ</p>
 * @see UserLookupTask
 */
public interface UserLookupListener {
    /**
     * ユーザ情報の取得が完了した際に呼び出される
     * @param result ステータスコード。成功した場合には通常 200
     * @param user ユーザ情報
     */
    public void onUsersLoaded(int result, Tweet user);
}
