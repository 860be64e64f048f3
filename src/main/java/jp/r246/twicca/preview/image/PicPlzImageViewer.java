/*
 * Handles two kinds of URL. A short picplz.com/<ID> URL is loaded at once as its /thumb/800 image,
 * while a ShortUrlResolver runs in parallel and, on success, replaces the browser fallback target
 * with the resolved URL. Any other URL has its page fetched, and the value of the first
 * "large_url" JSON field becomes the image URL. Either path ends in loadImage, or in the
 * error-and-open fallback when no value is found.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.loader.ResolveListener;
import jp.r246.twicca.loader.ShortUrlResolver;
import jp.r246.twicca.preview.AbsImageViewer;
import jp.r246.twicca.preview.image.fetcher.PageFetchTask;
import jp.r246.twicca.preview.image.fetcher.ResultCallback;

public class PicPlzImageViewer extends AbsImageViewer implements ResolveListener, ResultCallback {
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_picplz;
	
	// URLパターン
	private static Pattern urlPattern = Pattern.compile("^http://picplz.com/[0-9a-zA-Z]+\\z");
	/**
	 * Group 1 captures the quoted value of "large_url", with an optional space after the colon.
	 */
	private static Pattern largeUrlPattern = Pattern.compile("\"large_url\": ?\"([^\"]+?)\"");
	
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
		if (urlPattern.matcher(urlStr).find()) {
			// http://picplz.com/XXXXXXXX
			// http://picplz.com/XXXXXXXX/thumb/800 を使う
			imageUrl = urlStr + "/thumb/800";
			// The short URL serves as the fallback target until the resolver reports a better one.
			setDataUri(Uri.parse(urlStr));
			loadImage();
			
			// これに続けてデータを取得する
			ShortUrlResolver task = new ShortUrlResolver(this, urlStr);
			task.execute();
		}
		else {
			// ページから large_url の値を取得する
			PageFetchTask task = new PageFetchTask(this, urlStr, largeUrlPattern, 1);
			task.execute();
		}
	}
	
	
	/*** Events ***/
	
	@Override
	public final void onPreviewLoaded(String urlStr, String result) {
		if (result != null) {
			imageUrl = result;
			if (urlStr != null) {
				setDataUri(Uri.parse(urlStr));
			}
			// 画像を読み込む
			loadImage();
		}
		else {
			showErrorAndOpen(urlStr);
		}
	}
	
	@Override
	public final void onResolved(String urlStr) {
		// The resolved URL replaces the fallback target that the open button uses.
		setDataUri(Uri.parse(urlStr));
	}
	
	@Override
	public final void onResolveFailed() {
		// 何もしない
	}
	
	
	/*** AbsImageViewer's methods ***/
	
	@Override
	public final String getImageUrl() {
		return imageUrl;
	}
	
	@Override
	protected final int getButtonIcon() {
		return DEFAULT_BUTTON_ICON;
	}
}
