/*
 * Previews twitpic links through AbstractPreviewer, using a TwitpicPreviewResolver built with this
 * previewer and the URI as its loader.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;

import java.util.regex.Pattern;

import jp.r246.twicca.preview.AbstractPreviewer;
import jp.r246.twicca.preview.extractors.MediaExtractor;

public class TwitpicPreviewer extends AbstractPreviewer {

    /**
     * Group 1 is the ID, and an optional /full suffix is captured in group 2.
     */
    final public static Pattern pagePattern = Pattern.compile(
        "^http://(?:www\\.)?twitpic\\.com/([0-9a-zA-Z]+)(/full)?/?\\z");
    /**
     * Group 1 is the size, group 2 the ID.
     */
    final public static Pattern showPattern = Pattern.compile(
        "^http://(?:www\\.)?twitpic\\.com/show/(mini|thumb|iphone)/([0-9a-zA-Z]+)/?\\z");

    @Override
    protected MediaExtractor createLoader(Uri uri) {
        return new TwitpicPreviewResolver(this, uri);
    }
}
