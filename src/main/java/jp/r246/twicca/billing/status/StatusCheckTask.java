/*
 * Asks the billing server for the user's membership expiry on a worker thread and reports the
 * outcome to a callback on the UI thread. checkStatus hashes the user id, screen name and the
 * app's signing certificate into a SHA-1 signature. It posts these as a form and reads a JSON
 * reply. A null StatusResult means success, with the expiry left in expireTime. Otherwise the
 * result carries a code and message. The callback must also be a Context, because it is cast to
 * one to reach the package manager.
 */
package jp.r246.twicca.billing.status;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.r246.twicca.net.Sha1Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.CharArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatusCheckTask extends AsyncTask
{
	private StatusCallback callback;
	/**
	 * Set on the worker thread in checkStatus and read in onPostExecute. It is meaningful only
	 * when checkStatus returned null.
	 */
	private long expireTime;
	private long userId;
	private String screenName;

	public StatusCheckTask(StatusCallback callback, long userId, String screenName)
	{
		this.callback = callback;
		this.userId = userId;
		this.screenName = screenName;
	}

	private StatusResult checkStatus()
	{
		final PackageManager pm = ((Context)callback).getPackageManager();
		final String packageSignature;
		try
		{
			// Only the first signing certificate is used. Its char-string form is hashed to a hex
			// string.
			packageSignature = Sha1Util.sha1Hex(pm.getPackageInfo(((Context)callback).getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString());
		}
		catch(final PackageManager.NameNotFoundException e)
		{
			final StatusResult pnfErr = new StatusResult();
			// Failing to find the app's own package is reported as code 502 instead of being
			// thrown.
			pnfErr.statusCode = 502;
			pnfErr.message = "Package not found(Who am I)";
			return pnfErr;
		}

		// For example, id 42, screen name "abc" and package hash H give the SHA-1 hex of
		// "42&abc&H".
		final String authSignature = Sha1Util.sha1Hex(String.valueOf(userId) + "&" + screenName + "&" + packageSignature);

		final DefaultHttpClient client = new DefaultHttpClient();
		final HttpPost post = new HttpPost("https://billing.example/_backend/_status/");

		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", String.valueOf(userId)));
		params.add(new BasicNameValuePair("screen_name", screenName));
		params.add(new BasicNameValuePair("signature", authSignature));
		
		try
		{
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		catch(UnsupportedEncodingException e) {} // ここになることはまず無い

		// 応答時間を設定
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(15000));
		client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		try
		{
			final HttpResponse response = client.execute(post);

			final int statusCode = response.getStatusLine().getStatusCode();

			final HttpEntity jsonEntity = response.getEntity();

			final InputStream jsonSrc = jsonEntity.getContent();
			final int jsonLen = (int)jsonEntity.getContentLength();

			// contentLengthが不定の場合、-1になる可能性あり。
			final int contentLength = jsonLen < 0 ? 4096 : jsonLen;

			final InputStreamReader isr = new InputStreamReader(jsonSrc, "UTF-8");
			final CharArrayBuffer sb = new CharArrayBuffer(contentLength);
			try
			{
				final char[] temp = new char[1024];
				int l = 0;
				while((l = isr.read(temp)) != -1)
				{
					sb.append(temp, 0, l);
				}
			}
			finally
			{
				isr.close();
			}

			final JSONObject status = new JSONObject(sb.toString());
			final StatusResult statusResult;
			if(statusCode == HttpURLConnection.HTTP_OK | statusCode == HttpURLConnection.HTTP_CREATED)
			{
				statusResult = null;
				// The server sends seconds. Multiplying by 1000L is done in long, so 1500000000
				// becomes 1500000000000 ms without int overflow.
				expireTime = status.getInt("expire") * 1000L;
			}
			else
			{
				statusResult = new StatusResult();
				statusResult.statusCode = statusCode;
				// An error reply must hold an "error" object with a "message". If it does not,
				// JSONException turns the result into the 502 case.
				statusResult.message = status.getJSONObject("error").getString("message");
			}
			return statusResult;
		}
		catch(JSONException e)
		{
			final StatusResult jsonErr = new StatusResult();
			// An unparseable body or a missing field is reported as 502, whatever the HTTP status
			// was.
			jsonErr.statusCode = 502;
			jsonErr.message = "Server down";
			return jsonErr;
		}
		catch(Exception e)
		{
			final StatusResult err = new StatusResult();
			// Any other failure, such as a timeout, gets code 999 and the exception's message,
			// which can be null.
			err.statusCode = 999;
			err.message = e.getMessage();
			return err;
		}
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return checkStatus();
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		// A cancelled task calls neither callback method.
		if(!isCancelled())
		{
			final StatusResult error = (StatusResult)result;
			if(error == null)
				callback.onSuccess(expireTime);
			else
				callback.onError(error);
		}
	}
}
