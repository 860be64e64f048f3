/*
 * Updates a list's name, description and mode in the background and reports to a
 * ListUpdatedCallback on the UI thread. execute must receive those three strings in that order.
 * The list to change is identified by the target list's owner screen name and slug. On success the
 * callback gets the list parsed from the response. On any other HTTP status it gets the original
 * target. If anything throws, it gets null with status 999.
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

public final class UpdateListTask extends AsyncTask<String, Void, Integer>{
   private OAuthSigner params;
   private ListUpdatedCallback listener;
   private TwitterList list;

   public UpdateListTask(ListUpdatedCallback listener, OAuthSigner params, TwitterList targetList){
      this.listener = listener;
      this.params = params;
      this.list = targetList;
   }

   @Override
   protected final Integer doInBackground(String... args){
      return updateList(args);
   }

   private Integer updateList(String... args){
      HttpClient client = null;
      HttpResponse2 response = null;
      BufferedReader reader = null;
      StringBuffer content = null;
      int statusCode;

      // These are read before the try, so fewer than three arguments throw instead of returning
      // 999.
      String name = args[0];
      String description = args[1];
      String mode = args[2];

      try{
         params.addParameter("name", name);
         // Unlike CreateListTask, the description is sent even when it is empty.
         params.addParameter("description", description);
         params.addParameter("mode", mode);
         params.addParameter("owner_screen_name", list.screenName);
         params.addParameter("slug", list.slug);

         client = new HttpClient();

         final String url = TwitterEndpoints.listUpdateUrl();

         response = client.post(url, params.buildParameterList("POST", url));
         statusCode = response.statusCode;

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

            // Replaces the target with the server's version of the list.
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
      listener.onListUpdated(statusCode, list);
   }
}
