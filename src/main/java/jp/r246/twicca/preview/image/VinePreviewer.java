/*
 * Previews a URI through AbstractPreviewer with its own open-button icon and a
 * TwitterPageExtractor built from that URI as the loader.
 */
package jp.r246.twicca.preview.image;

import android.net.Uri;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbstractPreviewer;
import jp.r246.twicca.preview.extractors.MediaExtractor;
import jp.r246.twicca.preview.extractors.TwitterPageExtractor;

public class VinePreviewer extends AbstractPreviewer {

    @Override
    protected int getOpenIconRes() {
        return R.drawable.button_vine;
    }

    @Override
    protected MediaExtractor createLoader(Uri uri) {
        return new TwitterPageExtractor(uri);
    }

}
