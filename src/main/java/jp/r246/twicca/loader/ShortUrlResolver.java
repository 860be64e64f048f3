/*
 * Callbacks ShortUrlResolver uses to report a resolved URL or a failure.
 */
package jp.r246.twicca.loader;

import android.os.AsyncTask;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.net.ConnectionUtils;
import jp.r246.twicca.net.HostEncoder;

public final class ShortUrlResolver extends AsyncTask {
	private static final Pattern SHORT_URL_PATTERN = Pattern.compile("^http://(ff\\.im|ow\\.ly)/([^\\-][0-9a-zA-Z]+)$");

	private ResolveListener listener;

	private String url;

	public ShortUrlResolver(ResolveListener listener, String url) {
		super();
		this.listener = listener;
		this.url = url;
	}

	/**
	 * Resolves a short URL to the address it finally lands on, on a background thread, and reports
	 * the result to a ResolveListener. The constructor stores the listener and the URL, and
	 * execute() runs resolve() in doInBackground. onPostExecute then calls onResolved with the
	 * result, or onResolveFailed when the result is null.
	 */
	private String resolve() {
		String resolved = null;

		String url = this.url;
		Matcher matcher = SHORT_URL_PATTERN.matcher(url);
		if (matcher.find()) {
			url = "http://" + matcher.group(1) + "/-" + matcher.group(2);
		}

		HttpURLConnection con = null;
		// From API 11 a HEAD request is tried first, so no body is fetched, and any exception
		// there falls back to a plain GET. Older versions go straight to GET.
		if (Build.VERSION.SDK_INT >= 11) {
			HttpURLConnection headCon = null;
	    	try {
				URL u = new URL(HostEncoder.toAsciiHost(url));

				headCon = (HttpURLConnection) ConnectionUtils.openConnection(u);
				headCon.setRequestProperty("User-Agent", "");
				headCon.setRequestMethod("HEAD");
				headCon.getResponseCode();
				// getURL() read after getResponseCode() gives the address after any redirects the
				// connection followed, and that address is the result.
				resolved = headCon.getURL().toString();
				headCon.disconnect();

				if (resolved == null) {
					headCon = (HttpURLConnection) ConnectionUtils.openConnection(u);
					headCon.setRequestProperty("User-Agent", "");
					headCon.getResponseCode();
					resolved = headCon.getURL().toString();
					headCon.disconnect();
				}
			} catch (Exception e) {
				// HEAD request failed: retry with a plain GET request
				try {
					con = (HttpURLConnection) ConnectionUtils.openConnection(new URL(HostEncoder.toAsciiHost(url)));
					con.setRequestProperty("User-Agent", "");
					con.getResponseCode();
					resolved = con.getURL().toString();
					con.disconnect();
				} catch (Exception e1) {
					resolved = null;
				} finally {
					try {
						con.disconnect();
					} catch (Exception e1) {
					}
				}
			} finally {
				try {
					headCon.disconnect();
				} catch (Exception e) {
				}
			}
		} else {
	    	try {
				con = (HttpURLConnection) ConnectionUtils.openConnection(new URL(HostEncoder.toAsciiHost(url)));
				con.setRequestProperty("User-Agent", "");
				con.getResponseCode();
				resolved = con.getURL().toString();
				con.disconnect();
			} catch (Exception e) {
				resolved = null;
			} finally {
        		try {
	        		con.disconnect();
	        	} catch (Exception e) {
	        	}
	        }
		}

		return resolved;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return resolve();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String resolved = (String) result;
		// A cancelled task reports nothing to the listener.
		if (isCancelled()) {
			return;
		}

		if (resolved == null) {
			listener.onResolveFailed();
			return;
		}

		listener.onResolved(resolved);
	}
}
