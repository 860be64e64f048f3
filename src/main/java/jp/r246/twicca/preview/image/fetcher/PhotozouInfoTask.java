/*
 * Walks the XML with a pull parser and returns the text of an image_url element, storing the text
 * of a url element in the inherited pageUrl. Each element is read wherever it appears in the tree.
 */
package jp.r246.twicca.preview.image.fetcher;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a photozou photo_info XML response into the image URL. It also records the photo page
 * URL taken from the url element.
 */
public final class PhotozouInfoTask extends RequestTask {

    public PhotozouInfoTask(ResultCallback listener, String url) {
        super(listener, url);
    }

    @Override
    protected final String parse(InputStream stream) {
        String result = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);

            // nextText leaves the parser on the matching end tag, so next() moves on past the
            // element just read.
            for(int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e= parser.next()) {
                switch (e) {
                case XmlPullParser.START_TAG:
                    String name=parser.getName();
                    if ("image_url".equals(name)) {
                        // A later image_url overwrites an earlier one, so the last one in the
                        // document wins.
                        result = parser.nextText();
                    } else if ("url".equals(name)) {
                        this.pageUrl = parser.nextText();
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception ex) {
            // On a parse error the image URL is dropped, but a pageUrl already stored is kept.
            result = null;
        }

        return (result);
    }

}
