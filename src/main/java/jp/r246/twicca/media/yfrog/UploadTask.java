/*
 * Sends a multipart POST to yfrog with two parts, the developer key and the media bytes, plus two
 * headers: an OAuth header signed for a GET of the Twitter verify_credentials URL, and that URL
 * itself. upload returns the response body only on HTTP 200, and null for any other status or any
 * exception. parseResponse then takes the mediaurl element's text from that body. boundary,
 * mimeType, inputStream, signer, BOUNDARY_PREFIX and CRLF are inherited.
 */
package jp.r246.twicca.media.yfrog;

import android.net.Uri;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.net.ConnectionUtils;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.media.MediaUploadListener;
import jp.r246.twicca.media.MediaUploadTask;

/**
 * Uploads media to yfrog (xauth_upload); like the Twipple upload, the service checks the user with
 * Twitter itself, using the forwarded signed header. The result is the media page URL.
 */
public final class UploadTask extends MediaUploadTask {
    /** yfrog developer key; stripped from the source drop. */
    private static final String API_KEY = "YOUR_YFROG_API_KEY";

    static final Pattern MEDIA_URL_PATTERN =
            Pattern.compile("<mediaurl>(.+)</mediaurl>");

    public UploadTask(MediaUploadListener listener, Uri mediaUri,
            OAuthSigner oAuthSigner) {
        super(listener, mediaUri, oAuthSigner);
    }

    @Override
    public final String upload() {
        String responseText = null;
        HttpURLConnection conn = null;

        try {
            // Signs with a copy of the task's signer rather than with the signer itself.
            OAuthSigner oAuthSigner = signer.copy();

            // Signed for a GET of verify_credentials and not for this POST, because that is the
            // request the service makes to Twitter with the forwarded header.
            String verifyAuthHeader = oAuthSigner.buildAuthorizationHeader(
                    "GET", TwitterEndpoints.verifyCredentialsUrl(),
                    "http://api.twitter.com/");
            String verifyUrl = TwitterEndpoints.verifyCredentialsUrl();

            URL url = new URL("https://yfrog.com/api/xauth_upload");

            conn = (HttpURLConnection) ConnectionUtils.openConnection(url);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("X-VERIFY-CREDENTIALS-AUTHORIZATION", verifyAuthHeader);
            // Names the URL the forwarded header was signed for, so it must be the same URL passed
            // to buildAuthorizationHeader above.
            conn.setRequestProperty("X-AUTH-SERVICE-PROVIDER", verifyUrl);
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Both timeouts are 10 × 60 × 1000 = 600000 ms, ten minutes, to allow for large
            // uploads.
            conn.setReadTimeout(10 * 60 * 1000);
            conn.setConnectTimeout(10 * 60 * 1000);

            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            // key
            outputStream.writeBytes(BOUNDARY_PREFIX + boundary + CRLF);
            // Each part is a delimiter line, its headers, a blank line, the body and then CRLF;
            // the key part comes before the media part.
            outputStream.writeBytes("Content-Type: text/plain; charset=\"UTF-8\"" + CRLF);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"key\"" + CRLF);
            outputStream.writeBytes(CRLF);
            outputStream.write(API_KEY.getBytes("UTF-8"));
            outputStream.writeBytes(CRLF);
            // media
            outputStream.writeBytes(BOUNDARY_PREFIX + boundary + CRLF);
            outputStream.writeBytes("Content-Type: " + mimeType + CRLF);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"media\"; filename=\""
                    + getFileName() + "\"" + CRLF);
            outputStream.writeBytes(CRLF);
            InputStream inputStream = this.inputStream;
            // The copy runs until the end of the stream; the buffer never exceeds 8192 bytes.
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            // Copies until read returns -1, at most 8192 bytes a chunk, flushing after each chunk.
            int length = inputStream.read(buffer, 0, bufferSize);
            while (length != -1) {
                outputStream.write(buffer, 0, length);
                outputStream.flush();
                length = inputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes(CRLF);
            // The closing delimiter carries the prefix after the boundary as well, which ends the
            // multipart body.
            outputStream.writeBytes(BOUNDARY_PREFIX + boundary + BOUNDARY_PREFIX + CRLF);
            inputStream.close();
            outputStream.flush();

            // Each byte read becomes one char, so the text matches the body only where it is
            // ASCII, as the mediaurl element is expected to be.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();

                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = inputStream.read()) != -1) {
                    sb.append((char) c);
                }
                responseText = sb.toString();
            } else {
                // The error body is read and dropped; responseText stays null, so the caller sees
                // a failure.
                inputStream = conn.getErrorStream();
                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = inputStream.read()) != -1) {
                    sb.append((char) c);
                }
            }

            outputStream.close();

            return responseText;
        } catch (Exception e) {
            // Any exception, from opening the connection to reading the reply, ends in null.
            return null;
        } finally {
            try {
                // If conn was never assigned, this call throws and the catch ignores it.
                conn.disconnect();
            } catch (Exception e) {
                // NOP
            }
        }
    }

    @Override
    public final String parseResponse(String response) {
        Matcher matcher = MEDIA_URL_PATTERN.matcher(response);

        // Only the first match is used; a body with no mediaurl element gives null.
        return matcher.find() ? matcher.group(1) : null;
    }
}
