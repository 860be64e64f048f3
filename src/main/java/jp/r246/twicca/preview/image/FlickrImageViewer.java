/*
 * Turns a Flickr photo page or short link into a photo ID and asks FlickrInfoTask for the image
 * through a photos.getInfo request. The result is shown once onPreviewLoaded receives it. The
 * activity passes itself to the task as its ResultCallback. A URL that fits none of the three
 * known shapes goes straight to showUnavailableAndOpenSource().
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.net.Base58Decoder;
import jp.r246.twicca.preview.image.fetcher.FlickrInfoTask;
import jp.r246.twicca.preview.image.fetcher.ResultCallback;

public class FlickrImageViewer extends BaseImagePreviewActivity implements ResultCallback {

    private String imageUrl;

    final private static Pattern wwwPattern = Pattern.compile(
            "^https?://www\\.flickr\\.com/photos/[^/]+/([0-9]+)/?");

    final private static Pattern mobilePattern = Pattern.compile(
            "^https?://m\\.flickr\\.com/(?:#/)?photos/[^/]+/([0-9]+)/?");

    /**
     * Only this pattern ignores case; the www and mobile patterns need lowercase hosts and paths.
     */
    final private static Pattern shortPattern = Pattern.compile(
            "^https?://flic\\.kr/p/([0-9a-z]+)/?",
            Pattern.CASE_INSENSITIVE);

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_flickr;
    }

    @Override
    public void onPreviewLoaded(String url, String source) {
        // A null source counts as failure, and url is opened instead. Otherwise the source becomes
        // imageUrl, and a non-null url replaces the inherited uri field before loading starts.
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
        // Short links are tried first, and their ID goes through Base58Decoder.decodeToDecimal.
        // The www and mobile forms already carry the numeric ID in group 1.
        Matcher m = shortPattern.matcher(url);
        if (m.find()) {
            String shortId = m.group(1);
            id = Base58Decoder.decodeToDecimal(shortId);
        }
        else {
            m = wwwPattern.matcher(url);
            if (m.find()) {
                id = m.group(1);
            }
            else {
                m = mobilePattern.matcher(url);
                if (m.find()) {
                    id = m.group(1);
                }
            }
        }

        if (id != null) {
            new FlickrInfoTask(this, "https://api.flickr.com/services/rest/?method=flickr.photos.getInfo&api_key=YOUR_FLICKR_API_KEY&photo_id=" + id).execute();
        }
        else {
            showUnavailableAndOpenSource();
        }
    }
}
