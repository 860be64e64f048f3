/*
 * Posts the stored hash as a UTF-8 form field to a key endpoint and keeps the text body of a 200
 * or 201 reply. Every outcome, success included, is reported through ErrorListener.onError on the
 * UI thread. Empty bodies and a null code become 999. A cancellation flag set by onCancelled
 * suppresses the report.
 */
package jp.r246.twicca.oauth;

import android.os.AsyncTask;
import android.os.Build;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

/**
 * ハッシュキー取得APIを叩くタスク
 */
public final class GetKeyTask extends AsyncTask<Object, Integer, Integer> {
	private String hash;
	private String response;
	/**
	 * This flag is set only by onCancelled and checked before the callback fires.
	 */
	private boolean cancelled = false;
	private ErrorListener callback;

	public GetKeyTask(ErrorListener callback, String hash) {
		super();

		this.callback = callback;
		this.hash = hash;
	}

	@Override
	protected final Integer doInBackground(Object... params) {
		DefaultHttpClient client = new DefaultHttpClient();

		HttpPost post;
		// SDK_INT values above 7 post to the HTTPS URL, while older versions use the plain HTTP
		// one.
		if (Build.VERSION.SDK_INT > 7) {
			post = new HttpPost("https://ssl.keyhost.example/_getkey/");
		} else {
			post = new HttpPost("http://keyhost.example/_getkey/");
		}

        ArrayList<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
        postData.add(new BasicNameValuePair("hash", this.hash));

        // リクエストのエンコードを指定
        try {
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        // The connection timeout is 15 × 1000 = 15000 ms. With expect-continue off, the body is
        // sent without waiting for a 100 Continue reply.
        client.getParams().setParameter("http.connection.timeout", new Integer(15 * 1000));
        client.getParams().setParameter("http.protocol.expect-continue", false);

        Integer statusCode;

        try {
            HttpResponse response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            boolean isSucceeded = (statusCode == HttpStatus.SC_OK)
                    | (statusCode == HttpStatus.SC_CREATED);

            if (isSucceeded) {
                final HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				// getContentLength gives -1 when the length is unknown, so 4096 is used instead.
				// This only sizes the initial buffer, which grows as chars are appended.
				int contentLength = (int) entity.getContentLength();
				if (contentLength < 0){
					contentLength = 4096;
				}
				Reader reader = new InputStreamReader(content, "UTF-8");
				CharArrayBuffer buffer = new CharArrayBuffer(contentLength);
				try {
					char[] tmp = new char[1024];
					int l;
					while((l = reader.read(tmp)) != -1) {
						buffer.append(tmp, 0, l);
					}
				} finally {
					reader.close();
				}
				this.response = buffer.toString();
            } else {
            	// A non-success status clears the body, so the callback receives that status with
            	// a null response.
            	this.response = null;
            }
        }
        catch (Exception err) {
            // Any exception reports 999, and response keeps its earlier value, which is null on a
            // first run.
            statusCode = 999;
        }

		return statusCode;
	}

	@Override
	protected final void onCancelled() {
		this.cancelled = true;
	}

	@Override
	protected final void onPostExecute(Integer responseCode) {
		/* キャンセルされたときに呼ばれないように */
		if (!this.cancelled) {
			// A null code maps to 999. An empty body also becomes 999 with null, and anything else
			// passes the code and body as they are.
			if (responseCode == null) {
				this.callback.onError(999, null);
			} else {
				if ("".equals(this.response)) {
					this.callback.onError(999, null);
				} else {
					this.callback.onError(responseCode, this.response);
				}
			}
		}
	}
}
