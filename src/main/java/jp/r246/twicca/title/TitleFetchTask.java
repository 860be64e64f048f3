/*
 * Fetches a web page in the background and extracts its title for a listener. fetchTitle reads the
 * body as ISO-8859-1 so each byte survives as one char, then re-decodes it with a charset= value
 * found in the page or with UTF-8. It stores the first title match in a field, which onPostExecute
 * passes on with the status and URL.
 */
package jp.r246.twicca.title;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;

public final class TitleFetchTask extends AsyncTask {
	/**
	 * Shortest text between the first <title ...> and </title>; DOTALL lets it span lines.
	 */
	private static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>(.+?)</title>", Pattern.DOTALL);
	private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=([0-9a-zA-Z_\\-]+)", Pattern.CASE_INSENSITIVE);
	public static final Pattern URL_PATTERN = Pattern.compile("^(https?://{1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+\\,]+)\\z", Pattern.CASE_INSENSITIVE);
	private TitleFetchListener listener;
	private String url;
	private String title;

	public TitleFetchTask(TitleFetchListener listener, String url) {
		this.listener = listener;
		this.url = url;
	}

	private Integer fetchTitle() {
		Integer statusCode = null;
		HttpClient httpc = null;
		try {
			httpc = new HttpClient();
			HttpResponse2 res = httpc.get2(this.url);

			// Non-success statuses are still reported, with title left null.
			statusCode = res.statusCode;
			if(res.isSuccess()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(res.content, "iso-8859-1"), 8192);
				StringBuffer resbuf = new StringBuffer();
				String line;
				while((line = reader.readLine()) != null) {
					// readLine drops line breaks, so lines, including those inside a title, are
					// joined with no separator.
					resbuf.append(line);
				}
				reader.close();

				String body;
				Matcher cm = CHARSET_PATTERN.matcher(resbuf.toString());
				// The first charset= anywhere in the body wins; an unsupported name falls back to
				// UTF-8.
				if(cm.find()) {
					try {
						// The whole body is decoded with the charset found in the page.
						body = (new String(resbuf.toString().getBytes("iso-8859-1"), cm.group(1)));
					} catch(UnsupportedEncodingException e) {
						body = new String(resbuf.toString().getBytes("iso-8859-1"), "UTF-8");
					}
				} else body = new String(resbuf.toString().getBytes("iso-8859-1"), "UTF-8");

				Matcher m = TITLE_PATTERN.matcher(body);
				if(m.find()) this.title = m.group(1);
			}
		} catch(Exception e) {
			// Any exception reports status 999 with a null title.
			statusCode = 999;
		} finally {
			try {
				if(httpc != null) httpc.disconnect();
			} catch(Exception e) {}
		}
		return statusCode;
	}

	@Override
	protected final Object doInBackground(Object... arg0) {
		return fetchTitle();
	}

	@Override
	protected final void onPostExecute(Object result) {
		Integer statusCode =(Integer)result;
		// A cancelled task never calls the listener.
		if(!isCancelled()) {
			this.listener.onTitleResult(statusCode, this.url, this.title);
		}
	}
}
