package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbsImageViewer;

public class BrizzlyImageViewer extends AbsImageViewer {
	private static final int DEFAULT_BUTTON_ICON = R.drawable.button_brizzly;
	
	// URLパターン
	// http://brizzly.com/pic/<ID:[0-9a-zA-Z]+> → http://pics.brizzly.com/thumb_lg_<ID:[0-9a-zA-Z]+>.jpg
	public static final Pattern urlPattern = Pattern.compile("^http://brizzly\\.com/pic/([0-9a-zA-Z]+)\\z");
	
	private String imageUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri dataUri = getIntent().getData();
		// The base onCreate already called finish when there is no data, but that does not stop
		// this method, so it checks again.
		if (dataUri == null) {
			finish();
		}
		else {
			String urlStr = dataUri.toString();
			Matcher m = BrizzlyImageViewer.urlPattern.matcher(urlStr);
			// The ^ and \z anchors make find match only the whole URL. For example, .../pic/Ab12
			// gives group 1 = Ab12 and the image URL .../thumb_lg_Ab12.jpg.
			if (m.find()) {
				// SUCCESS
				imageUrl = "http://pics.brizzly.com/thumb_lg_" + m.group(1) + ".jpg";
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
