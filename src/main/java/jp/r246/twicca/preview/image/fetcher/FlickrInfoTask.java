/*
 * Turns an XML photo-info response into a preview image URL, reading it with a pull parser. The
 * image URL is built from the photo element's farm, server, id and secret attributes. A url
 * element's text, when it matches the photo-page pattern, replaces pageUrl with a mobile page
 * address. RequestTask.download assigns pageUrl from the response URL before calling parse, so the
 * value written here is the one the listener receives.
 */
package jp.r246.twicca.preview.image.fetcher;

import android.util.Xml;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public final class FlickrInfoTask extends RequestTask {

    /**
     * Captures the author path segment as group 1 and the numeric photo id as group 2. The www
     * prefix and the trailing slash are optional, and find() lets the match sit anywhere in the
     * text.
     */
    private static final Pattern flickrPattern = Pattern.compile(
            "https?://(?:www\\.)?flickr\\.com/photos/([^/]+)/([0-9]+)/?",
            Pattern.CASE_INSENSITIVE
            );

    public FlickrInfoTask(ResultCallback listener, String url) {
        super(listener, url);
    }

    @Override
    protected final String parse(InputStream stream) {
        String result = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);

            // Walks the events up to END_DOCUMENT; a later photo element overwrites the URL built
            // from an earlier one.
            for(int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e= parser.next()) {
                switch (e) {
                case XmlPullParser.START_TAG:
                    String name=parser.getName();
                    if ("photo".equals(name)) {
                        // An absent attribute comes back null and is concatenated as the text
                        // "null".
                        String id = parser.getAttributeValue(null, "id");
                        String farm = parser.getAttributeValue(null, "farm");
                        String server = parser.getAttributeValue(null, "server");
                        String secret = parser.getAttributeValue(null, "secret");

                        // http://farm{farm}.static.flickr.com/{server}/{id}_{secret}_z.jpg
                        result = "http://farm" + farm + ".static.flickr.com/" + server +
                            "/" + id + "_" + secret + "_z.jpg";
                    } else if ("url".equals(name)) {
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, so the loop resumes after the element.
                        String url = parser.nextText();
                        Matcher m = flickrPattern.matcher(url);
                        if (m.find()) {
                            String author = m.group(1);
                            String photoId = m.group(2);
                            this.pageUrl = "http://m.flickr.com/#/photos/" + author + "/" + photoId + "/";
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception ex) {
            // Any parse failure discards a URL already built, but a pageUrl assigned earlier is
            // kept.
            result = null;
        }

        return (result);
    }

}
