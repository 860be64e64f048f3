/*
 * Handles FxCamera photo page links: a URI that matches the page pattern starts an
 * OpenGraphImageTask, whose result comes back to onPreviewLoaded. A found image URL is kept for
 * getImageUrl and loading starts; otherwise the page URL is offered to open. A missing URI
 * finishes the activity, and a URI of another form goes to showUnavailableAndOpenSource.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.image.fetcher.OpenGraphImageTask;
import jp.r246.twicca.preview.image.fetcher.ResultCallback;

/**
 * Fetches the FxCamera photo page and takes the image from its og:image meta tag.
 */
public class FxCameraImageViewer extends BaseImagePreviewActivity implements ResultCallback {

    private String imageUrl;

    private static Pattern pagePattern = Pattern.compile(
            "^http://(?:www\\.)?fxc\\.am/p/[0-9a-zA-Z]+");

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_fxcamera;
    }

    @Override
    public void onPreviewLoaded(String url, String source) {
        // A null source means the page had no og:image; the page URL is opened instead.
        if (source != null) {
            imageUrl = source;
            if (url != null) {
                // The inherited uri is moved to the page URL the task reports, when there is one.
                uri = Uri.parse(url);
            }
            startLoading();
        }
        else {
            showUnavailableAndOpenUrl(url);
        }
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        // Without data there is nothing to preview, so the activity ends at once.
        if (uri == null) {
            finish();
            return;
        }

        String url = uri.toString();
        if (pagePattern.matcher(url).find()) {
            new OpenGraphImageTask(this, url).execute();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
