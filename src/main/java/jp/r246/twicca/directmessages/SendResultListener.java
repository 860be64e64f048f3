package jp.r246.twicca.directmessages;

/**
 * ダイレクトメッセージ送信結果を受け取る。<br>
 */
public interface SendResultListener {

    /**
     * ダイレクトメッセージの送信結果を受け取る。<br>
     * 値は HTTP ステータスコード。通信で例外が起きた場合は 999。<br>
     * @param statusCode 送信結果值
     */
    public void onSendResult(int statusCode);
}
