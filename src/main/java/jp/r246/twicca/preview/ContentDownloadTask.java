/*
 * Loads a preview into a cache file in the background and shows it on the previewer activity. If
 * the file already exists, it is treated as a 200 result and its image MIME type is sniffed.
 * Otherwise the URI is fetched over HTTP, following one 302. A non-video body is streamed to the
 * file and rescaled. The integer result carries either the HTTP status or one of two internal
 * codes: 700 for video content and 999 for a missing content type or any exception. On the UI
 * thread, onPostExecute maps 200, 201 and 304 to decoding and showing the bitmap, 700 to video
 * playback, and anything else to a toast and closing the activity.
 */
package jp.r246.twicca.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.r246.twicca.R;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpConfig;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.ImageUtils;

final class ContentDownloadTask extends AsyncTask<Void, Void, Integer> {

    final AbstractPreviewer activity;
    private Uri uri;
    /**
     * Target cache file; download() may replace it with the resized file that onPostExecute
     * decodes.
     */
    private File file;
    /**
     * Set from the sniffed type of an existing file or from the response header.
     */
    private String contentType;

    public ContentDownloadTask(AbstractPreviewer activity, Uri uri, File file) {

        this.activity = activity;
        this.uri = uri;
        this.file = file;

    }

    private Integer download() {

        // Holds the HTTP status, or a 700 or 999 code, returned to onPostExecute.
        int statusCode = 0;

        // A cached file is reused without any network access and reported as 200 so that
        // onPostExecute decodes it directly.
        if (file.exists()) {
            String contentType = ImageUtils.detectImageMimeType(file);
            statusCode = 200;
            if (contentType != null) {
                this.contentType = contentType;
            }
        }
        else {
            HttpConfig config = new HttpConfig();
            // The activity's user agent is applied only when it is non-null; otherwise HttpConfig
            // keeps its own value.
            if (activity.getUserAgent() != null) {
                config.userAgent = activity.getUserAgent();
            }
            HttpClient client = new HttpClient(config);

            final String url = uri.toString();
            OutputStream os = null;
            try {
                HttpResponse2 response = client.get2(url);
                statusCode = response.statusCode;                

                // Only one redirect is followed, using the location header; the second response's
                // status then passes through unchanged.
                if (statusCode == 302) {
                    response = client.get2((String) response.headers.get("location"));
                    statusCode = response.statusCode;
                }

                if (!response.isError()) {                    
                    contentType = response.contentType;
                    // Without a content type nothing is written; 999 falls outside the success
                    // set, so the activity shows the failure toast and finishes.
                    if (contentType == null) {
                        return 999;
                    }
                    // Video bodies are not saved; 700 makes onPostExecute hand the original uri to
                    // playVideo.
                    if (contentType.startsWith("video")) {
                        statusCode = 700;
                    }
                    else {
                        // The body is copied in 1 KB chunks until read returns -1 at end of
                        // stream.
                        byte[] buf = new byte[1024];
                        os = new FileOutputStream(file);
                        while (true) {
                            final int readBytes = response.content.read(buf);
                            if (readBytes < 0) {
                                break;
                            }
                            os.write(buf, 0, readBytes);
                        }

                        // PNGs are rescaled to ARGB_4444, which keeps an alpha channel, and
                        // everything else to RGB_565, both bounded by twice the screen size. The
                        // returned File replaces the field, so the decoded file is the resized
                        // one.
                        if (contentType.endsWith("png")) {
                            file = ImageUtils.resizeImage(file, activity.screenSize*2, Bitmap.Config.ARGB_4444);
                        }
                        else {
                            file = ImageUtils.resizeImage(file, activity.screenSize*2, Bitmap.Config.RGB_565);
                        }

                        // image successfully downloaded
                        statusCode = response.statusCode;
                    }
                }

            }
            catch (Exception e) {
                // Removing the partial file keeps a failed download from being treated as cached
                // on the next run.
                file.delete();
                return 999;
            }
            finally {

                // This block also runs on the early returns; failures while closing or
                // disconnecting are ignored.
                try {
                    os.close();
                }
                catch (Exception e) {
                    // do nothing
                }

                try {
                    client.disconnect();
                }
                catch (Exception e) {
                    // do nothing
                }

            }
        }

        return statusCode;
    }

    @Override
    protected final Integer doInBackground(Void... args) {
        int statusCode = download();
        return statusCode;
    }

    @Override
    protected final void onPostExecute(Integer result) {

        // A cancelled task touches neither the UI nor the activity.
        if (isCancelled()) {
            return;
        }

        // For example, a 404 gives the failure toast and finish, while 700 starts video playback
        // instead.
        if (result != 200 && result != 201 && result != 304) {
            if (result == 700) {
                activity.playVideo(uri);
            }
            else {
                // failed to load content
                Toast.makeText(activity, activity.getString(R.string.FAILED_TO_LOAD_CONTENT), Toast.LENGTH_SHORT)
                        .show();
                activity.finish();

            }
        }
        else {

            // success
            try {
                // Any exception from decoding or showing falls back to opening the original URL
                // and closing the preview.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                activity.showBitmap(bitmap);
            }
            catch (Exception e) {
                Toast.makeText(activity, activity.getString(R.string.CAN_NOT_PREVIEW_THIS_URL), Toast.LENGTH_SHORT)
                        .show();

                activity.openOriginal();
                activity.finish();
            }
        }

    }

}
