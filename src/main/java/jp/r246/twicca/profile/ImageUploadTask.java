/*
 * Uploads an image as a new profile picture on a background thread and reports the result to an
 * ImageUploadCallback. doInBackground opens a POST connection signed with an OAuth Authorization
 * header and writes the image as a single multipart/form-data part delimited by boundary. On a 200
 * or 201 reply it parses the returned JSON into user. onPostExecute passes the status and user to
 * the callback, and user stays null unless that parsing succeeded.
 */
package jp.r246.twicca.profile;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.r246.twicca.net.ConnectionUtils;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONObject;

public final class ImageUploadTask extends AsyncTask<Void, Void, Integer> {
    private OAuthSigner client;
    private byte[] imageData;
    private String contentType;

    private ImageUploadCallback callback;
    private Tweet user;
    /** マルチパートの境界文字列 */
    protected String boundary;

    /** LINE_END */
    protected final String lineEnd = "\r\n";
    /** ハイフン */
    protected final String twoHyphens = "--";

    public ImageUploadTask(ImageUploadCallback callback, byte[] data, String dataContentType,
                           OAuthSigner client) {
        this.callback = callback;
        this.imageData = data;
        contentType = dataContentType;
        this.client = client;
        boundary = "---------------------------" + hashCode();
    }

    @Override
    protected final Integer doInBackground(Void... voids) {
        int statusCode = 999;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(TwitterEndpoints.profileImageUpdateUrl());
            conn = (HttpURLConnection) ConnectionUtils.openConnection(url);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            String auth = client.buildDefaultAuthorizationHeader("POST",TwitterEndpoints.profileImageUpdateUrl());
            conn.setRequestProperty("Authorization",auth);
            // This local shadows the contentType field: this header describes the multipart body,
            // while the field is written below as the image part's own type.
            String contentType = "multipart/form-data;boundary=" + boundary;
            conn.setRequestProperty("Content-Type", contentType);
            // Reading may wait up to 60 seconds and connecting up to 300 seconds, both given in
            // milliseconds.
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(300000 );

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The body is laid out as "--" plus boundary, the part headers, an empty line, the raw
            // image bytes, and then the closing boundary ending in "--".
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // The file name is always profile.png, whatever contentType says.
            dos.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"profile" + ".png\""
                    + lineEnd);
            dos.writeBytes("Content-Type: " + this.contentType + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);

            dos.writeBytes(lineEnd);

            dos.write(imageData, 0, imageData.length);
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            dos.flush();

            // getResponseCode sends the request and waits for the reply; any status other than 200
            // or 201 is returned as it is, with user left null.
            statusCode = conn.getResponseCode();

            if (statusCode == 200 || statusCode == 201) {
                InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                StringBuffer buf = new StringBuffer();
                int data = 0;
                while ((data = in.read()) != -1) {
                    // Each char is decoded from the UTF-8 response stream.
                    buf.append((char) data);
                }
                String string = buf.toString();
                //パース
                JSONObject profileObj = new JSONObject(string);
                user = TweetParser.parseStatusUser(profileObj);
            }

            dos.close();
        } catch (Exception e) {
            // Any exception, including one thrown after a 200 status was read, reports 999.
            statusCode = 999;
        } finally {
            try {
                // conn is still null if opening the connection failed; the exception that follows
                // is swallowed here.
                conn.disconnect();
            } catch (Exception e) {
                // do nothing...
            }
        }

        return statusCode;
    }

    @Override
    protected final void onPostExecute(Integer statusCode) {
        callback.onImageUploaded(statusCode, user);
    }
}
