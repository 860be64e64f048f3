/*
 * Takes the post ID from a post.ly/<ID> URL and asks the posterous.com getpost API for it through
 * PosterousImageTask, with this activity as the ResultCallback. onPreviewLoaded then loads the
 * returned image URL and makes the returned page URL the browser fallback target. A missing ID or
 * result shows an error and opens a browser.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbsImageViewer;
import jp.r246.twicca.preview.image.fetcher.PosterousImageTask;
import jp.r246.twicca.preview.image.fetcher.ResultCallback;

public class PostLyImageViewer extends AbsImageViewer implements ResultCallback {
	// ボタンアイコンのリソースID
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_postly;
	
	// URLパターン
	private static final Pattern urlPattern = Pattern.compile("^http://post.ly/([0-9a-zA-Z]+)/?");
	// イメージURL
	private String imageUrl;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri dataUri = getIntent().getData();
		if (dataUri == null) {
			finish();
		}
		else {
			// 投稿ID
			String targetUrl = null;
			
			// 投稿IDを取得
			String urlStr = dataUri.toString();
			Matcher urlMatcher = urlPattern.matcher(urlStr);
			urlMatcher = urlPattern.matcher(urlStr);
			if (urlMatcher.find()) {
				targetUrl = urlMatcher.group(1);
			}
			
			// targetUrl holds only the ID, which stays null when the URL does not match.
			if (targetUrl != null) {
				StringBuilder apiEndpoint = new StringBuilder();
				apiEndpoint.append("http://posterous.com/api/getpost?id=").append(targetUrl);
				
				// ダウンロードタスクを作成
				PosterousImageTask postTask = new PosterousImageTask(this, apiEndpoint.toString());
				postTask.execute();
			}
			else {
				showErrorAndFallback();
			}
		}
	}
	
	
	/*** Events ***/
	
	@Override
	public final void onPreviewLoaded(String urlStr, String result) {
		if (result != null) {
			imageUrl = result;
			// When the task reports a page URL, it replaces the fallback target.
			if (urlStr != null) {
				setDataUri(Uri.parse(urlStr));
			}
			// 画像を読み込む
			loadImage();
		}
		else {
			// urlStr may be null, in which case showErrorAndOpen falls back to the original URL.
			showErrorAndOpen(urlStr);
		}
	}
	
	
	/*** AbsImageViewer's methods ***/

	@Override
	public final String getImageUrl() {
		// 画像URLを返す(uriStringではない)
		return imageUrl;
	}
	
	@Override
	protected final int getButtonIcon() {
		return DEFAULT_BUTTON_ICON;
	}
}
