/*
 * Finds the image in two steps. First it fetches the intent's page with a browser User-Agent and
 * takes the first http URL ending in _lrg with a jpg, jpeg or png extension, ignoring case. Then
 * onPreviewLoaded loads that URL through the base viewer, or shows an error and opens the page
 * when nothing was found.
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

public class LightboxImageViewer extends AbsImageViewer implements ResultCallback {
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_lightbox;
	
	// URLパターン
	private static Pattern urlPattern = Pattern.compile("http://[^\"'\\s<>]+?_lrg\\.(?:jpg|jpeg|png)", Pattern.CASE_INSENSITIVE);
	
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
		
		String urlStr = dataUri.toString();

		// 画像URLを取得してからロードする
		// PageFetchTaskを利用 (パターン全体 = グループ0)
		RequestTask task = new PageFetchTask(this, urlStr, LightboxImageViewer.urlPattern, 0);
		task.setUserAgent("Mozilla/5.0 (Windows; U; Windows NT 6.0; ja; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
		task.execute();
	}
	
	
	/*** Events ***/
	
	@Override
	public final void onPreviewLoaded(String urlStr, String result) {
		// Any _thm in the result is also turned into _lrg, so a thumbnail URL becomes the large
		// one.
		if (result != null) {
			// 一応置換処理
			imageUrl = result.replace("_thm", "_lrg");
			if (urlStr != null) {
				// The page URL becomes the browser fallback target for the open button and later
				// errors.
				setDataUri(Uri.parse(urlStr));
			}
			// 画像を読み込む
			loadImage();
		}
		else {
			// When no image URL was found, the toast is shown and the page URL is opened, or the
			// original when urlStr is null.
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
