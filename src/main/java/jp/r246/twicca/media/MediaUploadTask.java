/*
 * Base class for background media uploads. The constructor turns the media URI into a MIME type,
 * an open input stream, a file extension and a multipart boundary, and subclasses supply upload()
 * and parseResponse(). doInBackground runs upload(), then runs parseResponse() on a non-null
 * reply, and onPostExecute passes the parsed string, or null on failure, to the listener. The
 * listener's content resolver must work at construction time, because the type lookup and the
 * stream opening both happen there, not in the background.
 */
package jp.r246.twicca.media;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.oauth.OAuthSigner;

public abstract class MediaUploadTask extends AsyncTask {
    /**
     * Captures the alphanumeric run after the last dot, e.g. "IMG_01.jpg" gives "jpg"; a name with
     * no dot, or one ending in a dot, gives no match.
     */
    private static Pattern EXTENSION_PATTERN =
            Pattern.compile("\\.([0-9a-zA-Z]+)$");

    protected final String CRLF = "\r\n";
    protected final String BOUNDARY_PREFIX = "--";

    private MediaUploadListener listener;
    public String mimeType;
    public InputStream inputStream;
    public OAuthSigner signer;
    public String boundary;

    private String extension;

    public MediaUploadTask(MediaUploadListener listener, Uri mediaUri,
            OAuthSigner oAuthSigner) {
        this.listener = listener;

        mimeType = listener.getContentResolver().getType(mediaUri);
        // file: URIs are opened directly and take their extension from the file name; other
        // schemes go through the resolver and derive the extension from the MIME type.
        if ("file".equals(mediaUri.getScheme())) {
            try {
                // Open failures are swallowed here; a null inputStream makes doInBackground return
                // null, so the listener still receives a failure.
                inputStream = new FileInputStream(
                        new File(mediaUri.getPath()));
            } catch (FileNotFoundException e) {
                // NOP
            }

            Matcher matcher = EXTENSION_PATTERN.matcher(
                    mediaUri.getLastPathSegment());
            if (matcher.find()) {
                extension = matcher.group(1);
            }
        } else {
            try {
                inputStream = listener.getContentResolver().openInputStream(
                        mediaUri);
            } catch (FileNotFoundException e) {
                // NOP
            }
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                    mimeType);
        }
        signer = oAuthSigner;

        // The boundary joins the identity hash and the current millis in hex with "*", e.g.
        // "1a2b3c*18f0a1b2c3d", and separates the multipart parts in subclasses.
        boundary = Integer.toHexString(hashCode()) +
                "*" + Long.toHexString(System.currentTimeMillis());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // A missing stream or extension skips the network entirely and reports null.
        if (inputStream == null || extension == null) {
            return null;
        }

        String response = upload();

        return (response == null ? null : parseResponse(response));
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onUploadFinished((String) result);
    }

    public abstract String upload();
    public abstract String parseResponse(String response);

    public final String getFileName() {
        // Current millis plus the stored extension, e.g. "1700000000000.jpg".
        return String.valueOf(System.currentTimeMillis()) + "." + extension;
    }
}
