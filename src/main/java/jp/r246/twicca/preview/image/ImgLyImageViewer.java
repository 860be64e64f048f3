/*
 * Maps both link forms, the bare short link and show/SIZE/ID, to the medium-size image with the
 * same ID and loads it. Anything else falls back to showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;

public class ImgLyImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;

    final public static Pattern shortPattern = Pattern.compile(
        "^http://img\\.ly/([0-9a-zA-Z]+)/?\\z");
    /**
     * Group 1 is the size and group 2 the ID; the size is matched only so that the ID can be
     * located.
     */
    final public static Pattern showPattern = Pattern.compile(
        "^http://img\\.ly/show/(mini|thumb|medium|large|full)/([0-9a-zA-Z]+)/?\\z");

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_imgly;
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
        Matcher m = shortPattern.matcher(url);
        if (m.find()) {
            String id = m.group(1);
            imageUrl = "http://img.ly/show/medium/" + id;
            startLoading();
        }
        else {
            // The short form is tried first, and a show URL cannot match it because of its extra
            // slashes. Example: show/large/abc becomes show/medium/abc.
            m = showPattern.matcher(url);
            if (m.find()) {
                String id = m.group(2);
                imageUrl = "http://img.ly/show/medium/" + id;
                startLoading();
            }
            else {
                showUnavailableAndOpenSource();
            }
        }
    }
}
