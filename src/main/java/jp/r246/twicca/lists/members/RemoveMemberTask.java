/*
 * Background task that removes one user from one list. It signs a POST to the list-member destroy
 * endpoint with the list's owner and slug plus a user id or screen name, and sends it through
 * HttpClient. The HTTP status, or 999 on any exception, goes to the MemberRemoveListener on the UI
 * thread together with the same list.
 */
package jp.r246.twicca.lists.members;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

/**
 * TwitterにListメンバー削除APIでリクエストを送信する
 */
public final class RemoveMemberTask extends AsyncTask {
  private MemberRemoveListener listener;
  private OAuthSigner request;
  /**
   * This list is handed back unchanged to the listener, which finds its row by list.id.
   */
  private TwitterList list;

  public RemoveMemberTask(MemberRemoveListener listener, OAuthSigner request,
      TwitterList list) {
    this.listener = listener;
    this.request = request;
    this.list = list;
  }

  private Integer removeUserFromList(String... targetId) {
    HttpClient client = null;
    String url;
    int statusCode;
    String userId = targetId[0];

    try {
      request.addParameter("owner_screen_name", this.list.screenName);
      request.addParameter("slug", this.list.slug);
      // The first element, a user id, wins whenever it is non-null; otherwise the second element
      // is sent as screen_name.
      request.addParameter(userId != null ? "user_id" : "screen_name", userId != null ? userId : targetId[1]);

      url = TwitterEndpoints.listMembersDestroyUrl();

      client = new HttpClient();
      HttpResponse2 response = client.post(url, request.buildParameterList("POST", url));

      statusCode = response.statusCode;

      // Only a success response has its body read. The body never leaves this method.
      if (response.isSuccess()) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            response.content, "UTF-8"), 8192);
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
        reader.close();
      }
    } catch (Exception e) {
      // 999 covers every exception, so the dialog shows an error and keeps the row marked as a
      // member.
      statusCode = 999;

    } finally {
      try {
        client.disconnect();
      } catch (Exception e) {
      }
    }

    return Integer.valueOf(statusCode);
  }

  @Override
  protected Object doInBackground(Object[] params) {
    // Params must be a String[] of the target user id, or null and then the screen name.
    return this.removeUserFromList((String[]) params);
  }

  @Override
  protected void onPostExecute(Object result) {
    int statusCode = ((Integer) result).intValue();
    // Runs on the UI thread after removeUserFromList returns its boxed status.
    this.listener.onMemberRemoved(statusCode, this.list);
  }
}
