/*
 * Callback contract that lets an upload task reach a content resolver and report its result.
 */
package jp.r246.twicca.media;

import android.content.ContentResolver;

public interface MediaUploadListener {
    ContentResolver getContentResolver();
    void onUploadFinished(String uri);
}
