package jp.r246.twicca.friendships;

/**
 * ユーザー間の関係の読み込み時の通知イベント
 */
public interface RelationshipCallback {
    /**
     * ユーザー間の関係を読み込んだときに呼ばれるメソッド。
     *
     * @param statusCode HTTPレスポンスコード。
     * @param relationship アカウントとターゲットユーザーの関係を表す値
     */
    public void onRelationshipResult(int statusCode, Friendship relationship);
}
