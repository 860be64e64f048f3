/*
 * Posts one tweet with attached media as a single multipart/form-data request to
 * TwitterEndpoints.updateWithMediaUrl(), with an OAuth Authorization header. upload() writes the
 * status part, an optional reply part and an optional latitude/longitude pair, then streams the
 * media file and returns the body of a 200 or 201 reply. parseResponse() accepts that body only if
 * it parses as a JSON tweet. The constructor supplies the form values, and MediaUploadTask
 * supplies the stream, boundary and file name.
 */
package jp.r246.twicca.media.pic;

import android.net.Uri;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.net.ConnectionUtils;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.media.MediaUploadListener;
import jp.r246.twicca.media.MediaUploadTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class PicUploadTask extends MediaUploadTask {
    /**
     * These are form values; when replyToStatusId or either coordinate is null, the matching part
     * is left out.
     */
    private String status;
    private String replyToStatusId;
    private String latitude;
    private String longitude;

    public PicUploadTask(MediaUploadListener listener, OAuthSigner oAuthSigner,
            Uri mediaUri, String status, String replyToStatusId, String latitude,
            String longitude) {
        super(listener, mediaUri, oAuthSigner);
        this.status = status;
        this.replyToStatusId = replyToStatusId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final String upload() {
        String responseBody = null;
        HttpURLConnection conn = null;

        try {
            OAuthSigner oAuthSigner = signer.copy();

            URL url = new URL(TwitterEndpoints.updateWithMediaUrl());

            conn = (HttpURLConnection) ConnectionUtils.openConnection(url);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Only the method and the URL go to the signer; the multipart fields are not passed to
            // it.
            conn.setRequestProperty("Authorization",
                    oAuthSigner.buildDefaultAuthorizationHeader("POST",
                            TwitterEndpoints.updateWithMediaUrl()));
            // This boundary must match the delimiters written between the parts below.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // The read timeout is 60 s, and the connect timeout is 5 * 60 * 1000 ms = 5 minutes.
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(5 * 60 * 1000);

            // Each part is "--boundary", CRLF, a Content-Disposition line, an empty line, the
            // value and CRLF; writeBytes keeps only the low byte of each char, so values are first
            // encoded as UTF-8 bytes and written with write().
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            // status
            outputStream.writeBytes(BOUNDARY_PREFIX + boundary + CRLF);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"status\"" + CRLF);
            outputStream.writeBytes(CRLF);
            // status is required: a null value throws here, and the catch below turns it into a
            // null result.
            outputStream.write(status.getBytes("UTF-8"));
            outputStream.writeBytes(CRLF);
            // in_reply_to_status_id(Optional)
            if (replyToStatusId != null) {
                outputStream.writeBytes(BOUNDARY_PREFIX + boundary + CRLF);
                outputStream.writeBytes(
                        "Content-Disposition: form-data; name=\"in_reply_to_status_id\"" + CRLF);
                outputStream.writeBytes(CRLF);
                outputStream.write(replyToStatusId.getBytes("UTF-8"));
                outputStream.writeBytes(CRLF);
            }
            // lat/long(Optional)
            if (latitude != null && longitude != null) {
                // lat and long are sent only as a pair, so a single coordinate is dropped.
                outputStream.writeBytes(BOUNDARY_PREFIX + boundary + CRLF);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"lat\"" + CRLF);
                outputStream.writeBytes(CRLF);
                outputStream.write(latitude.getBytes("UTF-8"));
                outputStream.writeBytes(CRLF);
                outputStream.writeBytes(BOUNDARY_PREFIX + boundary + CRLF);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"long\"" + CRLF);
                outputStream.writeBytes(CRLF);
                outputStream.write(longitude.getBytes("UTF-8"));
                outputStream.writeBytes(CRLF);
            }
            // media
            outputStream.writeBytes(BOUNDARY_PREFIX + boundary + CRLF);
            // The file name comes from getFileName(), e.g. "1700000000000.jpg", and this part
            // carries no Content-Type header.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"media[]\";filename=\""
                    + getFileName() + "\"" + CRLF);
            outputStream.writeBytes(CRLF);
            InputStream inputStream = this.inputStream;
            // The media is copied in chunks of at most 8192 bytes.
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            int length = inputStream.read(buffer, 0, bufferSize);
            // The loop stops only at -1, the end of the stream.
            while (length != -1) {
                outputStream.write(buffer, 0, length);
                outputStream.flush();
                length = inputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes(CRLF);
            // The closing delimiter has "--" on both sides, e.g. "--1a2b*18f--" followed by CRLF.
            outputStream.writeBytes(BOUNDARY_PREFIX + boundary + BOUNDARY_PREFIX + CRLF);
            inputStream.close();
            outputStream.flush();

            // getResponseCode sends the request and waits for the status line; only 200 or 201
            // reads a body, and any other code leaves responseBody null.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_CREATED) {
                inputStream = conn.getInputStream();

                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = inputStream.read()) != -1) {
                    sb.append((char) c);
                }
                responseBody = sb.toString();
            }

            outputStream.close();

            return responseBody;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // The disconnect call is wrapped because conn is still null when the URL or the
                // connection fails to open.
                conn.disconnect();
            } catch (Exception e) {
                // NOP
            }
        }
    }

    @Override
    public final String parseResponse(String response) {
        if (response == null) {
            return null;
        }

        // the response is only validated as a tweet; the raw text is returned
        try {
            // A JSONException from either call turns the upload into a failure, even after the
            // server accepted the request.
            JSONObject tweet = new JSONObject(response);

            TweetParser.parseStatus(tweet);
        } catch (JSONException e) {
            return null;
        }

        return response;
    }
}
