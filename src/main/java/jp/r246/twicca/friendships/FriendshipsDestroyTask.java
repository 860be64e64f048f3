/*
 * Unfollows each user in a list on a background thread and reports to FriendshipsDestroyDialog.
 * destroyFriendships sends one signed POST per user, counts a success or a 404 as done, and drops
 * each unfollowed user from cached timeline 0. onPostExecute compares the done count with the
 * input size, removes "user_color." preferences, shows a toast on failure and sets the dialog's
 * result.
 */
package jp.r246.twicca.friendships;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model.TweetList;

import org.json.JSONObject;

/**
 * フォロー解除する
 *
 */
public final class FriendshipsDestroyTask extends AsyncTask {

    /** 親ダイアログ */
    private FriendshipsDestroyDialog dialog;
    /** OAuth リクエスト */
    private OAuthSigner request;

    /** コンストラクタ */
    public FriendshipsDestroyTask(FriendshipsDestroyDialog dialog, OAuthSigner request) {
        super();
        this.dialog = dialog;
        this.request = request;
    }

    /**
     * Returns one entry per user counted as done, or null if any exception occurs; other error
     * statuses add nothing, so the list comes back shorter than the input.
     */
    private ArrayList destroyFriendships(ArrayList... users) {
        this.users = users[0];
        TweetList list = TweetList.getInstance(0);
        ArrayList result = new ArrayList();
        HttpClient client = null;
        int size = 0;
        Tweet user = null;
        HttpResponse2 response = null;
        try {
            size = this.users.size();
            for (short i = 0; i < size; i++) {
                user = (Tweet) this.users.get(i);
                OAuthSigner request = this.request.copy();
                request.addParameter("user_id", String.valueOf(user.userId));
                client = new HttpClient();
                final String url = TwitterEndpoints.destroyFriendshipUrl();
                response = client.post(url, request.buildParameterList("POST", url));
    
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
                    // A NullPointerException while removing the user from the cache is ignored, so
                    // it never turns the result into null.
                    try {
                        list.removeByUserId(user.userId);
                    } catch (NullPointerException npe) {
                        ;
                    }
                } else if (response.statusCode == HttpResponse2.statusNotFound) {
                    // A 404 still counts as done: the input user itself is added so the sizes can
                    // match.
                    result.add(user);
                }
                client.disconnect();
            }
        } catch (Exception e) {
            result = null;
        } finally {
            // client is still null for an empty list, so the exception from this disconnect is
            // swallowed.
            try {
                client.disconnect();
            } catch (Exception e2) {
                ;
            }
        }
        return result;
    }

    private ArrayList users; // AsyncTask では引数に指定できるのは配列のみ

    /* ----- メインプロセス */
    @Override
    protected final Object doInBackground(Object... users) {
        return destroyFriendships((ArrayList[]) users);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // AsyncTask は onPostExecute をメインスレッドで実行する
        ArrayList results = (ArrayList) result;
        Context context = this.dialog;
        Activity activity = this.dialog;
        ArrayList users = this.users;
        int size = 0;
        if ((results == null) || (users == null)) {
            // 処理エラー
            size = (results == null) ? 0 : results.size();
            for (int i = 0; i < size; i++) {
                // プリファレンスから削除
                Tweet user = (Tweet) users.get(i);
                this.dialog.prefsEditor.remove("user_color." + String.valueOf(user.userId)).commit();
            }
            Toast.makeText(context,
                      context.getString(R.string.FAILED_TO_UNFOLLOW),
                      Toast.LENGTH_SHORT).show();
            activity = this.dialog;
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        } else if (users.size() == results.size()) {
            // 処理成功
            // キャッシュしてある timeline をクリアしてから 結果を返す
            TweetList list2 = TweetList.getInstance(0);
            list2.tweets.clear();
            activity = this.dialog;
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            // 処理失敗
            size = results.size();
            for (int i = 0; i < size; i++) {
                Tweet user = (Tweet) users.get(i);
                this.dialog.prefsEditor.remove("user_color." + String.valueOf(user.userId)).commit();
            }
            TweetList list2 = TweetList.getInstance(0);
            list2.tweets.clear();
            Toast.makeText(context,
                      context.getString(R.string.FAILED_TO_UNFOLLOW),
                      Toast.LENGTH_SHORT).show();
            activity = this.dialog;
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
        activity.finish();
    }
}
