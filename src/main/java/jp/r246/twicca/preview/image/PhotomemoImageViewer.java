/*
 * Only URLs whose path has the form /<name>/<digits> with an optional trailing slash are
 * previewed. For those, the page is fetched with a Referer set and the first
 * /show_image/show_image/... path is pulled from it. That path is then prefixed with the site root
 * and loaded. Non-matching paths and failed extractions show an error and open a browser.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbsImageViewer;
import jp.r246.twicca.preview.image.fetcher.PageFetchTask;
import jp.r246.twicca.preview.image.fetcher.RequestTask;
import jp.r246.twicca.preview.image.fetcher.ResultCallback;

public class PhotomemoImageViewer extends AbsImageViewer implements ResultCallback {
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_photomemo;
	
	// URLパターン
	private static Pattern urlPattern = Pattern.compile("^/[^/]+/[0-9]+/?\\z");
	// 画像URLパターン
	private static Pattern imagePattern = Pattern.compile("/show_image/show_image/[^\"]+");

	// 画像URL
	private String imageUrl;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri dataUri = getIntent().getData();
		if (dataUri == null) {
			finish();
			return;
		}
		
		// Only the path is tested, not the host; for example, /taro/123/ matches while /taro/abc
		// does not.
		String path = dataUri.getPath();
		if (urlPattern.matcher(path).find()) {
			// 画像URLを取得してからロードする
			// PageFetchTaskを利用 (パターン全体 = グループ0)
			String url = dataUri.toString();
			// Group 0 returns the whole matched path, which runs up to the next double quote in
			// the page source.
			RequestTask task = new PageFetchTask(this, url, imagePattern, 0);
			task.setReferer("http://photomemo.jp");
			task.execute();
		}
		else {
			showErrorAndFallback();
		}
	}
	
	
	/*** Events ***/
	
	@Override
	public final void onPreviewLoaded(String urlStr, String result) {
		if (result != null) {
			// The result is a path on the page's site, so the site is put in front of it.
			imageUrl = "http://photomemo.jp" + result;
			// The page URL becomes the browser fallback target.
			if (urlStr != null) {
				setDataUri(Uri.parse(urlStr));
			}
			// 画像を読み込む
			loadImage();
		}
		else {
			// showErrorAndOpen opens urlStr, or the original URL when urlStr is null.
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
