/*
 * Callback that TitleFetchTask calls on the UI thread with the HTTP status, the requested URL and
 * the page title, which may be null.
 */
package jp.r246.twicca.title;

public interface TitleFetchListener {
	public void onTitleResult(int statusCode, String url, String title);
}
