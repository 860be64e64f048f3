/*
 * Binds one timeline row per getView call. It inflates or reuses a status_item_tweet layout, keeps
 * its child views in a TweetViewHolder stored as the view's tag, and then fills them from the
 * Tweet at that position in tweets. Entries with no screen name become a skipped placeholder and
 * return early, and disabled rows hide the status body. For other rows a retweet wrapper is
 * swapped for its inner status, and text sizes, read-state and per-user colors, relative time, the
 * info line, icons, flags, the quoted status and a theme background are applied. Views are
 * recycled, so most branches set both the shown and the hidden state, which stops values leaking
 * from the row bound before.
 */
package jp.r246.twicca.timelines.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.net.TweetParser;

/**
 * Adapter for tweet statuses. <br/>
 */
public final class TweetAdapter extends TimelineAdapter {
    /**
     * Constructor.
     * 
     * @param context context
     * @param type timeline type
     */
    public TweetAdapter(Context context, int type) {
        super(context, type);
    }

    /**
     * Get view.
     * 
     * @param position list item position
     * @param convertView convert view
     * @param parent parent layouts
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {

        // The holder caches the findViewById lookups, so a recycled row only pays for the tag read
        // and not for a search of the view tree.
        TweetViewHolder holder;

        View view = convertView;
        if (view == null) {
            // Inflating with a null parent gives a fresh row that the ListView attaches later; the
            // holder is built only on this path.
            view = inflater.inflate(R.layout.status_item_tweet, null);

            holder = new TweetViewHolder();
            holder.statusContainer = (LinearLayout)view.findViewById(R.id.StatusItemContainer);
            holder.skippedContainer = (LinearLayout)view.findViewById(R.id.SkippedContainer);
            holder.labelLayout = (LinearLayout)view.findViewById(R.id.Label);
            holder.screenNameView = (TextView)view.findViewById(R.id.TextScreenName);
            holder.nameView = (TextView)view.findViewById(R.id.TextName);
            holder.tweetView = (TextView)view.findViewById(R.id.TextTweet);
            holder.statusInfoView = (TextView)view.findViewById(R.id.TextStatusInfo);
            holder.timeView = (TextView)view.findViewById(R.id.TextTime);
            holder.iconView = (ImageView)view.findViewById(R.id.ImageIcon);
            holder.protectedView = (ImageView)view.findViewById(R.id.ImageProtected);
            holder.favoriteView = (ImageView)view.findViewById(R.id.ImageFavorite);
            holder.locationView = (ImageView)view.findViewById(R.id.ImageLocation);
            holder.verifiedView = (ImageView)view.findViewById(R.id.ImageVerified);
            holder.retweetContainer = (LinearLayout)view.findViewById(R.id.RetweetContainer);
            holder.retweetedView = (ImageView)view.findViewById(R.id.ImageRetweeted);
            holder.retweetPrefixView = (TextView)view.findViewById(R.id.TextRetweetPrefix);
            holder.retweetIconView = (ImageView)view.findViewById(R.id.ImageIconRetweetedBy);
            holder.retweetedByNameView = (TextView)view.findViewById(R.id.TextRetweetedByName);
            holder.retweetedByScreenNameView = (TextView)view.findViewById(R.id.TextRetweetedByScreenName);
            holder.andView = (TextView)view.findViewById(R.id.TextAnd);
            holder.retweetCountView = (TextView)view.findViewById(R.id.TextRetweetCount);
            holder.peoplesView = (TextView)view.findViewById(R.id.TextPeoples);
            holder.retweetSuffixView = (TextView)view.findViewById(R.id.TextRetweetSuffix);
            holder.backgroundContainer = (LinearLayout)view.findViewById(R.id.BackgroundContainer);
            holder.quoteContainer = (LinearLayout)view.findViewById(R.id.QuoteContainer);
            holder.quotedScreenNameView = (TextView)view.findViewById(R.id.TextQuotedScreenName);
            holder.quotedNameView = (TextView)view.findViewById(R.id.TextQuotedName);
            holder.quotedTweetView = (TextView)view.findViewById(R.id.TextQuotedTweet);

            // Storing the holder as the tag is what lets the else branch below cast getTag back to
            // TweetViewHolder. Any view passed in as convertView must have come from this method.
            view.setTag(holder);
        } else {
            holder = (TweetViewHolder)view.getTag();
        }

        // id is taken before any retweet unwrapping. The read check below therefore compares the
        // wrapper entry's id with maxReadId, not the inner status id.
        Tweet status = this.tweets.getTweet(position);
        long id = status.tweetId;

        // entries without a screen name stand for skipped statuses
        boolean skipped = false;
        if (status.screenName == null) {
            skipped = true;
        }

        // A skipped row returns early without touching the other holder views. They keep the
        // previous row's contents but sit inside the hidden status container.
        if (skipped) {
            holder.statusContainer.setVisibility(View.GONE);
            holder.skippedContainer.setVisibility(View.VISIBLE);
            return view;
        } else {
            holder.statusContainer.setVisibility(View.VISIBLE);
            holder.skippedContainer.setVisibility(View.GONE);
        }

        // The narrowing cast keeps only the low 32 bits of the tweet id, so two tweets can give
        // the same view id.
        view.setId((int)status.tweetId);

        Tweet retweetedBy = null;

        int listMode = this.tweets.type;

        boolean read = false;

        // A row the adapter reports as disabled has only its status container hidden. It skips
        // unwrapping, sizing and coloring, and returns the view with stale contents inside the
        // hidden container.
        if (!isEnabled(position)) {
            holder.statusContainer.setVisibility(View.GONE);
        } else {
            // retweeted
            if (status.retweetedStatus != null) {
                // From here on status is the inner retweeted tweet and retweetedBy is the outer
                // entry. Author fields, text, icons and flags below all come from the inner one.
                retweetedBy = status;
                status = status.retweetedStatus;
            }

            holder.statusContainer.setVisibility(View.VISIBLE);

            // Read highlighting needs highlightEnabled. With it off, read stays false and every
            // row uses the unread colors.
            if (id <= this.maxReadId && this.highlightEnabled) {
                read = true;
            }

            // skipped is reused here with a second meaning. A null screenNameLabel on the shown
            // status hides the tweet text and info line and forces the plain background. It also
            // keeps the mention matcher below from running on a null label.
            if (status.screenNameLabel == null) {
                skipped = true;
            }

            // The preference holds a size index from 0 to 9. Any other value falls through the
            // switch, keeping 12 and 10 and leaving the padding as the recycled view had it.
            int fontSize = this.prefs.getInt("timeline.font_size", 0);

            float textSize = 12;
            float nameSize = 10;
            switch (fontSize){
                case 0 :
                    textSize = 12;
                    nameSize = 10;
                    holder.tweetView.setPadding(0, 1, 0, 1);
                    holder.quotedTweetView.setPadding(0, 1, 0, 1);
                    break;
                case 1 :
                    textSize = 14;
                    nameSize = 12;
                    holder.tweetView.setPadding(0, 2, 0, 2);
                    holder.quotedTweetView.setPadding(0, 2, 0, 2);
                    break;
                case 2 :
                    textSize = 18;
                    nameSize = 14;
                    holder.tweetView.setPadding(0, 4, 0, 4);
                    holder.quotedTweetView.setPadding(0, 4, 0, 4);
                    break;
                case 3 :
                    textSize = 8;
                    nameSize = 6;
                    holder.tweetView.setPadding(0, 1, 0, 1);
                    holder.quotedTweetView.setPadding(0, 1, 0, 1);
                    break;
                case 4 :
                    textSize = 10;
                    nameSize = 8;
                    holder.tweetView.setPadding(0, 1, 0, 1);
                    holder.quotedTweetView.setPadding(0, 1, 0, 1);
                    break;
                case 5 :
                    textSize = 11;
                    nameSize = 9;
                    holder.tweetView.setPadding(0, 2, 0, 2);
                    holder.quotedTweetView.setPadding(0, 2, 0, 2);
                    break;
                case 6 :
                    textSize = 16;
                    nameSize = 13;
                    holder.tweetView.setPadding(0, 3, 0, 3);
                    holder.quotedTweetView.setPadding(0, 3, 0, 3);
                    break;
                case 7 :
                    textSize = 20;
                    nameSize = 14;
                    holder.tweetView.setPadding(0, 5, 0, 5);
                    holder.quotedTweetView.setPadding(0, 5, 0, 5);
                    break;
                case 8 :
                    textSize = 22;
                    nameSize = 15;
                    holder.tweetView.setPadding(0, 6, 0, 6);
                    holder.quotedTweetView.setPadding(0, 6, 0, 6);
                    break;
                case 9 :
                    textSize = 24;
                    nameSize = 16;
                    holder.tweetView.setPadding(0, 7, 0, 7);
                    holder.quotedTweetView.setPadding(0, 7, 0, 7);
                    break;
            }

            // TextView.setTextSize(float) takes scaled sp units, while the setPadding calls above
            // are in raw pixels. Index 2 therefore gives 18sp tweet text with 4px vertical
            // padding.
            holder.tweetView.setTextSize(textSize);
            holder.quotedTweetView.setTextSize(textSize);
            holder.screenNameView.setTextSize(nameSize);
            holder.quotedScreenNameView.setTextSize(nameSize);
            holder.nameView.setTextSize(nameSize);
            holder.quotedNameView.setTextSize(nameSize);
            holder.statusInfoView.setTextSize(nameSize);
            holder.retweetPrefixView.setTextSize(nameSize);
            holder.retweetedByNameView.setTextSize(nameSize);
            holder.retweetedByScreenNameView.setTextSize(nameSize);
            holder.andView.setTextSize(nameSize);
            holder.retweetCountView.setTextSize(nameSize);
            holder.peoplesView.setTextSize(nameSize);
            holder.retweetSuffixView.setTextSize(nameSize);
            holder.timeView.setTextSize(nameSize);

            int lc;

            // Per-user colors are read from the key "user_color." followed by the user id, where 0
            // means no label. For user 42 the key is "user_color.42"; a non-zero value goes
            // through getLabelColor, otherwise the read or primary text color applies.
            if (retweetedBy != null) {
                lc = this.prefs.getInt("user_color." + String.valueOf(retweetedBy.userId), 0);
                if (lc == 0) {
                    if (read) {
                        holder.retweetedByNameView.setTextColor(this.textReadColor);
                    } else {
                        holder.retweetedByNameView.setTextColor(textPrimaryColor);
                    }
                } else {
                    holder.retweetedByNameView.setTextColor(getLabelColor(lc));
                }
                holder.retweetedByScreenNameView.setTextColor(textSecondaryColor);
            }

            // The retweeter's icon is loaded from a file named by iconFileName in the cache
            // directory. If the loader gives no bitmap, the file is deleted so it is not reused,
            // and the bundled default icon is shown.
            if (retweetedBy != null) {
                holder.retweetedView.setVisibility(View.VISIBLE);

                File iconDir = TwiccaApplication.getCacheDirectory();

                if (iconDir != null) {
                    File iconFile = new File(iconDir, retweetedBy.iconFileName);
                    Bitmap iconImage = this.imageLoader.getBitmap(iconFile);
                    if (iconImage != null) {
                        holder.retweetIconView.setImageBitmap(iconImage);
                    } else {
                        iconFile.delete();
                        holder.retweetIconView.setImageResource(R.drawable.default_icon);
                    }
                } else {
                    holder.retweetIconView.setImageResource(R.drawable.default_icon);
                }

                holder.retweetIconView.setVisibility(View.VISIBLE);

                holder.retweetedByNameView.setText(retweetedBy.displayName);
                holder.retweetedByNameView.setVisibility(View.VISIBLE);

                holder.retweetedByScreenNameView.setText("@" + retweetedBy.screenName);
                holder.retweetedByScreenNameView.setVisibility(View.VISIBLE);
            } else {
                holder.retweetIconView.setVisibility(View.GONE);
                holder.retweetedView.setVisibility(View.GONE);
                holder.retweetedByNameView.setVisibility(View.GONE);
                holder.retweetedByScreenNameView.setVisibility(View.GONE);
            }

            // When status.locale is set, its text follows a space in retweetCountView. Exactly "1"
            // picks the OTHER string and any other value picks OTHERS, so "3" shows " 3" with
            // OTHERS.
            if (status.locale != null) {
                holder.retweetCountView.setText(" " + status.locale);
                holder.retweetCountView.setVisibility(View.VISIBLE);
                String locale = status.locale;
                if ("1".equals(locale)) {
                    holder.peoplesView.setText(R.string.OTHER);
                } else {
                    holder.peoplesView.setText(R.string.OTHERS);
                }
                holder.peoplesView.setVisibility(View.VISIBLE);
            } else {
                holder.retweetCountView.setVisibility(View.GONE);
                holder.peoplesView.setVisibility(View.GONE);
            }

            // The joining word shows only when both the count and the retweeter are present, while
            // the bar below shows when either one is. With neither, the whole retweet container is
            // hidden.
            if (status.locale != null && retweetedBy != null) {
                holder.andView.setVisibility(View.VISIBLE);
            } else {
                holder.andView.setVisibility(View.GONE);
            }

            if (status.locale != null || retweetedBy != null) {
                holder.retweetPrefixView.setVisibility(View.VISIBLE);
                holder.retweetSuffixView.setVisibility(View.VISIBLE);
                holder.retweetContainer.setVisibility(View.VISIBLE);
            } else {
                holder.retweetPrefixView.setVisibility(View.GONE);
                holder.retweetSuffixView.setVisibility(View.GONE);
                holder.retweetContainer.setVisibility(View.GONE);
            }

            // The author's label works like the retweeter's. With no label, the bar takes
            // noLabelColor and names use the read or unread colors. With a label, the bar, the
            // display name and the link color in the text all take that one label color.
            lc = this.prefs.getInt("user_color." + String.valueOf(status.userId), 0);

            int labelColor;
            int nameColor;
            int screenNameColor;
            if (lc == 0) {
                if (read) {
                    nameColor = this.textReadColor;
                    screenNameColor = this.linkReadColor;
                } else {
                    nameColor = textPrimaryColor;
                    screenNameColor = this.linkColor;
                }
                labelColor = this.noLabelColor;
            } else {
                labelColor = getLabelColor(lc);
                nameColor = labelColor;
                screenNameColor = labelColor;
            }

            Drawable backgroundColor;
            // The checks run in priority order: a checked item beats everything. Skipped rows and
            // list mode 1 get the plain background before the own-tweet and mention checks.
            // Because the skipped test comes first, the mention matcher only runs when
            // screenNameLabel is non-null.
            if (((ListView)parent).isItemChecked(position)) {
                backgroundColor = ThemeAttributes.getThemeDrawable(this.activity, R.attr.statusBgSelected);
            } else if (skipped || listMode == 1) {
                backgroundColor = ThemeAttributes.getThemeDrawable(this.activity, R.attr.statusBg);
            } else if (this.userScreenName.equals(status.screenName)) {
                backgroundColor = ThemeAttributes.getThemeDrawable(this.activity, R.attr.statusBgYourTweet);
            } else if (this.mentionPattern.matcher(status.screenNameLabel).find()) {
                backgroundColor = ThemeAttributes.getThemeDrawable(this.activity, R.attr.statusBgMention);
            } else {
                backgroundColor = ThemeAttributes.getThemeDrawable(this.activity, R.attr.statusBg);
            }

            // tc and tsc are the body and secondary colors, dimmed when the row is read. They are
            // reused by the time, info line, screen name and quoted tweet views.
            int tc;
            int tsc;
            if (read) {
                tc = this.textReadColor;
                tsc = this.textSecondaryColor2;
            } else {
                tc = textPrimaryColor;
                tsc = textSecondaryColor;
            }

            holder.labelLayout.setBackgroundColor(labelColor);
            holder.labelLayout.setVisibility(View.VISIBLE);

            holder.screenNameView.setText("@" + status.screenName);
            holder.screenNameView.setTextColor(tsc);
            holder.screenNameView.setVisibility(View.VISIBLE);

            // An empty or null display name hides the name view instead of showing a blank gap.
            if (status.displayName != null && !"".equals(status.displayName)) {
                holder.nameView.setText(status.displayName);
                holder.nameView.setTextColor(nameColor);
                holder.nameView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
            }

            if (skipped) {
                holder.tweetView.setVisibility(View.GONE);
                holder.statusInfoView.setVisibility(View.GONE);
            } else {
                holder.statusInfoView.setVisibility(View.VISIBLE);

                holder.tweetView.setVisibility(View.VISIBLE);
                holder.tweetView.setText(status.spannedText);
                holder.tweetView.setTextColor(tc);
                holder.tweetView.setLinkTextColor(screenNameColor);

                StringBuffer sb = new StringBuffer();

                // A createdAt in the future gives a negative elapsed time, which falls into the
                // first branch and shows the NOW text.
                long elapsedTime = System.currentTimeMillis() - status.createdAt;

                if (elapsedTime < 1000) {
                    sb.append(this.resources.getString(R.string.NOW));
                } else if (elapsedTime < 60000) {
                    // Seconds rounded up to a multiple of 10: 25,400 ms gives 30 and 9,000 ms
                    // gives 10. The value is therefore never 1, and the singular text is never
                    // chosen.
                    int secs = (int)Math.ceil(elapsedTime / 10000.0) * 10;
                    if (secs == 1) {
                        sb.append(this.resources.getString(R.string.LESS_THAN_A_SECOND_AGO).replace("%%num%%", String.valueOf(secs)));
                    } else {
                        sb.append(this.resources.getString(R.string.LESS_THAN_NUM_SECONDS_AGO).replace("%%num%%", String.valueOf(secs)));
                    }
                } else if (elapsedTime < 3600000) {
                    // The long division truncates before Math.ceil runs, so 60,000 to 119,999 ms
                    // gives 1 and the singular text. 150,000 ms gives 2.
                    int mins = (int)Math.ceil(elapsedTime / 60000);
                    if (mins == 1) {
                        sb.append(this.resources.getString(R.string.ABOUT_A_MINUTE_AGO).replace("%%num%%", String.valueOf(mins)));
                    } else {
                        sb.append(this.resources.getString(R.string.ABOUT_NUM_MINUTES_AGO).replace("%%num%%", String.valueOf(mins)));
                    }
                } else if (elapsedTime < 86400000) {
                    // The same truncation applies to hours: 3,600,000 to 7,199,999 ms gives 1 and
                    // the singular text. From 86,400,000 ms, a full day, a formatted date is shown
                    // instead.
                    int hours = (int)Math.ceil(elapsedTime / 3600000);
                    if (hours == 1) {
                        sb.append(this.resources.getString(R.string.ABOUT_AN_HOUR_AGO).replace("%%num%%", String.valueOf(hours)));
                    } else {
                        sb.append(this.resources.getString(R.string.ABOUT_NUM_HOURS_AGO).replace("%%num%%", String.valueOf(hours)));
                    }
                } else {
                    sb.append(TweetParser.formatDate(this.resources, status.createdAt));
                }

                holder.timeView.setTextColor(tsc);
                holder.timeView.setText(sb);

                // The info line is rebuilt from empty for each bind. Each part starts with a
                // space, so the text is empty when neither part applies.
                sb = new StringBuffer();

                if (status.sourceLabel != null) {
                    sb.append(" " + this.resources.getString(R.string.VIA_SOURCE).replace("%%source%%", status.sourceLabel));
                }

                // The reply part is added only when both lang and replyToId are set, and it fills
                // the screen name placeholder with status.lang.
                if (status.lang != null && status.replyToId != null) {
                    sb.append(" " + this.resources.getString(R.string.IN_REPLY_TO_SCREEN_NAME).replace("%%screen_name%%", status.lang));
                }

                holder.statusInfoView.setTextColor(tsc);
                holder.statusInfoView.setText(sb);
            }

            // The author's icon follows the same cache lookup as the retweeter's. An unreadable
            // file is deleted and the default icon is used, and a missing cache directory also
            // gives the default icon.
            File iconDir = TwiccaApplication.getCacheDirectory();

            if (iconDir != null) {
                File iconFile = new File(iconDir, status.iconFileName);
                Bitmap iconImage = this.imageLoader.getBitmap(iconFile);
                if (iconImage != null) {
                    holder.iconView.setImageBitmap(iconImage);
                } else {
                    iconFile.delete();
                    holder.iconView.setImageResource(R.drawable.default_icon);
                }
            } else {
                holder.iconView.setImageResource(R.drawable.default_icon);
            }

            holder.iconView.setVisibility(View.VISIBLE);

            if (status.protectedAccount) {
                holder.protectedView.setVisibility(View.VISIBLE);
            } else {
                holder.protectedView.setVisibility(View.GONE);
            }

            // favoriteView follows status.retweeted. The next check shows locationView only when
            // mediaCount is exactly 1, so 0 and 2 both hide it.
            if (status.retweeted) {
                holder.favoriteView.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteView.setVisibility(View.GONE);
            }

            if (status.mediaCount == 1) {
                holder.locationView.setVisibility(View.VISIBLE);
            } else {
                holder.locationView.setVisibility(View.GONE);
            }

            if (status.verifiedAccount) {
                holder.verifiedView.setVisibility(View.VISIBLE);
            } else {
                holder.verifiedView.setVisibility(View.GONE);
            }

            // quoted status
            if (status.quotedStatus != null) {
                holder.quoteContainer.setVisibility(View.VISIBLE);
                holder.quotedTweetView.setText(status.quotedStatus.spannedText);
                holder.quotedScreenNameView.setText("@" + status.quotedStatus.screenName);
                holder.quotedNameView.setText(status.quotedStatus.displayName);
                // Color
                holder.quotedScreenNameView.setTextColor(tsc);
                holder.quotedTweetView.setTextColor(tc);
                if (read) {
                    holder.quotedNameView.setTextColor(this.textReadColor);
                    holder.quotedTweetView.setLinkTextColor(this.linkReadColor);
                } else {
                    holder.quotedNameView.setTextColor(textPrimaryColor);
                    holder.quotedTweetView.setLinkTextColor(this.linkColor);
                }
            } else {
                holder.quoteContainer.setVisibility(View.GONE);
            }

            // The background is applied last, after the selection, skip, own-tweet and mention
            // checks above have settled which theme drawable wins.
            holder.backgroundContainer.setBackgroundDrawable(backgroundColor);

        }

        // Disabled rows and fully bound rows both return here. Skipped rows have already returned
        // above.
        return view;
    }

}
