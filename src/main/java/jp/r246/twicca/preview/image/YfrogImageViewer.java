/*
 * Sorts a yfrog link by the last character of its ID. Image IDs are loaded as the :iphone variant
 * on yfrog.com, and video IDs ending in z are handed to another activity as video/mp4. Anything
 * else falls back to showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;

public class YfrogImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;

    /**
     * Group 1 is an ID of at least two characters whose last character is b, t, j, p or g. Any of
     * the listed domain endings is accepted.
     */
    final public static Pattern imagePattern = Pattern.compile(
            "^http://yfrog\\.(?:com|us|ru|com\\.tr|it|fr|co\\.il|co\\.uk|com\\.pl|pl|eu)/"
            + "([0-9a-zA-Z]+[btjpg])(:iphone)?\\z");

    final public static Pattern videoPattern = Pattern.compile(
            "^http://yfrog\\.(?:com|us|ru|com\\.tr|it|fr|co\\.il|co\\.uk|com\\.pl|pl|eu)/"
            + "([0-9a-zA-Z]+z)\\z(:iphone)?");

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_yfrog;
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
        Matcher m = imagePattern.matcher(url);
        if (m.find()) {
            String photoId = m.group(1);
            // Every accepted domain ending maps to yfrog.com. Example: abcj gives
            // yfrog.com/abcj:iphone.
            imageUrl = "http://yfrog.com/" + photoId + ":iphone";
            startLoading();
        }
        else {
            m = videoPattern.matcher(url);
            if (m.find()) {
                String photoId = m.group(1);
                String videoUrl = "http://yfrog.com/" + photoId + ":iphone";

                Intent videoViewIntent = new Intent();
                videoViewIntent.setAction(Intent.ACTION_VIEW);
                videoViewIntent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
                startActivity(videoViewIntent);
                // Closes this preview once the video has been handed to the other activity.
                finish();
            }
            else {
                showUnavailableAndOpenSource();
            }
        }
    }
}
