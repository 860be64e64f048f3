/*
 * Deletes a list of direct messages in the background, one signed POST per message, then reports
 * back to the dialog that started it. doInBackground stores the requested list in a field and runs
 * destroyMessages; onPostExecute compares that list with the deleted ones to decide on a failure
 * toast and passes the deleted list back as the dialog's result. Each deleted message is also
 * removed from the TweetList instance obtained in destroyMessages.
 */
package jp.r246.twicca.directmessages;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model.TweetList;

/**
 * ダイレクトメッセージ削除を非同期で実行する。<br>
 * 
 */
public final class DirectMessageDestroyTask extends AsyncTask <ArrayList, Integer, ArrayList> {

    private DirectMessageDestroyDialog dialog;
    private OAuthSigner client;

    /**
     * The full requested list, assigned on the background thread and read in onPostExecute;
     * AsyncTask runs onPostExecute only after doInBackground returns.
     */
    private ArrayList statuses;

    /**
     * コンストラクタ。
     * @param dialog ダイレクトメッセージ削除ダイアログ。処理完了時に呼び出す
     * @param client OAuth クライアント
     */
    public DirectMessageDestroyTask(DirectMessageDestroyDialog dialog, OAuthSigner client) {
        this.dialog = dialog;
        this.client = client;
    }

    /**
     * ダイレクトメッセージの削除を行う。<br>
     * 1つのダイレクトメッセージにつき、1つの REST API を呼び出す。<br>
     * @param lists 先頭要素が削除する Status オブジェクトのリスト
     * @return 削除できた Status オブジェクトのリスト（例外発生時は null）
     */
    @SuppressWarnings("unchecked")
    private ArrayList destroyMessages(ArrayList ... lists) {
        // Only the first vararg is used; any further lists are ignored.
        statuses = lists[0];

        HttpClient http = new HttpClient();
        TweetList tweetList = TweetList.getInstance(5);
        ArrayList deletedStatuses = new ArrayList();

        try {
            int statusLength = statuses.size();
            for (short i = 0; i < statusLength; i++) {
                Tweet status = (Tweet) statuses.get(i);
                // A fresh copy of the signer per message keeps the "id" parameter added below off
                // the shared client and out of the next message's request.
                OAuthSigner clientClone = client.copy();
                HttpResponse2 response;
                // Two endpoint styles: with usesApi11 the id is sent as a signed POST parameter to
                // a fixed URL, otherwise the id is built into the URL itself.
                if (TwitterEndpoints.usesApi11()) {
                    clientClone.addParameter("id", String.valueOf(status.tweetId));
                    String url = TwitterEndpoints.directMessagesDestroyUrl();
                    response = http.post(url, clientClone.buildParameterList("POST", url));
                }
                else {
                    String url = TwitterEndpoints.directMessageDestroyUrl(status.tweetId);
                    response = http.post(url, clientClone.buildParameterList("POST", url));
                }
                // A 404 also counts as deleted, so a message already gone on the server still
                // leaves the caller's list. A failure removing it from the local TweetList is
                // ignored so it cannot abort the loop.
                if (response.isSuccess() || response.statusCode == HttpResponse2.statusNotFound) {
                    deletedStatuses.add(status);
                    try {
                        tweetList.removeById(status.tweetId);
                    } catch (Exception ignored) {
                    }
                }
                // Disconnects after each request; the finally block disconnects once more and
                // ignores any error from that call.
                http.disconnect();
            }
        } catch (Exception e) {
            // Any exception discards the partial list and returns null, even when earlier messages
            // in the loop were already deleted.
            deletedStatuses = null;
        } finally {
            try {
                http.disconnect();
            } catch (Exception ignored) {
            }
        }

        return deletedStatuses;
    }

    @Override
    protected final ArrayList doInBackground(ArrayList... params) {
        return destroyMessages(params);
    }

    @Override
    protected final void onPostExecute(ArrayList result) {

        DirectMessageDestroyDialog dialog = this.dialog;
        ArrayList statuses = this.statuses;

        // On null the dialog finishes without setResult, so the caller gets Android's default
        // RESULT_CANCELED.
        if (result == null) {
            Toast.makeText(dialog, dialog.getString(R.string.FAILED_TO_DESTROY_DIRECT_MESSAGE), Toast.LENGTH_SHORT).show();
            dialog.finish();
        } else {
            // Equal sizes mean every message was deleted. Otherwise a toast is shown but RESULT_OK
            // still carries the partial list: for example 3 requested and 2 deleted returns those
            // 2.
            if (statuses.size() == result.size()) {
                Intent intent = new Intent();
                intent.putExtra("jp.r246.twicca.STATUSES", result);
                dialog.setResult(Activity.RESULT_OK, intent);
                dialog.finish();
            } else {
                Toast.makeText(dialog, dialog.getString(R.string.FAILED_TO_DESTROY_DIRECT_MESSAGE), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("jp.r246.twicca.STATUSES", result);
                dialog.setResult(Activity.RESULT_OK, intent);
                dialog.finish();
            }
        }
    }
}
