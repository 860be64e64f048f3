/*
 * Background task that downloads a URL over HTTP into a cache file and, for image types, writes a
 * resized copy bounded by maxSize. loadImage stores the content type and file paths in fields and
 * returns a status: the server's code, 700 for a video type, or 999 for a failure or a missing
 * type. onPostExecute then passes all of them to the listener on the UI thread.
 */
package jp.r246.twicca.preview.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpConfig;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.ImageUtils;

public final class UrlImageLoadTask extends AsyncTask<String, Integer, Integer> {
    private String contentType;
    private File cacheFile;
    private File resizedFile;
    private ImageLoadListener listener;
    private File cacheDir;
    /**
     * When left null, the HttpConfig default is used; setUserAgent takes effect only if called
     * before execute.
     */
    private	String userAgent = null;
    private int maxSize;

    public UrlImageLoadTask(final ImageLoadListener obj, final File cacheDir, final int maxSize) {
        listener = obj;
        this.cacheDir = cacheDir;
        this.maxSize = maxSize;
    }

    public final void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    private Integer loadImage(final String...parms) {
        HttpClient client = null;
        OutputStream out = null;
        final String defaultContentType = parms[1];
        // Fixed names, the same ones ImageLoadTask uses, so each load overwrites the previous
        // files in the same directory.
        final File cacheFile = new File(cacheDir, "preview.cache.img");
        final File resizedFile = new File(cacheDir, "preview.resized.img");
        try {
            final String url = parms[0];
            final HttpConfig config = new HttpConfig();
            if (userAgent != null) {
                config.userAgent = userAgent;
            }
            client = new HttpClient(config);

            final HttpResponse2	res = client.get2(url);
            final int statusCode = res.statusCode;
            if (!res.isError()) {
                contentType = res.contentType;
                if (contentType != null) {
                    // A video type returns 700 at once: nothing is downloaded, and contentType
                    // keeps the server's value for the caller to play.
                    if (contentType.startsWith("video")) {
                        return 700;
                    } else if (!contentType.startsWith("image")) {
                        // Any other non-image type is replaced by the caller's default, such as
                        // "image/" from the preview activity, so the body is still saved and
                        // resized as an image.
                        this.contentType = defaultContentType;
                    }

                    final byte[] buf = new byte[1024];
                    out = new FileOutputStream(cacheFile);
                    while (true) {
                        final int len = res.content.read(buf);
                        if (len < 0) {
                            break;
                        }
                        out.write(buf, 0, len);
                    }
                    // キャッシュファイル書き込み完了

                    if (contentType.startsWith("image/")) {
                        if (contentType.endsWith("png")) {
                            this.resizedFile = ImageUtils.resizeImageTo(cacheFile,
                                    resizedFile, maxSize, Bitmap.Config.ARGB_4444);
                        } else {
                            this.resizedFile = ImageUtils.resizeImageTo(cacheFile,
                                    resizedFile, maxSize, Bitmap.Config.RGB_565);
                        }
                    }
                    this.cacheFile = cacheFile;
                } else {
                    // Did not say what type it is.
                    this.contentType = null;
                    return 999;
                }
            } else {
                // Not responded success.
                this.cacheFile = null;
                this.contentType = null;
            }
            return statusCode;
        } catch (final Exception e) {
            // Any exception clears every result field and falls through to 999.
            e.printStackTrace();
            contentType = null;
            this.cacheFile = null;
            this.resizedFile = null;
        } finally {
            try {
                out.close();
            } catch (final Exception ee) {
                // Not opened.
            }
            try {
                client.disconnect();
            } catch (final Exception ee) {
                // Not opened.
            }
        }
        return 999;
    }

    @Override
    protected final Integer doInBackground(final String...parms) {
        return loadImage(parms);
    }

    @Override
    protected final void onPostExecute(final Integer result) {
        listener.onImageLoaded(result, contentType, cacheFile, resizedFile);
    }
}
