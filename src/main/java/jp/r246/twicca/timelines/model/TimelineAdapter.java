/*
 * Base list adapter for timelines. The constructor binds it to the TweetList for a timeline type
 * and loads, once, the preferences, inflater, bitmap cache, mention pattern and label and theme
 * colours that subclasses use in getView. The mutators edit the backing ArrayList directly, and
 * none of them calls notifyDataSetChanged, so callers refresh the list view themselves. Types 0,
 * 1, 5, 6 and 13 share one list per type, so every adapter built for such a type sees the same
 * edits. isEnabled disables rows that the hidden-retweet preference or TimelineFilter rules out.
 */
package jp.r246.twicca.timelines.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.colorlabel.ColorLabelDialog;
import jp.r246.twicca.timelines.filter.TimelineFilter;
import jp.r246.twicca.timelines.image.BitmapCache;

public abstract class TimelineAdapter extends BaseAdapter {
    protected Context activity;
    protected Resources resources;
    protected SharedPreferences prefs;
    protected LayoutInflater inflater;
    protected BitmapCache imageLoader;
    protected Pattern mentionPattern;

    protected String userScreenName;
    /**
     * For types 0, 1, 5, 6 and 13 this list is shared with every other adapter of the same type.
     */
    protected TweetList tweets;

    protected int noLabelColor;
    protected int labelBlue;
    protected int labelGreen;
    protected int labelSkyblue;
    protected int labelPurple;
    protected int labelRed;
    protected int labelYellow;
    protected int labelPink;
    protected int labelOrange;
    protected int labelLightGreen;

    protected int textPrimaryColor;
    protected int textReadColor;
    protected int linkColor;
    protected int linkReadColor;
    protected int textSecondaryColor;
    protected int textSecondaryColor2;

    /**
     * Tweets with ids at or below this value count as read. It stays 0 until setMaxReadId is
     * called.
     */
    protected long maxReadId;
    protected boolean highlightEnabled = false;

    public TimelineAdapter(Context activity, int timelineType) {
        this.tweets = TweetList.getInstance(timelineType);
        this.activity = activity;

        this.resources = activity.getResources();
        // Every preference used by the adapters comes from the private "twicca" preferences file.
        this.prefs = activity.getSharedPreferences("twicca", Context.MODE_PRIVATE);
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.imageLoader = BitmapCache.getInstance();
        // Falls back to "-" when no account screen name has been stored.
        this.userScreenName = prefs.getString("account.user.screen_name", "-");
        // Matches "@name" case-insensitively only when it is followed by a character other than a
        // letter, digit or underscore, or by the end of the text. So "@bob" matches in "@bob!" but
        // not in "@bobby".
        this.mentionPattern = Pattern.compile("\\@" + userScreenName + "(?=[^0-9a-zA-Z_]|$)", Pattern.CASE_INSENSITIVE);
        // Label index 0 gives the colour used when a user has no colour label.
        this.noLabelColor = ColorLabelDialog.getLabelColor(this.activity, 0);
        this.labelBlue = resources.getColor(R.color.LABEL_BLUE);
        this.labelGreen = resources.getColor(R.color.LABEL_GREEN);
        this.labelSkyblue = resources.getColor(R.color.LABEL_SKYBLUE);
        this.labelPurple = resources.getColor(R.color.LABEL_PURPLE);
        this.labelRed = resources.getColor(R.color.LABEL_RED);
        this.labelYellow = resources.getColor(R.color.LABEL_YELLOW);
        this.labelPink = resources.getColor(R.color.LABEL_PINK);
        this.labelOrange = resources.getColor(R.color.LABEL_ORANGE);
        this.labelLightGreen = resources.getColor(R.color.LABEL_LIGHT_GREEN);
        this.textPrimaryColor = ThemeAttributes.getThemeColor(activity, R.attr.colorTextPrimary);
        this.textReadColor = ThemeAttributes.getThemeColor(activity, R.attr.colorTextPrimaryRead);
        this.linkColor = ThemeAttributes.getThemeColor(activity, R.attr.colorTextLink);
        this.linkReadColor = ThemeAttributes.getThemeColor(activity, R.attr.colorTextLinkRead);
        this.textSecondaryColor = ThemeAttributes.getThemeColor(activity, R.attr.colorTextSecondary);
        // Both secondary colour fields read the same theme attribute, so they hold the same value.
        this.textSecondaryColor2 = ThemeAttributes.getThemeColor(activity, R.attr.colorTextSecondary);
    }

