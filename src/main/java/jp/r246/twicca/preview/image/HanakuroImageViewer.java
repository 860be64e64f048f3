/*
 * Builds an image URL from the ID in a /tw/ID path and loads it. Any other path falls back to
 * showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.regex.Pattern;

public class HanakuroImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;

    public final static Pattern pathPattern = Pattern.compile(
            "^/tw/([^/]+)/?\\z");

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

        List<String> segments = uri.getPathSegments();
        // Segments after the second are ignored, so /tw/abc/extra still gives the ID abc and the
        // image file abc.jpg.
        if (segments.size() >= 2 && "tw".equals(segments.get(0))) {
            String id = segments.get(1);
            imageUrl = "http://8796.jp/t/" + id + ".jpg";
            startLoading();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
