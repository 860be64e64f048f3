/*
 * Fetches a post page and lets PageFetchTask pull the image address out of it with imagePattern.
 * The image is loaded when onPreviewLoaded receives that address. The activity passes itself to
 * the task as its ResultCallback. A URL that is not a post link falls back to
 * showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.image.fetcher.PageFetchTask;
import jp.r246.twicca.preview.image.fetcher.ResultCallback;

public class JigokuNoMisawaImageViewer extends BaseImagePreviewActivity implements ResultCallback {

    private String imageUrl;

    /**
     * Only the start is anchored, so further query parameters after the eid number are accepted.
     */
    private static Pattern postPattern = Pattern.compile(
            "^http://jigokuno\\.com/\\?eid=[0-9]+");
    // Matches the <img> tag of the post, whatever the order of its five attributes
    private static Pattern imagePattern = Pattern.compile(
            "(?: class=\"pict\"| height=\"[0-9]+\"| src=\"(http://jigokuno\\.img\\.jugem\\.jp/[0-9]+?_[0-9]+?\\.[a-zA-Z]+?)\"| width=\"[0-9]+\"| alt=\".*?\"){5}");

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_misawa;
    }

    @Override
    public void onPreviewLoaded(String url, String source) {
        // A null source means no image address was found, and url is opened instead. Otherwise a
        // non-null url replaces the inherited uri field.
        if (source != null) {
            imageUrl = source;
            if (url != null) {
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
        if (uri == null) {
            finish();
            return;
        }

        String url = uri.toString();
        if (postPattern.matcher(url).find()) {
            new PageFetchTask(this, url, imagePattern).execute();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
