/*
 * Fetches the intent's page with a browser User-Agent and lets OpenGraphImageTask extract a media
 * URL from it. onPreviewLoaded then picks the action by how that URL ends. Results ending in jpg,
 * png or gif are loaded as images, and one ending in mp4 is handed to an external app as
 * video/mp4, after which this activity closes. Anything else, or no result, shows an error and
 * opens the page.
 */
package jp.r246.twicca.preview.image;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbsImageViewer;
import jp.r246.twicca.preview.image.fetcher.OpenGraphImageTask;
import jp.r246.twicca.preview.image.fetcher.RequestTask;
import jp.r246.twicca.preview.image.fetcher.ResultCallback;

public class StreamzooImageViewer extends AbsImageViewer implements ResultCallback {
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_streamzoo;
	
	// 画像URL
	private String imageUrl;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri dataUri = getIntent().getData();
		if (dataUri == null) {
			// The base onCreate has already finished the activity when there is no data; the
			// return keeps the task from starting.
			finish();
			return;
		}
		
		String urlStr = dataUri.toString();

		// 画像URLを取得してからロードする
		// OpenGraphImageTaskを利用
		RequestTask task = new OpenGraphImageTask(this, urlStr);
		task.setUserAgent("Mozilla/5.0 (Windows; U; Windows NT 6.0; ja; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
		task.execute();
	}
	
	
	/*** Events ***/
	
	@Override
	public final void onPreviewLoaded(String urlStr, String result) {
		// Results with other endings fall back to opening the original URL.
		if (result != null) {
			// 拡張子で判定
			if (result.endsWith("jpg")) {
				imageUrl = result;
				// 画像を読み込む
				loadImage();
			} else if(result.endsWith("png")) {
				imageUrl = result;
				// 画像を読み込む
				loadImage();
			} else if(result.endsWith("gif")) {
				imageUrl = result;
				// 画像を読み込む
				loadImage();
			} else if(result.endsWith("mp4")) {
				// 動画は外部アプリで開く
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(result), "video/mp4");
				// After the video is handed off, this activity finishes without loading anything.
				startActivity(i);
				finish();
			} else {
				// An unknown ending is treated the same as a missing result.
				showErrorAndOpen(urlStr);
			}
		}
		else {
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
