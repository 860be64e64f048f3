/*
 * Previews a URI through AbstractPreviewer, supplying a TwitterApiExtractor built from that URI as
 * its loader.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;

import jp.r246.twicca.preview.AbstractPreviewer;
import jp.r246.twicca.preview.extractors.MediaExtractor;
import jp.r246.twicca.preview.extractors.TwitterApiExtractor;

public class PicTwitterPreviewer extends AbstractPreviewer {

    @Override
    protected MediaExtractor createLoader(Uri uri) {
        return new TwitterApiExtractor(uri);
    }
}
