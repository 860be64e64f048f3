/*
 * Re-sends queued status updates stored as serialized Tweet objects in the service's queue
 * directory, one file at a time in the order FileSorter gives. Each readable file becomes a POST
 * to the status-update endpoint, and the response decides the file's fate. A 200 or 201 deletes
 * the file after refreshing the current account and the saved geotag, a 403 duplicate error
 * deletes it, and other 403s leave it in place. Any other status or uncaught exception aborts the
 * run: the current file and all files not yet visited get a _failed suffix, and a notice is posted
 * through the service's Handler.
 */
package jp.r246.twicca.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Iterator;

import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.FileSorter;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.profile.session.CurrentUser;
import jp.r246.twicca.timelines.model.Tweet;

import org.apache.http.HttpException;
import org.json.JSONObject;

/**
 * キャッシュディレクトリに書き出されたステータスを再投稿するスレッド。
 */
final class UpdateThread extends Thread {
    final StatusUpdateService service;
    
    UpdateThread(final StatusUpdateService service) {
        super();
        this.service = service;
    }
    
    @Override
    public final void run() {
        OAuthSigner request = OAuthSigner.create();
        // Read once per run; it decides whether a successful geotagged post saves its coordinates
        // or clears them.
        boolean rememberGeotag = service.preferences.getBoolean("geotagging.remember", false);
        CurrentUser instance = CurrentUser.getInstance(service.context);
        Iterator iterator = Arrays.asList(FileSorter.sortFilesByName(service.cacheDir)).iterator();
        File file = null;
        
        try {
            while(iterator.hasNext()) {
                file = (File)iterator.next();
                
                Tweet data = null;
                
                try {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    ObjectInputStream ois = new ObjectInputStream(fileInputStream);
                    data = (Tweet)ois.readObject();
                    ois.close();
                    fileInputStream.close();
                } catch (Exception e) {
                    // A file that cannot be read back as a Tweet is deleted and skipped, so one
                    // bad file does not abort the queue.
                    file.delete();
                    data = null;
                }
                
                if(data != null) {
                    // The status text comes from screenNameLabel, and the reply target from
                    // replyToId, which is sent only when it is non-null.
                    String message = data.screenNameLabel;
                    String statusReplyId = data.replyToId != null ?
                                           String.valueOf(data.replyToId) : null;
                    String latitude = null;
                    String longitude = null;
                    
                    // Coordinates are sent only when mediaCount is exactly 1; otherwise both stay
                    // null and no lat/long parameters are added.
                    if(data.mediaCount == 1) {
                        latitude = String.valueOf(data.latitude);
                        longitude = String.valueOf(data.longitude);
                    }
                    
                    OAuthSigner requestCopy = request.copy();
                    //リクエスト生成
                    HttpClient httpClient = new HttpClient();
                    
                    try {
                        requestCopy.addParameter("wrap_links", "1");
                        requestCopy.addParameter("status", message);
                        
                        if(statusReplyId != null) {
                            requestCopy.addParameter("in_reply_to_status_id", statusReplyId);
                        }
                        if(latitude != null && longitude != null) {
                            requestCopy.addParameter("lat", latitude);
                            requestCopy.addParameter("long", longitude);
                        }
                        
                        //リクエスト実行
                        String statusUpdateUrl = TwitterEndpoints.statusUpdateUrl();
                        
                        // An exception from the post itself is not caught inside the loop, so it
                        // ends the run the same way an unexpected status does.
                        HttpResponse2 response = httpClient.post(
                              statusUpdateUrl,
                              requestCopy.buildParameterList("POST", statusUpdateUrl));
                        
                        int statusCode = response.statusCode;
                        
                        //レスポンス
                        if(statusCode == 200 || statusCode == 201) {
                            
                            // Failures while reading or parsing the success body are ignored,
                            // because the status is already posted; the file is still deleted
                            // below.
                            try {
                                //文字列読み取り
                                BufferedReader bufferedReader =
                                    new BufferedReader(
                                      new InputStreamReader(
                                          response.content, "UTF-8"),
                                      8192);
                                
                                StringBuffer jsonBuffer = new StringBuffer();
                                String line;
                                
                                while((line = bufferedReader.readLine()) != null) {
                                    jsonBuffer.append(line);
                                }
                                bufferedReader.close();
                                
                                Tweet account = TweetParser.parseStatusWithQuotes(
                                                      new JSONObject(jsonBuffer.toString()), false);
                                
                                if(account != null) {
                                    instance.setAccount(account);
                                }
                                
                                // For example, with mediaCount 1 and geotagging.remember true, the
                                // coordinates just sent are stored as the last geotag; in every
                                // other case both keys are removed.
                                if(data.mediaCount == 1) {
                                    if(rememberGeotag) {
                                        service.editor.putString("geotagging.last_geotag_lat", latitude);
                                        service.editor.putString("geotagging.last_geotag_lng", longitude);
                                    } else {
                                        service.editor.remove("geotagging.last_geotag_lat");
                                        service.editor.remove("geotagging.last_geotag_lng");
                                    }
                                } else {
                                    service.editor.remove("geotagging.last_geotag_lat");
                                    service.editor.remove("geotagging.last_geotag_lng");
                                }
                                
                                // Reached only if reading and parsing the body succeeded, since an
                                // earlier exception skips the commit.
                                service.editor.commit();
                            } catch(Exception e) {
                            }
                            
                            file.delete();//ステータス更新成功
                        } else if(statusCode == 403) {//reject
                            //文字列読み取り
                            boolean isDuplicateError = false;
                            // The file is deleted only when the error string equals the duplicate
                            // message; any other 403, or a read or parse failure, leaves it
                            // queued.
                            try {
                                BufferedReader bufferedReader =
                                    new BufferedReader(
                                          new InputStreamReader(
                                                  response.content, "UTF-8"),
                                          8192);
                                
                                StringBuffer jsonBuffer = new StringBuffer();
                                String readLine;
                                
                                while((readLine = bufferedReader.readLine()) != null) {
                                    jsonBuffer.append(readLine);
                                }
                                bufferedReader.close();
                                
                                //jsonのプロパティを見る
                                JSONObject jsonObject = new JSONObject(jsonBuffer.toString());
                                if(jsonObject.has("error")) {
                                    String errorMessage = jsonObject.getString("error");
                                    isDuplicateError = "Status is a duplicate.".equals(errorMessage);
                                }
                                
                            } catch(Exception e) {
                            }
                            if(isDuplicateError) {
                                file.delete();
                            }
                        } else {
                            // Any status other than 200, 201 or 403 is thrown to the outer catch,
                            // which ends the run for all remaining files.
                            throw new HttpException();
                        }
                    } finally {
                        try { httpClient.disconnect(); } catch (Exception ignore) {}
                    }
                }
            }
        } catch (Exception e) {
            // The file being processed when the failure happened is renamed unless it already
            // carries the suffix; the exists check skips a file that is already gone.
            if(file != null && file.exists()) {
                String filename = file.getName();
                if(filename != null && !filename.endsWith("_failed")) {
                    file.renameTo(new File(service.cacheDir, filename + "_failed"));
                }
            }
            
            // The iterator resumes after the failed file, so every file not yet tried is marked
            // too, while files already visited and kept, such as a non-duplicate 403, keep their
            // names.
            while(iterator.hasNext()) {
                file = (File)iterator.next();
                String filename = file.getName();
                if(filename != null && !filename.endsWith("_failed")) {
                    file.renameTo(new File(service.cacheDir, filename + "_failed"));
                }
            }
            // The notice is posted to the service's Handler rather than shown from this worker
            // thread.
            service.handler.post(new ToastRunnable(this));
        }
        // Runs after both a full pass and a caught exception, so that StatusUpdateService.onStart
        // can launch a new thread next time.
        StatusUpdateService.updateThread = null;
    }
}
