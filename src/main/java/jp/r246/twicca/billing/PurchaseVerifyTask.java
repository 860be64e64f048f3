/*
 * Sends a purchase's data and signature, with the user id and screen name, to a verification
 * endpoint on a worker thread, then shows the outcome as a toast. verify() yields true only when
 * the server answers 200 or 201 and its JSON body has "verified" true. Missing data, an empty
 * signature, network errors and parse errors all give false. onPostExecute runs on the UI thread,
 * re-enables the buy button and period spinner, and picks the toast from the result.
 */
package jp.r246.twicca.billing;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.r246.twicca.R;
import jp.r246.twicca.billing.iab.Purchase;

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

final class PurchaseVerifyTask extends AsyncTask
{
	final Shopping shopping;
	private Purchase purchase;
	private long userId;
	private String screenName;

	public PurchaseVerifyTask(Shopping shopping, Purchase purchase, long userId, String screenName)
	{
		this.shopping = shopping;
		this.purchase = purchase;

		this.userId = userId;
		this.screenName = screenName;
	}

	private Boolean verify()
	{
		final String data = purchase.data;
		final String signature = purchase.signature;

		// Null data returns at once. A null or empty signature skips the request and reaches the
		// final false.
		if(data == null)
			return false;
		else if(!TextUtils.isEmpty(signature))
		{
			final DefaultHttpClient client = new DefaultHttpClient();

			final HttpPost post = new HttpPost("https://billing.example/_backend/_verify/");
			final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

			params.add(new BasicNameValuePair("data", data));
			params.add(new BasicNameValuePair("signature", signature));

			params.add(new BasicNameValuePair("id", String.valueOf(userId)));
			params.add(new BasicNameValuePair("screen_name", screenName));
			
			try
			{
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			catch(UnsupportedEncodingException e) {} // ここになることはまず無い

			// 応答時間を設定
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(15000));
			// Turns off the Expect: 100-continue handshake, so the form body goes out with the
			// headers in one request.
			client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

			try
			{
				final HttpResponse response = client.execute(post);

				final int statusCode = response.getStatusLine().getStatusCode();

				final HttpEntity entity = response.getEntity();

				final InputStream jsonSrc = entity.getContent();
				// The length is -1 when unknown, so 4096 is used instead. It only sets the
				// buffer's starting size, and the buffer grows as chunks are appended.
				final int jsonLen = (int)entity.getContentLength();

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
					// Closing in finally releases the stream even when a read throws.
					isr.close();
				}

				new StringBuilder("RESPONSE JSON: ").append(sb.toString());

				// The body is parsed before the status is checked, so a non-JSON reply throws and
				// ends in false whatever the status.
				final JSONObject json = new JSONObject(sb.toString());

				// Any status other than 200 or 201 falls through to false. A missing "verified"
				// key throws JSONException, which is caught and also gives false.
				if(statusCode == HttpURLConnection.HTTP_OK | statusCode == HttpURLConnection.HTTP_CREATED)
					return json.getBoolean("verified");
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return verify();
	}

	@Override
	public final void onPostExecute(Object result)
	{
		shopping.findViewById(R.id.ButtonBuy).setEnabled(true);
		shopping.findViewById(R.id.SpinnerPeriod).setEnabled(true);

		// verify always returns a non-null Boolean, so the unboxing cast cannot meet null.
		if((Boolean)result)
		{
			Toast.makeText(shopping, R.string.THANK_YOU_FOR_YOUR_PURCHASE_YOU_BECAME_A_MEMBER_OF_TWICCA_SUPPORTERS_YOUR_TWITTER_NAME_WILL_NOW_APPEAR_IN_ABOUT_TWICCA_CHECK_IT_OUT_, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(shopping, R.string.CAN_T_MAKE_PURCHASES, Toast.LENGTH_LONG).show();
		}
	}
}
