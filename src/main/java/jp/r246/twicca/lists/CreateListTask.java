/*
 * Creates a list on the server in the background and hands the status code and the parsed new list
 * to a ListCreatedCallback on the UI thread. execute must receive name, description and mode in
 * that order. The parameters are added to the signer passed to the constructor, which then signs
 * the POST. The status is the HTTP code, or 999 when the request or the parsing throws. The list
 * is null unless the response succeeded and parsed.
 */
package jp.r246.twicca.lists;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.oauth.OAuthSigner;

import org.json.JSONObject;

public final class CreateListTask extends AsyncTask<String, Void, Integer>{
   private OAuthSigner params;
   private ListCreatedCallback listener;
   private TwitterList createdList;

   public CreateListTask(ListCreatedCallback listener, OAuthSigner params){
      this.listener = listener;
      this.params = params;
   }

   @Override
   protected final Integer doInBackground(String... args){
      return createList(args);
   }

   private Integer createList(String... args){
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
      // Reset first, so a failed or unsuccessful request reports null.
      createdList = null;

      try{
         params.addParameter("name", name);
         // An empty description is left out of the request.
         if(!"".equals(description)){
            params.addParameter("description", description);
         }
         params.addParameter("mode", mode);

         client = new HttpClient();

         final String url = TwitterEndpoints.listCreateUrl();

         response = client.post(url, params.buildParameterList("POST", url));
         statusCode = response.statusCode;

         if(response.isSuccess()){
            // The body is read as UTF-8 and joined without line breaks before JSON parsing.
            reader = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
            content = new StringBuffer();

            String line = "";
            while((line = reader.readLine()) != null){
               content.append(line);
            }

            reader.close();
            reader = null;

            final JSONObject json = new JSONObject(content.toString());

            createdList = TweetParser.parseUserList(json);
         }
      }
      catch(Exception _e){
         statusCode = 999;
      }
      finally{
         // The inner catch also absorbs the failure when the client was never created.
         try{
            client.disconnect();
         }
         catch(Exception _e){ }
      }

      return statusCode;
   }

   @Override
   protected final void onPostExecute(Integer statusCode){
      listener.onListCreated(statusCode, createdList);
   }
}
