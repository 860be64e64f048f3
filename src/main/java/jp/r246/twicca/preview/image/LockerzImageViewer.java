/*
 * Checks that the intent URL is a lockerz.com/s/<ID> page and, if so, loads the image from an
 * image API that takes the whole page URL as its url parameter. Other URLs get the error toast and
 * browser fallback.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbsImageViewer;

public class LockerzImageViewer extends AbsImageViewer {
	// Lockerz
	// http://lockerz.com/s/<ID> → http://api.plixi.com/api/tpapi.svc/imagefromurl?size=medium&url=<ID URL>
	public static final Pattern urlPattern = Pattern.compile("^http://lockerz.com/s/[0-9a-zA-Z]+\\z");
	
	// ボタンアイコンのリソースID
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_lockerz;
	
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
			Matcher m = LockerzImageViewer.urlPattern.matcher(urlStr);
			// The pattern has no capture group, so it serves only as a whole-URL check.
			if (m.find()) {
				// SUCCESS
				imageUrl = "http://api.plixi.com/api/tpapi.svc/imagefromurl?size=medium&url=" + URLEncoder.encode(urlStr);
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
