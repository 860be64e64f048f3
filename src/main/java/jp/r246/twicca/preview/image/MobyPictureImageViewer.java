/*
 * Accepts three MobyPicture link shapes. Short links and ?ID links load a :medium variant at once
 * and resolve the short link in the background through ShortUrlResolver, whose onResolved replaces
 * the inherited uri field. User view pages are fetched by a PageFetchTask that pulls out the
 * og:image address, and onPreviewLoaded then loads it. The activity passes itself as both
 * ResolveListener and ResultCallback.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.loader.ResolveListener;
import jp.r246.twicca.loader.ShortUrlResolver;
import jp.r246.twicca.preview.image.fetcher.PageFetchTask;
import jp.r246.twicca.preview.image.fetcher.RequestTask;
import jp.r246.twicca.preview.image.fetcher.ResultCallback;

public class MobyPictureImageViewer extends BaseImagePreviewActivity implements ResolveListener, ResultCallback {

    private String imageUrl;

    final public static Pattern idPattern =
        Pattern.compile("^http://(?:www\\.|i\\.)?mobypicture.com/\\?([0-9a-zA-Z]+)\\z");

    /**
     * The end is not anchored, so a trailing path after the numeric photo ID is allowed. It is
     * dropped when the page URL is rebuilt.
     */
    final public static Pattern userViewPattern =
        Pattern.compile("^http://(?:www\\.|i\\.)?mobypicture.com/user/(.+?)/view/([0-9]+)");

    final public static Pattern shortPattern =
        Pattern.compile("^http://moby.to/([0-9a-zA-Z]+)/?\\z");

    /**
     * Captures the content value of the og:image meta tag up to its closing quote, in any letter
     * case.
     */
    final public static Pattern ogImagePattern =
        Pattern.compile("meta property=\"og:image\" content=\"([^\"]+?)\"",
                Pattern.CASE_INSENSITIVE);

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    protected int getOpenIconResId() {
        return R.drawable.button_mobypicture;
    }

    @Override
    public void onPreviewLoaded(String url, String source) {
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
    public void onResolveFailed() {
    }

    @Override
    public void onResolved(String url) {
        uri = Uri.parse(url);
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
            // The URL is used as received, so a trailing slash stays in it: a short link ending in
            // abc/ gives abc/:medium.
            imageUrl = url + ":medium";
            startLoading();
            new ShortUrlResolver(this, "http://moby.to/" + id).execute();
        }
        else {
            m = userViewPattern.matcher(url);
            if (m.find()) {
                String userName = m.group(1);
                String photoId = m.group(2);
                // Rebuilding the URL with the www host makes the i. and bare-host forms fetch the
                // same page.
                url = "http://www.mobypicture.com/user/" + userName + "/view/" + photoId;
                RequestTask task = new PageFetchTask(this, url, ogImagePattern);
                // The page is requested with a fixed desktop browser user-agent string.
                task.setUserAgent("Mozilla/5.0 (Windows; U; Windows NT 6.0; ja; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
                task.execute();
            }
            else {
                m = idPattern.matcher(url);
                if (m.find()) {
                    String id = m.group(1);
                    // The ID form appends :medium to the moby.to short link built from the ID, and
                    // resolution also goes through the moby.to short link.
                    imageUrl = "http://moby.to/" + id + ":medium";
                    startLoading();
                    new ShortUrlResolver(this, "http://moby.to/" + id).execute();
                }
                else {
                    showUnavailableAndOpenSource();
                }
            }
        }
    }
}
