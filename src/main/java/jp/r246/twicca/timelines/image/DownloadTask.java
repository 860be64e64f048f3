/*
 * Downloads each URL of a URL-to-file-name map into a directory on a background thread and skips
 * names already present. It then resizes each saved file with ImageUtils.resizeImage.
 * doInBackground hands the first execute argument to downloadFiles, and onPostExecute then tells
 * the listener the batch is done. Each URL gets its own HttpClient, which is disconnected in the
 * finally block.
 */
package jp.r246.twicca.timelines.image;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.ImageUtils;
import jp.r246.twicca.net.TweetParser;

/**
 * ダウンロード→おおきさ修正
 */
final public class DownloadTask extends AsyncTask {

  private ProgressListener listener = null;
  private File directory = null;
  /**
   * Read once from TweetParser.getImageSize() at construction and passed to resizeImage for every
   * file.
   */
  private int timeout;

  public DownloadTask(ProgressListener listener, File directory) {
    this.listener = listener;
    this.directory = directory;
    this.timeout = TweetParser.getImageSize();
  }

  private Boolean downloadFiles(HashMap... maps) {
    Iterator iterator = null;

    try {
      // Only the first map is used; its keys are URLs and its values are file names relative to
      // directory.
      HashMap map = maps[0];
      iterator = map.keySet().iterator();

      HttpClient client = null;

      while (iterator.hasNext()) {
        String uri = (String) iterator.next();
        File file = new File(this.directory, (String) map.get(uri));
        if (file.isFile()) {
          // 既にファイルがあればダウンロードしない
          continue;
        }

        OutputStream os = null;
        try {
          client = new HttpClient();
          HttpResponse2 httpResponse = client.get2(uri);

          final int status = httpResponse.statusCode;
          // Any other status writes nothing, so no file is created and the resize step below is
          // skipped.
          if (status == 200 || status == 201) {
            // 実ダウンロード
            int length = 0;
            byte[] buffer = new byte[1024];

            os = new FileOutputStream(file);

            while ((length = httpResponse.content.read(buffer)) >= 0) {
              os.write(buffer, 0, length);
            }
          }
        } catch (Exception e) {
          file.delete();
        } finally {
          // Runs even when os was never opened; the exception that follows is swallowed here, so
          // disconnect below still runs.
          try {
            os.flush();
            os.close();
          } catch (Exception e) {
          }

          try {
            client.disconnect();
          } catch (Exception e) {
          }
        }

        // A file left partial by a failed read is deleted above, so only whole files are resized.
        if (file.exists()) {
          ImageUtils.resizeImage(file, this.timeout);
        }
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    // Always null; completion reaches the listener through onPostExecute, not through this result.
    return null;
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    return downloadFiles((HashMap) params[0]);
  }

  @Override
  protected final void onPostExecute(Object result) {
    this.listener.onComplete();
  }

  @Override
  protected final void onProgressUpdate(Object[] values) {
    if (!isCancelled()) {
      this.listener.onProgress();
    }
  }
}
