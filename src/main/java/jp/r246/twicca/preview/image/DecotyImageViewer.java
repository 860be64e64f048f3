/*
 * Turns a decoty.jp/m/<string> page URL into an image-API URL that carries the same string as its
 * m parameter, then loads it. URLs that don't match get the error toast and browser fallback.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbsImageViewer;

// URLパターン
// http://decoty.jp/m/<string> → http://decoty.jp/api/GetMessageImage?width=240&height=800&format=PNG&m=<string>
public class DecotyImageViewer extends AbsImageViewer {
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_decoty;
	
	
	public static final Pattern urlPattern = Pattern.compile("^http://decoty.jp/m/(.+?)\\z");
	
	private String imageUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri dataUri = getIntent().getData();
		// The base onCreate finishes when there is no data but does not return from this method,
		// so the check is repeated here.
		if (dataUri == null) {
			finish();
		}
		else {
			String urlStr = dataUri.toString();
			Matcher m = DecotyImageViewer.urlPattern.matcher(urlStr);
			// Group 1 is everything after /m/ up to the end, because \z forces the lazy group to
			// take the rest. For example, /m/xyz gives m=xyz.
			if (m.find()) {
				// SUCCESS
				imageUrl = "http://decoty.jp/api/GetMessageImage?width=240&height=800&format=PNG&m=" + m.group(1);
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
