/*
 * Follows each user in a list on a background thread, one signed POST per user, and reports to
 * FriendshipsCreateDialog. createFriendships collects the parsed user of every successful
 * response. onPostExecute compares that count with the input size to choose the dialog's result,
 * and clears cached timeline 0 unless an exception occurred.
 */
package jp.r246.twicca.friendships;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model.TweetList;

import org.json.JSONObject;

/**
 * フォローする
 *
 */
public final class FriendshipsCreateTask extends AsyncTask {

    /** 親ダイアログ */
    private FriendshipsCreateDialog dialog;
    /** OAuth リクエスト */
    private OAuthSigner request;

    /** コンストラクタ */
    public FriendshipsCreateTask(FriendshipsCreateDialog dialog, OAuthSigner request) {
        super();
        this.dialog = dialog;
        this.request = request;
    }

    private ArrayList users; // AsyncTask では引数に指定できるのは配列のみ
    /**
     * Failed responses add nothing, so the result is then shorter than the input; any exception
     * turns the whole result into null. An empty input list returns an empty list, which
     * onPostExecute treats as success.
     */
    private ArrayList createFriendships(ArrayList... users) {
        this.users = users[0];
        ArrayList result = new ArrayList();
        HttpClient client = null;
        int size = 0;
        try {
            size = this.users.size();
            Tweet user = null;
            for (short i = 0; i < size; i++) {
                user = (Tweet) this.users.get(i);
                // Each user's parameter goes on this.request.copy() rather than on this.request,
                // so the next user's request is not built on it.
                OAuthSigner request = this.request.copy();
                request.addParameter("user_id", String.valueOf(user.userId));
                final String url = TwitterEndpoints.friendshipCreateUrl();
                client = new HttpClient();
                HttpResponse2 response = client.post(url, request.buildParameterList("POST", url));
    
                if (response.isSuccess()) {
                    BufferedReader breader = new BufferedReader(
                        new InputStreamReader(response.content, "UTF-8"), 8 * 1024);
                    StringBuffer sb = new StringBuffer();
                    String line;
                    while ((line = breader.readLine()) != null) {
                        sb.append(line);
                    }
    
                    breader.close();
                    result.add(TweetParser.parseStatusUser(new JSONObject(sb.toString())));
                }
                client.disconnect();
            }            
        } catch (Exception e) {
            result = null;
        } finally {
            // client is still null when no request was made, so the exception from this disconnect
            // is caught and ignored.
            try {
                client.disconnect();
            } catch (Exception e2) {
                ;
            }
        }
        return result;
    }

    /* ----- メインプロセス */
    @Override
    protected final Object doInBackground(Object... users) {
        return createFriendships((ArrayList[]) users);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // AsyncTask は onPostExecute をメインスレッドで実行する
        ArrayList results = (ArrayList) result;
        FriendshipsCreateDialog activity = this.dialog;
        ArrayList users = this.users;
        if (results == null) {
            // 処理エラー
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        } else if (users.size() == results.size()) {
            // 処理成功
            // キャッシュしてある timeline をクリアしてから 結果を返す
            TweetList list = TweetList.getInstance(0);
            list.tweets.clear();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            // 処理失敗
            TweetList list = TweetList.getInstance(0);
            list.tweets.clear();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
        activity.finish();
    }
}
