package jp.r246.twicca.preview.image;

import android.net.Uri;

import jp.r246.twicca.R;
import jp.r246.twicca.preview.AbstractPreviewer;
import jp.r246.twicca.preview.extractors.InstagramExtractor;
import jp.r246.twicca.preview.extractors.MediaExtractor;

/**
 * Media comes from InstagramExtractor, with the Instagram icon on the open button.
 */
public class InstagramPreviewer extends AbstractPreviewer {

    @Override
    protected int getOpenIconRes() {
        return R.drawable.button_instagram;
    }

    @Override
    protected MediaExtractor createLoader(Uri uri) {
        // Each call builds a new extractor for the given URI; nothing is cached here.
        return new InstagramExtractor(uri);
    }

}
