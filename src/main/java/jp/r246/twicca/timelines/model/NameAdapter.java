/*
 * Renders a name-only row for each tweet in the TweetList of a given timeline type, using the
 * status_item_name layout. For a retweet, the row shows the original status's author, icon, badges
 * and colour label. The view id and the read state still come from the retweet wrapper. getView
 * reuses the holder kept in a recycled row's tag, resets every child to visible, and then applies
 * the per-type rule at the end. Type 2 hides the label strip, and type 4 blanks every non-retweet
 * row.
 */
package jp.r246.twicca.timelines.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.R;

public final class NameAdapter extends TimelineAdapter {

    public NameAdapter(Context activity, int timelineType) {
        // The type decides whether the shared list for that type or a new list backs this adapter.
        super(activity, timelineType);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        NameViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.status_item_name, null);
            holder = new NameViewHolder();
            holder.labelLayout = (LinearLayout) convertView.findViewById(R.id.Label);
            holder.screenNameView = (TextView) convertView.findViewById(R.id.TextScreenName);
            holder.nameView = (TextView) convertView.findViewById(R.id.TextName);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ImageIcon);
            holder.protectedView = (ImageView) convertView.findViewById(R.id.ImageProtected);
            holder.verifiedView = (ImageView) convertView.findViewById(R.id.ImageVerified);
            convertView.setTag(holder);
        } else {
            holder = (NameViewHolder) convertView.getTag();
        }

        final Tweet rawTweet = this.tweets.getTweet(position);
        long tweetId = rawTweet.tweetId;
        // The id comes from the wrapper, so the view id, and the read check below, follow the
        // retweet rather than the original status.
        convertView.setId((int) rawTweet.tweetId);
        int timelineType = this.tweets.type;

        Tweet tweet;
        Tweet retweet = null;
        // A retweet is unwrapped here. The original status supplies everything shown, and retweet
        // stays non-null only to mark the row for the type 4 rule.
        if (rawTweet.retweetedStatus != null) {
            retweet = rawTweet;
            tweet = rawTweet.retweetedStatus;
        } else {
            tweet = rawTweet;
        }

        // A tweet is read when the wrapper's id is at or below maxReadId. For example, with
        // maxReadId 100, a retweet with id 90 of a status with id 120 counts as read.
        boolean read = (tweetId <= this.maxReadId);

        boolean highlight = this.highlightEnabled & read;

        int textSize = 10;
        // Same mapping as CompactNameAdapter. Stored value 0 or an unknown value gives 10, stored
        // 1 gives 12, and stored 9 gives 16.
        switch (prefs.getInt("timeline.font_size", 0)) {
            case 1:
                textSize = 12;
                break;
            case 2:
                textSize = 14;
                break;
            case 3:
                textSize = 6;
                break;
            case 4:
                textSize = 8;
                break;
            case 5:
                textSize = 9;
                break;
            case 6:
                textSize = 13;
                break;
            case 7:
                textSize = 14;
                break;
            case 8:
                textSize = 15;
                break;
            case 9:
                textSize = 16;
                break;
        }
        holder.screenNameView.setTextSize(textSize);
        holder.nameView.setTextSize(textSize);

        int nameColor;
        int labelColor;

        // The key uses the displayed author's id, so a retweet takes the original poster's colour
        // label and not the retweeter's.
        int highlightColor = prefs.getInt("user_color." + tweet.userId, 0);
        switch (highlightColor){
            case 1:
                nameColor = labelColor = labelBlue;
                break;
            case 2:
                nameColor = labelColor = labelGreen;
                break;
            case 3:
                nameColor = labelColor = labelSkyblue;
                break;
            case 4:
                nameColor = labelColor = labelPurple;
                break;
            case 5:
                nameColor = labelColor = labelRed;
                break;
            case 6:
                nameColor = labelColor = labelYellow;
                break;
            case 7:
                nameColor = labelColor = labelPink;
                break;
            case 8:
                nameColor = labelColor = labelOrange;
                break;
            case 9:
                nameColor = labelColor = labelLightGreen;
                break;
            default:
                // With no label, the name is dimmed only when highlighting is on and the row
                // counts as read.
                nameColor = (highlight) ? textReadColor : textPrimaryColor;
                labelColor = noLabelColor;
        }

        holder.labelLayout.setBackgroundColor(labelColor);
        // Reset on every call because the type 2 and type 4 branches below hide views on rows that
        // may later be recycled.
        holder.labelLayout.setVisibility(View.VISIBLE);

        holder.screenNameView.setText("@" + tweet.screenName);
        holder.screenNameView.setTextColor(textSecondaryColor);
        holder.screenNameView.setVisibility(View.VISIBLE);

        holder.nameView.setText(tweet.displayName);
        holder.nameView.setTextColor(nameColor);
        holder.nameView.setVisibility(View.VISIBLE);

        File iconDir = TwiccaApplication.getCacheDirectory();
        if (iconDir == null || tweet.iconFileName == null) {
            holder.iconView.setImageResource(R.drawable.default_icon);
        } else {
            File iconFile = new File(iconDir, tweet.iconFileName);
            Bitmap iconBitmap = imageLoader.getBitmap(iconFile);
            if (iconBitmap == null) {
                // When the loader returns no bitmap, the cached file is deleted and the default
                // icon is shown.
                iconFile.delete();
                holder.iconView.setImageResource(R.drawable.default_icon);
            } else {
                holder.iconView.setImageBitmap(iconBitmap);
            }
        }
        holder.iconView.setVisibility(View.VISIBLE);

        if (tweet.protectedAccount) {
            holder.protectedView.setVisibility(View.VISIBLE);
        } else {
            holder.protectedView.setVisibility(View.GONE);
        }

        if (tweet.verifiedAccount) {
            holder.verifiedView.setVisibility(View.VISIBLE);
        } else {
            holder.verifiedView.setVisibility(View.GONE);
        }

        // Type-specific visibility runs after all the resets above, so it has the final say for
        // this row.
        switch (timelineType) {
            case 2:
                holder.labelLayout.setVisibility(View.GONE);
                break;
            case 4:
                // In a type 4 timeline, a plain tweet keeps its row but every child is hidden,
                // leaving an empty row.
                if(retweet == null){
                    holder.labelLayout.setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.GONE);
                    holder.screenNameView.setVisibility(View.GONE);
                    holder.nameView.setVisibility(View.GONE);
                    holder.protectedView.setVisibility(View.GONE);
                    holder.verifiedView.setVisibility(View.GONE);
                }else{
                    // A retweet in a type 4 timeline keeps its label strip. The other children
                    // were already made visible above.
                    holder.labelLayout.setVisibility(View.VISIBLE);
                }
                break;
        }

        return convertView;
    }
}
