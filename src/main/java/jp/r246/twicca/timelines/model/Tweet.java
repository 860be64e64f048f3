/*
 * A serializable record of one status and its author as the timeline adapters display it. A
 * retweet holds the original status in retweetedStatus, and NameAdapter shows that status in place
 * of the wrapper. spannedText is transient, so it is not written when a Tweet is serialized.
 */
package jp.r246.twicca.timelines.model;

import android.text.Spanned;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class Tweet implements Serializable {
    /**
     * A boxed Long, so it can be null when there is no reply target, unlike the primitive ids
     * below.
     */
    public Long replyToId;
    public long tweetId;
    public long userId;
    public String displayName;
    public String screenName;

    public String rawText;
    public transient Spanned spannedText;

    public String source;
    public String sourceLabel;

    public long createdAt;

    public List entities;

    public String screenNameLabel;

    public String iconFileName;
    public String profileUrl;
    public String thumbnailUrl;

    public String location;
    public double latitude;
    public double longitude;

    public String lang;
    public String locale;

    public int retweetCount;
    public int favoriteCount;
    public int replyCount;
    public boolean retweeted;
    public boolean favorited;
    public boolean protectedAccount;
    public boolean verifiedAccount;
    public String description;

    /**
     * Non-null only on a retweet. The adapters use it both to unwrap the original and to test
     * whether a tweet is a retweet.
     */
    public Tweet retweetedStatus;
    public Tweet quotedStatus;

    public int mediaCount;

    public Map extras;
    public Map properties;
}
