/*
 * Callback that receives a profile-update status code and the updated user.
 */
package jp.r246.twicca.profile;

import jp.r246.twicca.timelines.model.Tweet;

public interface ProfileUpdateCallback {
    public void onProfileUpdated(int statusCode, Tweet user);
}
