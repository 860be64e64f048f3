/*
 * Turns an i/ID photo link into the address of the photos/normal image file for that ID and loads
 * it. Other URLs fall back to showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;

public class OwLyImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;

    final public static Pattern picPattern = Pattern.compile(
            "^http://ow.ly/i/([0-9a-zA-Z]+)/?\\z");

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_owly;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }

        String url = uri.toString();
        Matcher m = picPattern.matcher(url);
        if (m.find()) {
            // Example: a link ending in i/abc gives photos/normal/abc.jpg. A trailing slash is
            // allowed, but nothing may follow it.
            imageUrl = "http://static.ow.ly/photos/normal/"
                       + m.group(1) + ".jpg";
            startLoading();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
