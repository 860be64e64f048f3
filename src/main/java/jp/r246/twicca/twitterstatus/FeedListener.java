/*
 * Callback for FeedLoader: supplies Resources for date formatting and receives the status and
 * items.
 */
package jp.r246.twicca.twitterstatus;

import android.content.res.Resources;

import java.util.ArrayList;

public interface FeedListener {
    public Resources getResources();
    void onFeedLoaded(int result, ArrayList feedItems);
}
