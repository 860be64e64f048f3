/*
 * Callback that receives an image-upload status code and the returned user.
 */
package jp.r246.twicca.profile;

import jp.r246.twicca.timelines.model.Tweet;

public interface ImageUploadCallback {
    public void onImageUploaded(int statusCode, Tweet user);
}
