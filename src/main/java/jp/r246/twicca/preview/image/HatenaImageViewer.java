/*
 * Rebuilds the image file location of a fotolife photo page from the user name and numeric photo
 * ID in its URL, then loads it. Other URLs, and IDs shorter than eight digits, fall back to
 * showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;

public class HatenaImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;

    /**
     * Group 2 is the user name and group 3 the photo ID. The optional mobile/ prefix in group 1 is
     * discarded, so mobile and desktop links give the same image.
     */
    final public static Pattern photoPattern =
        Pattern.compile("^http://f.hatena.ne.jp/(mobile/)?([0-9a-zA-Z_\\-]+)/([0-9]+)/?\\z");

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_hatenafotolife;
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

        String url = uri.toString();
        Matcher m = photoPattern.matcher(url);
        // Because of && short-circuiting, group(3) is read only after find() has succeeded.
        if (m.find() && m.group(3).length() >= 8) {
            String username = m.group(2);
            String photoId = m.group(3);

            // Example: user "abc", ID 20100101123456 gives .../a/abc/20100101/20100101123456.jpg.
            // IDs shorter than eight digits are refused above, so substring(0, 8) is safe.
            imageUrl = "http://img.f.hatena.ne.jp/images/fotolife/"
                    + username.substring(0, 1) + "/"
                    + username + "/"
                    + photoId.substring(0, 8) + "/"
                    + photoId + ".jpg";
            startLoading();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
