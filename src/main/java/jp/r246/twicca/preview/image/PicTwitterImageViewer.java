/*
 * Previews an image attached to a tweet. The intent URL is checked against TwitterImageTask's
 * pattern, its second group is parsed as a number, and an API request built with include_entities
 * is sent through TwitterImageTask. That task's onImageUrl callback supplies the image URL to
 * load, and when there is no result the error toast and browser fallback follow.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;

import jp.r246.twicca.R;
import jp.r246.twicca.api.ApiRequest;
import jp.r246.twicca.account.ActiveAccount;
import jp.r246.twicca.preview.AbsImageViewer;
import jp.r246.twicca.preview.image.task.ImageUrlCallback;
import jp.r246.twicca.preview.image.task.TwitterImageTask;

public class PicTwitterImageViewer extends AbsImageViewer implements ImageUrlCallback {
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_browser;
	
	private String imageUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri rootUri = getIntent().getData();
		if (rootUri == null) {
			finish();
		}
		else {
			String uriString = rootUri.toString();
			// The tweet URL is set as the fallback target before any request is made, so every
			// error path opens it.
			setDataUriFromString(uriString);
			Matcher m = TwitterImageTask.urlPattern.matcher(uriString);
			if (m.find()) {
				// URL中のIDを取得
				long accountId = Long.parseLong(m.group(2));
				// APIリクエストを生成
				ApiRequest request = createApiRequest();
				request.addParameter("include_entities", "t");
				// 画像URLを取得するタスクを実行
				TwitterImageTask task = new TwitterImageTask(this, request.buildRequest("GET", ActiveAccount.getApiUrl(accountId)), uriString);
				task.execute();
			}
			else {
				showErrorAndFallback();
			}
		}
	}
	
	@Override
	public final void onImageUrl(String urlStr, String result) {
		// urlStr is not used; success depends only on whether a result arrived.
		if (result != null) {
			imageUrl = result;
			loadImage();
		}
		else {
			showErrorAndFallback();
		}
	}
	
	@Override
	public final String getImageUrl() {
		return imageUrl;
	}
	
	@Override
	protected final int getButtonIcon() {
		return DEFAULT_BUTTON_ICON;
	}
}
