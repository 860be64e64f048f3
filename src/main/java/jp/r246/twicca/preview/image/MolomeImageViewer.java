/*
 * Builds an image URL from the ID in a /p/ID path and loads it. Any other path falls back to
 * showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.regex.Pattern;

import jp.r246.twicca.R;

public class MolomeImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;

    public final static Pattern pathPattern = Pattern.compile(
            "^/p/([^/]+)/?\\z");

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_molome;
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
        // Segments after the second are ignored. Example: /p/xyz/ gives the segments p and xyz,
        // and the image path pop_big/xyz.
        if (segments.size() >= 2 && "p".equals(segments.get(0))) {
            String id = segments.get(1);
            imageUrl = "http://molo.me/photos/pop_big/" + id;
            startLoading();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