    /**
     * Refreshes only userScreenName. mentionPattern keeps the name it was compiled with in the
     * constructor.
     */
    public final void reloadUserScreenName() {
        this.userScreenName = prefs.getString("account.user.screen_name", "-");
    }

    /**
     * Removing by position shifts every later tweet down by one index.
     */
    public final void removeAt(int location) {
        tweets.tweets.remove(location);
    }

    public final void insert(int location, Tweet tweet) {
        tweets.tweets.add(location, tweet);
    }

    public final void removeById(long id) {
        tweets.removeById(id);
    }

    /**
     * Replaces only the first tweet whose id matches. If no tweet matches, the list is left
     * unchanged.
     */
    public final void replaceById(long id, Tweet tweet) {
        for (short i = 0; i < tweets.tweets.size(); i++) {
            Tweet oldTweet = (Tweet) tweets.tweets.get(i);
            if (oldTweet.tweetId == id) {
                tweets.tweets.set(i, tweet);
                break;
            }
        }
    }

    public final void add(Tweet tweet) {
        tweets.tweets.add(tweet);
    }

    public final void setHighlightEnabled(boolean enable) {
        this.highlightEnabled = enable;
    }

    public final Tweet getTweet(int index) {
        return tweets.getTweet(index);
    }

    public final Tweet findById(long id) {
        return tweets.findById(id);
    }

    public final void clear() {
        tweets.tweets.clear();
    }

    /**
     * Maps label indexes the same way as the switches in the subclasses' getView. Indexes 1 to 9
     * give the label colours, and any other value gives noLabelColor.
     */
    protected final int getLabelColor(int colorLabel) {
        switch (colorLabel) {
            case 1:
                return labelBlue;
            case 2:
                return labelGreen;
            case 3:
                return labelSkyblue;
            case 4:
                return labelPurple;
            case 5:
                return labelRed;
            case 6:
                return labelYellow;
            case 7:
                return labelPink;
            case 8:
                return labelOrange;
            case 9:
                return labelLightGreen;
            default:
                return noLabelColor;
        }
    }

    /**
     * Returns the live backing list, so changes to it act directly on the adapter's data.
     */
    public final ArrayList getTweets() {
        return tweets.tweets;
    }

    /**
     * Matches on the id of the retweeted original and returns the wrapping retweet, or null when
     * none is found.
     */
    public final Tweet findByRetweetedId(long id) {
        Tweet found = null;
        for (short i = 0; i < tweets.tweets.size(); i++) {
            Tweet tweet = (Tweet) tweets.tweets.get(i);
            if (tweet.retweetedStatus != null && tweet.retweetedStatus.tweetId == id) {
                found = (Tweet) tweets.tweets.get(i);
                break;
            }
        }
        return found;
    }

    /**
     * Takes effect only for rows rendered after the call.
     */
    public final void setMaxReadId(long id) {
        maxReadId = id;
    }

    @Override
    public int getCount() {
        return tweets.tweets.size();
    }

    @Override
    public Object getItem(int id) {
        return tweets.getTweet(id);
    }

    @Override
    public long getItemId(int id) {
        return tweets.getTweet(id).tweetId;
    }

    @Override
    public boolean isEnabled(int position) {
        Tweet tweet = tweets.getTweet(position);
        // A row is disabled when it is a retweet in the type 0 timeline with
        // timeline.hidden_retweet on, or when TimelineFilter filters it. For example, a retweet in
        // a type 2 timeline stays enabled unless it is filtered.
        return !(tweets.type == 0 &&
                 prefs.getBoolean("timeline.hidden_retweet", false) &&
                 tweet.retweetedStatus != null)
                && !TimelineFilter.getInstance(activity).isFiltered(tweet);
    }

}
