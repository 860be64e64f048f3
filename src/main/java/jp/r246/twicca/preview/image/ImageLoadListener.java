package jp.r246.twicca.preview.image;

import java.io.File;

public interface ImageLoadListener {
    /**
     * Called with the load's status code, content type and the cached and resized files.
     */
    public void onImageLoaded(int statusCode, String contentType, File cacheFile, File previewFile);
}
