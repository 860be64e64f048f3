/*
 * Maps the page and show/SIZE/ID link forms to the /img image of the same ID and loads it. Other
 * URLs fall back to showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;

public class TwitgooImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;

    /**
     * Group 1 is the ID. An optional /mini, /thumb or /img suffix may follow, then at most one
     * slash.
     */
    final public static Pattern pagePattern = Pattern.compile(
        "^http://twitgoo\\.com/([0-9a-zA-Z]+)(/(mini|thumb|img))?/?\\z");
    final public static Pattern showPattern = Pattern.compile(
        "^http://twitgoo\\.com/show/(mini|thumb|img)/([0-9a-zA-Z]+)/?\\z");

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_twitgoo;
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
        Matcher m = pagePattern.matcher(url);
        if (m.find()) {
            // The /img form is requested whatever size the link names, so abc/mini and
            // show/thumb/abc both give abc/img.
            String id = m.group(1);
            imageUrl = "http://twitgoo.com/" + id + "/img";
            startLoading();
        }
        else {
            // This pattern is tried second, with the ID in group 2.
            m = showPattern.matcher(url);
            if (m.find()) {
                String id = m.group(2);
                imageUrl = "http://twitgoo.com/" + id + "/img";
                startLoading();
            }
            else {
                showUnavailableAndOpenSource();
            }
        }
    }
}
