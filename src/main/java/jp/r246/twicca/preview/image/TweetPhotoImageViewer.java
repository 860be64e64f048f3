/*
 * Checks that the intent URL is tweetphoto.com/<numeric ID> with an optional trailing slash. If it
 * is, the image is loaded from an image API that takes the whole page URL as its url parameter.
 * Other URLs get the error toast and browser fallback.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbsImageViewer;

public class TweetPhotoImageViewer extends AbsImageViewer {
	// TweetPhoto
	// http://tweetphoto.com/<ID> → http://TweetPhotoAPI.com/api/TPAPI.svc/imagefromurl?size=medium&url=<ID URL>
	public static final Pattern urlPattern = Pattern.compile("^http://tweetphoto.com/([0-9]+)/?\\z");
	public static final Pattern picGdPattern = Pattern.compile("^http://pic.gd/([0-9a-zA-Z]+)/?\\z");
	
	// ボタンアイコンのリソースID
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_tweetphoto;
	
	// イメージURL
	private String imageUrl;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri dataUri = getIntent().getData();
		if (dataUri == null) {
			// The base onCreate has already finished the activity when there is no data; this
			// check keeps the method from using null.
			finish();
		}
		else {
			// 画像URLを割り出す
			String urlStr = dataUri.toString();
			Matcher m = TweetPhotoImageViewer.urlPattern.matcher(urlStr);
			// Only digits are accepted as the ID; for example, .../12345/ matches while .../ab12
			// does not.
			if (m.find()) {
				// SUCCESS
				// API を叩く
				imageUrl = "http://TweetPhotoAPI.com/api/TPAPI.svc/imagefromurl?size=medium&url=" + URLEncoder.encode(dataUri.toString());
				loadImage();
			}
			else {
				showErrorAndFallback();
			}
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
