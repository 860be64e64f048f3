/*
 * Sends one direct message in the background as a signed POST to the new-message endpoint and
 * hands the HTTP status code to a SendResultListener on the UI thread. Parameters arrive as screen
 * name first, then message text.
 */
package jp.r246.twicca.directmessages;

import android.os.AsyncTask;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

/**
 * ダイレクトメッセージ送信を非同期で実行する。<br>
 * 
 */
public final class SendDirectMessageTask extends AsyncTask <String, Integer, Integer> {

    private SendResultListener callback;
    private OAuthSigner client;

    /**
     * コンストラクタ。
     * @param listener 送信処理結果を受け取るリスナ
     * @param client OAuth クライアント
     */
    public SendDirectMessageTask(SendResultListener listener, OAuthSigner client) {
        this.callback = listener;
        this.client = client;
    }

    /**
     * ダイレクトメッセージの送信を行う。<br>
     * @param data 0 -> 送信先スクリーンネーム / 1 -> メッセージ本文
     */
    private Integer sendMessage(String... data) {
        String service = data[0];
        String message = data[1];

        HttpClient http = new HttpClient();
        // 999 remains when any exception happens before a response arrives, so the listener can
        // tell a transport failure from a real HTTP status.
        int statusCode = 999;

        try {
            client.addParameter("screen_name", service);
            client.addParameter("text", message);

            String url = TwitterEndpoints.newDirectMessageUrl();
            HttpResponse2 response = http.post(url, client.buildParameterList("POST", url));
            statusCode = response.statusCode;
        } catch (Exception ignored) {
        } finally {
            try {
                http.disconnect();
            } catch (Exception ignored) {}
        }

        return statusCode;
    }

    @Override
    protected final Integer doInBackground(String ... params) {
        return sendMessage(params);
    }

    @Override
    protected final void onPostExecute(Integer result) {
        // Runs on the UI thread, so the listener may update views directly.
        callback.onSendResult(result.intValue());
    }

}
