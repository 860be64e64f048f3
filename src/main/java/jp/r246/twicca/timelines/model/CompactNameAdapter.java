/*
 * Renders a compact row for each tweet with only the author's icon, "@" screen name, display name
 * and protected/verified badges, using the status_item_name layout. The constructor always passes
 * timeline type 18 to TimelineAdapter, which builds the backing TweetList. getView reuses a
 * recycled row through the holder kept in its tag, or inflates a new row and fills a holder. It
 * then sets font size, name colour, label colour, icon and badges from the tweet, the shared
 * preferences and the colours the base class loaded. Every child's visibility is set again on each
 * call, so nothing hidden for an earlier tweet carries over to the next one.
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

public final class CompactNameAdapter extends TimelineAdapter {

    public CompactNameAdapter(Context activity) {
        // TweetList.getInstance keeps no shared list for type 18, so each adapter of this class
        // gets its own new, empty list.
        super(activity, 18);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        CompactNameViewHolder holder;
        // A new row looks up its children once and stores them in the tag, so a recycled row skips
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.status_item_name, null);
            holder = new CompactNameViewHolder();
            holder.labelLayout = (LinearLayout) convertView.findViewById(R.id.Label);
            holder.screenNameView = (TextView) convertView.findViewById(R.id.TextScreenName);
            holder.nameView = (TextView) convertView.findViewById(R.id.TextName);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ImageIcon);
            holder.protectedView = (ImageView) convertView.findViewById(R.id.ImageProtected);
            holder.verifiedView = (ImageView) convertView.findViewById(R.id.ImageVerified);
            convertView.setTag(holder);
        } else {
            holder = (CompactNameViewHolder) convertView.getTag();
        }

        final Tweet tweet = tweets.getTweet(position);
        long tweetId = tweet.tweetId;
        // The cast to int keeps only the low 32 bits of the tweet id.
        convertView.setId((int) tweet.tweetId);
        int timelineType = tweets.type;

        // maxReadId stays 0 until setMaxReadId is called, so until then only ids of 0 or below
        // count as read.
        boolean read = (tweetId <= maxReadId);

        // On booleans the & operator gives the same result as &&. It just evaluates both sides.
        boolean highlight = this.highlightEnabled & read;

        // Index 0 and any value outside 1 to 9 keep the default of 10. For example, stored value 3
        // gives 6 and 9 gives 16. TextView.setTextSize(float) reads the value as scaled pixels.
        int textSize = 10;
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
        // The key is per author, for example "user_color.12345". Values 1 to 9 colour both the
        // label strip and the name, and any other value falls to the default branch.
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
                // A user with no label gets the dimmed read colour only when highlighting is on
                // and the tweet is read. Otherwise the name uses the primary colour.
                nameColor = (highlight) ? textReadColor : textPrimaryColor;
                labelColor = noLabelColor;
        }

        holder.labelLayout.setBackgroundColor(labelColor);
        // Made visible on every call because a recycled row may have had the strip hidden by the
        // type 2 branch at the end.
        holder.labelLayout.setVisibility(View.VISIBLE);

        holder.screenNameView.setText("@" + tweet.screenName);
        holder.screenNameView.setTextColor(textSecondaryColor);
        holder.screenNameView.setVisibility(View.VISIBLE);

        holder.nameView.setText(tweet.displayName);
        holder.nameView.setTextColor(nameColor);
        holder.nameView.setVisibility(View.VISIBLE);

        File iconDir = TwiccaApplication.getCacheDirectory();
        // The default icon is used when there is no cache directory or the tweet has no icon file
        // name.
        if (iconDir == null || tweet.iconFileName == null) {
            holder.iconView.setImageResource(R.drawable.default_icon);
        } else {
            File iconFile = new File(iconDir, tweet.iconFileName);
            Bitmap iconBitmap = imageLoader.getBitmap(iconFile);
            if (iconBitmap == null) {
                // When the loader returns no bitmap, the cached file is deleted and the default
                // icon is shown instead.
                iconFile.delete();
                holder.iconView.setImageResource(R.drawable.default_icon);
            } else {
                holder.iconView.setImageBitmap(iconBitmap);
            }
        }
        holder.iconView.setVisibility(View.VISIBLE);

        // Both badge states are set explicitly, since a recycled row may still show the previous
        // tweet's badge.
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

        // Runs last so it overrides the VISIBLE set above. In a type 2 timeline the label strip is
        // never shown.
        switch (timelineType) {
            case 2:
                holder.labelLayout.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }
}
