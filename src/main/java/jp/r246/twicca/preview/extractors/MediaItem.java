/*
 * Holds one media URI, the extractor that found it, and its type: the extractors here use 1 for
 * still images and 2 for playable video.
 */
package jp.r246.twicca.preview.extractors;

import android.net.Uri;

public final class MediaItem {

    public Uri uri;
    public int type;

    final MediaExtractor extractor;

    public MediaItem(MediaExtractor extractor, Uri uri, int type) {
        this.extractor = extractor;
        this.uri = uri;
        this.type = type;
    }

}
