/*
 * Deletes a list in the background, identified by its owner's screen name and slug, and reports to
 * a ListDeletedCallback on the UI thread. Arguments to execute are ignored. On success the list
 * passed back is the one parsed from the response. On any other HTTP status it is the list given
 * to the constructor. On an exception it is null and the status is 999.
 */
package jp.r246.twicca.lists;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONObject;

public final class DeleteListTask extends AsyncTask<String, Void, Integer>{
   private OAuthSigner params;
   private ListDeletedCallback listener;
   private TwitterList list;

   public DeleteListTask(ListDeletedCallback listener, OAuthSigner params, TwitterList list){
      this.listener = listener;
      this.params = params;
      this.list = list;
   }

   @Override
   protected final Integer doInBackground(String... nothing){
      return deleteList();
   }

   private Integer deleteList(){
      HttpClient client = null;
      HttpResponse2 response = null;
      BufferedReader reader = null;
      StringBuffer content = null;
      int statusCode;

      try{
         // Both values are added to the signer passed in, which then signs the POST.
         params.addParameter("owner_screen_name", list.screenName);
         params.addParameter("slug", list.slug);

         client = new HttpClient();

         final String url = TwitterEndpoints.listDestroyUrl();

         response = client.post(url, params.buildParameterList("POST", url));
         statusCode = response.statusCode;

         // A non-success status skips parsing, so the constructor's list is returned unchanged.
         if(response.isSuccess()){
            reader = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
            content = new StringBuffer();

            String line = "";
            while((line = reader.readLine()) != null){
               content.append(line);
            }

            reader.close();
            reader = null;

            final JSONObject json = new JSONObject(content.toString());

            // Replaces the constructor's list. BaseListsActivity removes items by this list's id.
            list = TweetParser.parseUserList(json);
         }
      }
      catch(Exception _e){
         // Null here, so callers must check the status before using the list.
         list = null;
         statusCode = 999;
      }
      finally{
         try{
            client.disconnect();
         }
         catch(Exception _e){ }
      }

      return statusCode;
   }

   @Override
   protected final void onPostExecute(Integer statusCode){
      listener.onListDeleted(statusCode, list);
   }
}
