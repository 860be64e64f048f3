/*
 * Turns a one-segment path into the show/large image address for the same ID and loads it. Other
 * paths fall back to showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;

public class TwippleImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;


    /**
     * Accepts exactly one path segment with no dot and no trailing slash. /abc matches, but /abc/
     * and /abc.jpg do not.
     */
    private static Pattern pathPattern = Pattern.compile("^/[^/.]+\\z");

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_twipple;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }

        String path = uri.getPath();
        Matcher m = pathPattern.matcher(path);
        if (m.find()) {
            StringBuffer buffer = new StringBuffer()
                    .append("http://p.twipple.jp/show/large")
                    .append(m.group());
            imageUrl = buffer.toString();
            startLoading();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
