/*
 * Takes the numeric photo ID from a photozou photo page and asks PhotozouInfoTask for its image
 * through the photo_info request. The source is loaded once onPreviewLoaded receives it. The
 * activity passes itself to the task as its ResultCallback. URLs without an ID fall back to
 * showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.image.fetcher.PhotozouInfoTask;
import jp.r246.twicca.preview.image.fetcher.ResultCallback;

public class PhotozouImageViewer extends BaseImagePreviewActivity implements ResultCallback {

    private String imageUrl;

    /**
     * The segment before the ID is skipped and the m. host prefix is optional. Nothing after the
     * ID is checked.
     */
    final private static Pattern photoPattern = Pattern.compile(
            "^http://(?:m\\.)?photozou\\.jp/photo/show/[^/]+/([0-9]+)");

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_photozou;
    }

    @Override
    public void onPreviewLoaded(String url, String source) {
        // A null source opens url instead. Otherwise a non-null url replaces the inherited uri
        // field before loading starts.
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
        String id = null;
        Matcher m = photoPattern.matcher(url);
        m = photoPattern.matcher(url);
        if (m.find()) {
            id = m.group(1);
        }

        if (id != null) {
            new PhotozouInfoTask(this, "http://api.photozou.jp/rest/photo_info?photo_id=" + id).execute();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
