/*
 * Walks the XML with a pull parser, using the inMedium flag to track whether it is inside a medium
 * element. It returns the first url found inside one, and stores the text of each link element it
 * meets in the inherited pageUrl.
 */
package jp.r246.twicca.preview.image.fetcher;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a Posterous getpost XML response into the URL of the post's first medium-size image.
 * It also records the post's page URL taken from the link element.
 */
public final class PosterousImageTask extends RequestTask {

    public PosterousImageTask(ResultCallback listener, String url) {
        super(listener, url);
    }

    @Override
    protected final String parse(InputStream stream) {
        String result = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);

            // True between a medium start tag and its end tag; it is reset by the END_TAG case
            // below.
            boolean inMedium = false;
            for(int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e= parser.next()) {
                switch (e) {
                case XmlPullParser.START_TAG:
                    String name=parser.getName();
                    if ("medium".equals(name)) {
                        inMedium = true;
                    } else if ("url".equals(name) && inMedium && result == null) {
                        result = parser.nextText();
                    } else if ("link".equals(name)) {
                        // link is read at any depth, so a later link element replaces the stored
                        // page URL.
                        this.pageUrl = parser.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // After a medium closes, url elements no longer count until another medium
                    // opens.
                    if ("medium".equals(parser.getName())) {
                        inMedium = false;
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception ex) {
            // Any parse error gives null, even if a url was found before the error, though pageUrl
            // keeps what was stored.
            result = null;
        }

        return (result);
    }

}
