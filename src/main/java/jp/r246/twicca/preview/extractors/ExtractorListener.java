/*
 * Callback that receives the media items an extractor found, delivered from
 * MediaExtractor.onPostExecute.
 */
package jp.r246.twicca.preview.extractors;

import java.util.ArrayList;

public interface ExtractorListener {
    public void onExtracted(ArrayList<MediaItem> items);
}
