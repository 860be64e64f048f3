/*
 * Turns a Twitpic page or show URL into preview items by running the two patterns from
 * TwitpicPreviewer over the URL text and rewriting each match to the show/iphone image URL.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;

import java.util.ArrayList;
import java.util.regex.Matcher;

import jp.r246.twicca.preview.extractors.MediaExtractor;
import jp.r246.twicca.preview.extractors.MediaItem;

final class TwitpicPreviewResolver extends MediaExtractor {
    final TwitpicPreviewer previewer;
    TwitpicPreviewResolver(TwitpicPreviewer owner, Uri source) {
        super(source);
        this.previewer = owner;
    }

    @Override
    public final ArrayList extract(Uri uri) {
        ArrayList list = new ArrayList();

        String url = uri.toString();

        {
            // Page URLs carry the id in group 1; a match adds one item.
            Matcher m = TwitpicPreviewer.pagePattern.matcher(url);

            if (m.find()) {
                Uri r = Uri.parse("http://twitpic.com/show/iphone/" + m.group(1));
                list.add(new MediaItem(this, r, 1));
            }
        }

        {
            // Show URLs carry the id in group 2. Both patterns are tried, so the list may hold
            // zero, one or two items.
            Matcher m = TwitpicPreviewer.showPattern.matcher(url);

            if (m.find()) {
                Uri r = Uri.parse("http://twitpic.com/show/iphone/"+m.group(2));
                list.add(new MediaItem(this, r, 1));
            }
        }

        return list;
    }
}
