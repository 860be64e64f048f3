/*
 * Routes a shared URI to the right viewer. An image/ MIME type goes to ImageLoadTask, and a video/
 * type or a video file extension is handed to another activity through ACTION_VIEW. Anything else
 * is loaded as an image through startLoading(). The video routes finish this activity once the
 * other activity has been started.
 */
package jp.r246.twicca.preview.image;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.TwiccaApplication;

public class DefaultImageViewer extends BaseImagePreviewActivity {

    private String imageUrl;

    /**
     * Matches only at the very end of the tested string and ignores case. A path ending in .MP4
     * matches, but one with .mp4 in the middle of the path does not.
     */
    final public static Pattern videoPattern = Pattern.compile("\\.(mp4|wmv|3gp|asf)\\z",
        Pattern.CASE_INSENSITIVE);

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        if (uri == null) {
            finish();
            return;
        }

        String type = intent.getType();
        if (type != null) {
            // This branch leaves imageUrl null, because ImageLoadTask is given the URI string and
            // the type directly.
            if (type.startsWith("image/")) {
                new ImageLoadTask(
                    this,
                    this,
                    TwiccaApplication.getCacheDirectory(),
                    maxDimension).execute(uri.toString(), type);
                return;
            }
            else if (type.startsWith("video/")) {
                Intent videoViewIntent = new Intent();
                videoViewIntent.setAction(Intent.ACTION_VIEW);
                videoViewIntent.setDataAndType(uri, type);
                startActivity(videoViewIntent);
                finish();
                return;
            }
        }

        // No usable MIME type: decide by the file extension of the path
        String uriString = uri.getPath();
        Matcher m = videoPattern.matcher(uriString);
        if (m.find()) {
            Intent videoViewIntent = new Intent();
            videoViewIntent.setAction(Intent.ACTION_VIEW);
            // The real extension is not passed on, so wmv, 3gp and asf files are also sent as
            // video/mp4.
            videoViewIntent.setDataAndType(uri, "video/mp4");
            startActivity(videoViewIntent);
            finish();
        }
        else {
            imageUrl = uri.toString();
            startLoading();
        }
    }
}
