/*
 * Holds direct references to the child views of one tweet row so they are looked up once and
 * reused when the row is filled again. It has no behaviour; being package-private, only code in
 * jp.r246.twicca.timelines.model can create or read it.
 */
package jp.r246.twicca.timelines.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Cached child views of one tweet row.
 */
final class TweetViewHolder {
    /**
     * Each field starts null and holds whatever view the filling code assigns; nothing here checks
     * it.
     */
    public LinearLayout statusContainer;
    public LinearLayout skippedContainer;
    public LinearLayout labelLayout;
    public LinearLayout retweetContainer;
    public LinearLayout backgroundContainer;
    public LinearLayout quoteContainer;
    public TextView screenNameView;
    public TextView nameView;
    public TextView tweetView;
    public TextView statusInfoView;
    public TextView timeView;
    public TextView retweetPrefixView;
    public TextView retweetedByNameView;
    public TextView retweetedByScreenNameView;
    public TextView andView;
    public TextView retweetCountView;
    public TextView peoplesView;
    public TextView retweetSuffixView;
    public TextView quotedScreenNameView;
    public TextView quotedNameView;
    public TextView quotedTweetView;
    public ImageView iconView;
    public ImageView protectedView;
    public ImageView favoriteView;
    public ImageView locationView;
    public ImageView verifiedView;
    public ImageView retweetedView;
    public ImageView retweetIconView;
}
