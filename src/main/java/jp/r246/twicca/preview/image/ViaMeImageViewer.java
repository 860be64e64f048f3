/*
 * Turns a via.me/-<ID> page URL into its 600x600 thumbnail URL and loads it through the base
 * viewer. Other URLs get the error toast and browser fallback.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbsImageViewer;

public class ViaMeImageViewer extends AbsImageViewer {
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_via_me;
	
	
	public static final Pattern urlPattern = Pattern.compile("^http://via.me/-(.+?)\\z");
	
	private String imageUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri dataUri = getIntent().getData();
		if (dataUri == null) {
			finish();
		}
		else {
			String urlStr = dataUri.toString();
			Matcher m = ViaMeImageViewer.urlPattern.matcher(urlStr);
			// Group 1 is everything after "/-" up to the end of the URL.
			if (m.find()) {
				// SUCCESS
				imageUrl = "http://via.me/-" + m.group(1) + "/thumb/r600x600";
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
