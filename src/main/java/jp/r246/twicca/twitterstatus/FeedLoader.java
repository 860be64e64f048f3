/*
 * Downloads an XML feed on a background thread and turns each item element into a FeedItem.
 * fetchFeed runs in doInBackground and fills the items field only when the response reports
 * success. It returns the HTTP status, or 999 when anything throws. onPostExecute then hands that
 * status and the list to the listener on the UI thread unless the task was cancelled; the list
 * stays null on failure. The listener's Resources are read during parsing to format each pubDate.
 */
package jp.r246.twicca.twitterstatus;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TweetParser;

import org.xmlpull.v1.XmlPullParser;

public final class FeedLoader extends AsyncTask<Void, Void, Integer> {
    private FeedListener listener = null;
    private HttpClient httpClient = null;

    private String url;

    ArrayList items;

    public FeedLoader(FeedListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    private Integer fetchFeed() {
        int statusCode;

        try {
            FeedItem item = null;
            httpClient = new HttpClient();
            HttpResponse2 httpResponse = httpClient.get2(url);
            statusCode = httpResponse.statusCode;
            if (httpResponse.isSuccess() == true) {
                InputStream content = httpResponse.content;
                ArrayList array = new ArrayList(); 
                XmlPullParser xpp = Xml.newPullParser();
                // A null encoding lets the pull parser detect the encoding from the document
                // itself.
                xpp.setInput(content, null);
                int eventType = xpp.getEventType();
                Resources res = listener.getResources();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = xpp.getName();
                            // A new FeedItem is started at each item start tag, and the tags that
                            // follow fill its fields until the matching end tag.
                            if (name.equals("item") == true) {
                                item = new FeedItem();
                            }
                            else if (item == null) {
                                // Before the first item, item is still null, so channel-level
                                // title, description, link and pubDate tags are skipped instead of
                                // being written anywhere.
                                break;
                            }
                            else if (name.equals("title") == true) {
                                // nextText reads the element's text and moves the parser to its
                                // end tag. Html.fromHtml turns markup and entities into plain
                                // text, and trim drops the surrounding whitespace.
                                item.title = Html.fromHtml(xpp.nextText()).toString().trim();
                            }
                            else if (name.equals("description") == true) {
                                item.description = Html.fromHtml(xpp.nextText()).toString().trim();
                            }
                            else if (name.equals("link") == true) {
                                item.link = xpp.nextText();
                            }
                            else if (name.equals("pubDate") == true) {
                                // The raw date is parsed once into timestamp, and the displayed
                                // pubDate string is formatted from that value.
                                item.timestamp = TweetParser.parseDate(xpp.nextText());
                                item.pubDate = TweetParser.formatDate(res, item.timestamp);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            name = xpp.getName();
                            if (name.equals("item") == true) {
                                // Items are appended in document order as each one closes.
                                array.add(item);
                            }
                    }

                    eventType = xpp.next();
                }

                // items is assigned only after the whole document has been parsed. On a failed
                // status or an exception it keeps its previous value, which is null for a fresh
                // task.
                items = array;
            }
        }
        catch (Exception e) {
            // Any exception, from the request or from the parser, is reported as status 999.
            statusCode = 999;
        }
        finally {
            // Exceptions from disconnect are swallowed so they cannot replace the status.
            try { httpClient.disconnect(); } catch (Exception e) {}
        }

        return statusCode;
    }

    @Override
    protected final Integer doInBackground(Void... arg0) {
        return fetchFeed();
    }

    @Override
    protected final void onPostExecute(Integer result) {
        // A cancelled task does not report back to the listener.
        if (!isCancelled()) {
            listener.onFeedLoaded(result, items);
        }
    }
}
