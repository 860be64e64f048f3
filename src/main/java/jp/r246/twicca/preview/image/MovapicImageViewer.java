/*
 * Turns a movapic pic page into the address of its image file and loads it. Other URLs fall back
 * to showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;

public class MovapicImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;

    public final static Pattern picPattern = Pattern.compile(
            "^http://movapic\\.com/pic/([0-9a-zA-Z]+)/?\\z");

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_movapic;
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
            // The ID gets an m_ prefix and a .jpeg suffix, so pic/abc gives m_abc.jpeg. The
            // pattern allows one optional trailing slash and nothing after it.
            imageUrl = "http://image.movapic.com/pic/m_"
                       + m.group(1) + ".jpeg";
            startLoading();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
