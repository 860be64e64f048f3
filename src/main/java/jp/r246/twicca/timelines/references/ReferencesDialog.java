/*
 * Shows a dialog that lists the tweets passed in the intent extra "jp.r246.twicca.STATUSES", one
 * clickable row per tweet, built by inflating a single-tweet layout and filling it from the Tweet
 * fields and user preferences. onCreate builds every row up front; each row carries its displayed
 * Tweet as its view tag. A click (onClick) hands that Tweet to ReferenceMenuDialog for a result.
 * onActivityResult passes an OK result back to this activity's caller and closes the list. The tag
 * set in onCreate and the request code shared by onClick and onActivityResult tie the three
 * methods together.
 */
package jp.r246.twicca.timelines.references;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.timelines.image.BitmapCache;
import jp.r246.twicca.timelines.model.Tweet;

public class ReferencesDialog extends BaseActivity implements View.OnClickListener {
    /**
     * Request code used by onClick when starting ReferenceMenuDialog; onActivityResult reacts only
     * to results carrying this same value.
     */
    private int requestCode = 1;

    /**
     * Raw list of Tweet objects read from the intent in onCreate; each element is cast to Tweet
     * when its row is built.
     */
    private ArrayList statuses;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the menu started by onClick is handled: its data is forwarded
        // unchanged as this activity's own result and the list closes. A cancelled menu leaves the
        // list open so another row can be chosen.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked row's tag is the Tweet set while building rows in onCreate. For a retweet it
        // is the retweeted original, not the retweeting tweet, so the menu acts on the original.
        Intent intent = new Intent(this, ReferenceMenuDialog.class);
        intent.putExtra("jp.r246.twicca.STATUS", (Tweet) view.getTag());
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before content is set, so this call has
        // to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_references);

        Intent intent = getIntent();
        // A missing statuses extra closes the activity.
        if (!intent.hasExtra("jp.r246.twicca.STATUSES")) {
            finish();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Everything that reads the extra and builds rows is inside this try, so a null list, a
        // failed cast or any other exception is logged and closes the dialog rather than leaving
        // it half-built.
        try {
            statuses = (ArrayList) intent.getSerializableExtra("jp.r246.twicca.STATUSES");
            int count = statuses.size();
            // An empty list has nothing to show, so the activity closes without inflating
            // anything.
            if (count == 0) {
                finish();
            } else {
                LinearLayout container = (LinearLayout) findViewById(R.id.StatusesContainer);
                Resources resources    = getResources();
                BitmapCache cache      = BitmapCache.getInstance();
                for (int i = 0; i < count; i++) {
                    // A fresh row is inflated per tweet with no parent and is attached to the
                    // container only at the end of the loop, after all its views are configured.
                    LinearLayout statusItem = (LinearLayout) inflater.inflate(
                            R.layout.status_item_tweet_single, null
                    );

                    // For a retweet, show the original status and keep the retweeting one aside
                    Tweet status = (Tweet) statuses.get(i);
                    Tweet retweetedByStatus = null;
                    if (status.retweetedStatus != null) {
                        // The retweeting tweet's own text is formatted too before the swap, so
                        // both it and the original shown in the row have spannedText set.
                        status.spannedText = TweetParser.formatText(status);
                        retweetedByStatus = status;
                        status = status.retweetedStatus;
                    }
                    // Runs for every row, so the displayed status, whether plain or the retweeted
                    // original, always has formatted text before it is put into the tweet view.
                    status.spannedText = TweetParser.formatText(status);
                    if (status.quotedStatus != null) {
                        status.quotedStatus.spannedText = TweetParser.formatText(status.quotedStatus);
                    }

                    // A status without screenNameLabel is treated as hidden: its name and icon are
                    // still shown, but the tweet body and info line are hidden and the font sizes
                    // below are not applied.
                    boolean isHiddenStatus = (status.screenNameLabel == null);
                    // Preference index into the font-size table below; an unset preference reads
                    // as 0, the 12/10 size.
                    int fontSize = prefs.getInt("timeline.font_size", 0);

                    LinearLayout skippedContainer = (LinearLayout) statusItem.findViewById(R.id.SkippedContainer);
                    LinearLayout label = (LinearLayout) statusItem.findViewById(R.id.Label);
                    TextView screenName = (TextView) statusItem.findViewById(R.id.TextScreenName);
                    TextView name = (TextView) statusItem.findViewById(R.id.TextName);
                    TextView statusInfo = (TextView) statusItem.findViewById(R.id.TextStatusInfo);
                    TextView tweet = (TextView) statusItem.findViewById(R.id.TextTweet);
                    TextView time = (TextView) statusItem.findViewById(R.id.TextTime);
                    ImageView icon = (ImageView) statusItem.findViewById(R.id.ImageIcon);
                    ImageView protectedStatus = (ImageView) statusItem.findViewById(R.id.ImageProtected);
                    ImageView retweeted = (ImageView) statusItem.findViewById(R.id.ImageFavorite);
                    ImageView hasImage = (ImageView) statusItem.findViewById(R.id.ImageLocation);
                    ImageView verifiedAccount = (ImageView) statusItem.findViewById(R.id.ImageVerified);
                    ImageView retweetedStatus = (ImageView) statusItem.findViewById(R.id.ImageRetweeted);
                    LinearLayout retweetedByContainer = (LinearLayout) statusItem.findViewById(R.id.RetweetContainer);
                    TextView retweetPrefix = (TextView) statusItem.findViewById(R.id.TextRetweetPrefix);
                    ImageView retweetedByIcon = (ImageView) statusItem.findViewById(R.id.ImageIconRetweetedBy);
                    TextView retweetedByName = (TextView) statusItem.findViewById(R.id.TextRetweetedByName);
                    TextView retweetedByScreenName = (TextView) statusItem.findViewById(R.id.TextRetweetedByScreenName);
                    TextView andText = (TextView) statusItem.findViewById(R.id.TextAnd);
                    TextView retweetedCount = (TextView) statusItem.findViewById(R.id.TextRetweetCount);
                    TextView peoples = (TextView) statusItem.findViewById(R.id.TextPeoples);
                    TextView retweetSuffix = (TextView) statusItem.findViewById(R.id.TextRetweetSuffix);
                    LinearLayout quoteContainer = (LinearLayout) statusItem.findViewById(R.id.QuoteContainer);
                    TextView quotedScreenName = (TextView) statusItem.findViewById(R.id.TextQuotedScreenName);
                    TextView quotedName = (TextView) statusItem.findViewById(R.id.TextQuotedName);
                    TextView quotedTweet = (TextView) statusItem.findViewById(R.id.TextQuotedTweet);

                    // The divider is found by tag rather than id and is hidden along with the
                    // skipped-tweets area, since every row here stands alone.
                    LinearLayout divider = (LinearLayout) statusItem.findViewWithTag("divider");
                    divider.setVisibility(View.GONE);
                    skippedContainer.setVisibility(View.GONE);
                    if (retweetedByStatus != null) {
                        // Per-user label color is stored under "user_color." plus the user id.
                        // Values 1 to 6 pick a label color and anything else, including an unset
                        // key read as 0, falls back to the primary text color; for example a
                        // retweeter with id 42 stored as 3 gets sky blue.
                        switch (prefs.getInt("user_color." + String.valueOf(retweetedByStatus.userId), 0)) {
                            case 1:
                                retweetedByName.setTextColor(resources.getColor(R.color.LABEL_BLUE));
                                break;
                            case 2:
                                retweetedByName.setTextColor(resources.getColor(R.color.LABEL_GREEN));
                                break;
                            case 3:
                                retweetedByName.setTextColor(resources.getColor(R.color.LABEL_SKYBLUE));
                                break;
                            case 4:
                                retweetedByName.setTextColor(resources.getColor(R.color.LABEL_PURPLE));
                                break;
                            case 5:
                                retweetedByName.setTextColor(resources.getColor(R.color.LABEL_RED));
                                break;
                            case 6:
                                retweetedByName.setTextColor(resources.getColor(R.color.LABEL_YELLOW));
                                break;
                            default:
                                retweetedByName.setTextColor(resources.getColor(R.color.TEXT_DEFAULT_PRIMARY));
                                break;
                        }

                        // Retweet marker and retweeter views are shown only when the row came from
                        // a retweet; the else branch hides them all.
                        retweetedStatus.setVisibility(View.VISIBLE);

                        // Retweeter icon is loaded from a file in the app cache directory through
                        // the shared BitmapCache. If no cache directory exists, or the file gives
                        // no bitmap, the default icon is used; in the second case the file is
                        // deleted first.
                        File cacheDir = TwiccaApplication.getCacheDirectory();
                        if (cacheDir != null) {
                            File iconFile = new File(cacheDir, retweetedByStatus.iconFileName);
                            Bitmap iconBitmap = cache.getBitmap(iconFile);
                            if (iconBitmap != null) {
                                retweetedByIcon.setImageBitmap(iconBitmap);
                            } else {
                                iconFile.delete();
                                retweetedByIcon.setImageResource(R.drawable.default_icon);
                            }
                        } else {
                            retweetedByIcon.setImageResource(R.drawable.default_icon);
                        }
                        retweetedByIcon.setVisibility(View.VISIBLE);

                        retweetedByName.setText(retweetedByStatus.screenName);
                        retweetedByName.setVisibility(View.VISIBLE);

                        retweetedByScreenName.setText(retweetedByStatus.screenName);
                        retweetedByScreenName.setVisibility(View.VISIBLE);
                    } else {
                        retweetedStatus.setVisibility(View.GONE);
                        retweetedByIcon.setVisibility(View.GONE);
                        retweetedByName.setVisibility(View.GONE);
                        retweetedByScreenName.setVisibility(View.GONE);
                    }

                    // When status.locale is set it is shown after a leading space in the count
                    // view, and the following word is the singular string only when the value is
                    // exactly "1", plural otherwise.
                    if (status.locale != null) {
                        retweetedCount.setText(" " + status.locale);
                        retweetedCount.setVisibility(View.VISIBLE);

                        if ("1".equals(status.locale)) {
                            peoples.setText(R.string.OTHER);
                        } else {
                            peoples.setText(R.string.OTHERS);
                        }
                        peoples.setVisibility(View.VISIBLE);
                    } else {
                        retweetedCount.setVisibility(View.GONE);
                        peoples.setVisibility(View.GONE);
                    }

                    // The joining word is shown only when both a retweeter and a count are
                    // present, e.g. retweeter shown and locale "3" gives retweeter, the joining
                    // word, " 3" and the plural word.
                    if (status.locale != null && retweetedByStatus != null) {
                        andText.setVisibility(View.VISIBLE);
                    } else {
                        andText.setVisibility(View.GONE);
                    }

                    // The whole retweet line, with its prefix and suffix, appears when either a
                    // retweeter or a count is present and disappears when neither is.
                    if (status.locale != null || retweetedByStatus != null) {
                        retweetPrefix.setVisibility(View.VISIBLE);
                        retweetSuffix.setVisibility(View.VISIBLE);
                        retweetedByContainer.setVisibility(View.VISIBLE);
                    } else {
                        retweetPrefix.setVisibility(View.GONE);
                        retweetSuffix.setVisibility(View.GONE);
                        retweetedByContainer.setVisibility(View.GONE);
                    }

                    int color;
                    int linkColor;
                    // Same per-user color lookup as for the retweeter, here for the displayed
                    // author. A labeled user gets the label color for both the screen name and the
                    // links in the tweet; unlabeled users get the primary color for the name and
                    // the secondary color for links.
                    switch (prefs.getInt("user_color." + String.valueOf(status.userId), 0)) {
                        case 1:
                            linkColor = resources.getColor(R.color.LABEL_BLUE);
                            color = resources.getColor(R.color.LABEL_BLUE);
                            break;
                        case 2:
                            linkColor = resources.getColor(R.color.LABEL_GREEN);
                            color = resources.getColor(R.color.LABEL_GREEN);
                            break;
                        case 3:
                            linkColor = resources.getColor(R.color.LABEL_SKYBLUE);
                            color = resources.getColor(R.color.LABEL_SKYBLUE);
                            break;
                        case 4:
                            linkColor = resources.getColor(R.color.LABEL_PURPLE);
                            color = resources.getColor(R.color.LABEL_PURPLE);
                            break;
                        case 5:
                            linkColor = resources.getColor(R.color.LABEL_RED);
                            color = resources.getColor(R.color.LABEL_RED);
                            break;
                        case 6:
                            linkColor = resources.getColor(R.color.LABEL_YELLOW);
                            color = resources.getColor(R.color.LABEL_YELLOW);
                            break;
                        default:
                            color = resources.getColor(R.color.TEXT_DEFAULT_PRIMARY);
                            linkColor = resources.getColor(R.color.TEXT_DEFAULT_SECONDARY);
                            break;
                    }
                    // The label area is always hidden in this dialog.
                    label.setVisibility(View.GONE);

                    screenName.setText(status.screenName);
                    screenName.setTextColor(color);

                    // A null or empty display name hides the name view instead of showing a blank.
                    if (status.displayName != null && !"".equals(status.displayName)) {
                        name.setText(status.displayName);
                        name.setVisibility(View.VISIBLE);
                    } else {
                        name.setVisibility(View.GONE);
                    }

                    if (isHiddenStatus) {
                        tweet.setVisibility(View.GONE);
                        statusInfo.setVisibility(View.GONE);
                    } else {
                        statusInfo.setVisibility(View.VISIBLE);
                        tweet.setVisibility(View.VISIBLE);
                        tweet.setText(status.spannedText);
                        tweet.setTextColor(resources.getColor(R.color.TEXT_DEFAULT_PRIMARY));
                        tweet.setLinkTextColor(linkColor);

                        // The font-size preference picks a primary size for tweet text and screen
                        // names and a smaller secondary size for names, info, time and the retweet
                        // line, plus matching vertical padding. For example index 6 gives 16 and
                        // 13 with 3 pixels top and bottom. Values outside 0 to 9 use 12 and 10 and
                        // leave padding as inflated.
                        float primaryFontSize;
                        float secondaryFontSize;
                        switch (fontSize) {
                            case 0:
                                primaryFontSize   = 12f;
                                secondaryFontSize = 10f;

                                tweet.setPadding(0, 1, 0, 1);
                                quotedTweet.setPadding(0, 1, 0, 1);
                                break;
                            case 1:
                                primaryFontSize   = 14f;
                                secondaryFontSize = 12f;

                                tweet.setPadding(0, 2, 0, 2);
                                quotedTweet.setPadding(0, 2, 0, 2);
                                break;
                            case 2:
                                primaryFontSize   = 18f;
                                secondaryFontSize = 14f;

                                tweet.setPadding(0, 4, 0, 4);
                                quotedTweet.setPadding(0, 4, 0, 4);
                                break;
                            case 3:
                                primaryFontSize   = 8f;
                                secondaryFontSize = 6f;

                                tweet.setPadding(0, 1, 0, 1);
                                quotedTweet.setPadding(0, 1, 0, 1);
                                break;
                            case 4:
                                primaryFontSize   = 10f;
                                secondaryFontSize = 8f;

                                tweet.setPadding(0, 1, 0, 1);
                                quotedTweet.setPadding(0, 1, 0, 1);
                                break;
                            case 5:
                                primaryFontSize   = 11f;
                                secondaryFontSize = 9f;

                                tweet.setPadding(0, 2, 0, 2);
                                quotedTweet.setPadding(0, 2, 0, 2);
                                break;
                            case 6:
                                primaryFontSize   = 16f;
                                secondaryFontSize = 13f;

                                tweet.setPadding(0, 3, 0, 3);
                                quotedTweet.setPadding(0, 3, 0, 3);
                                break;
                            case 7:
                                primaryFontSize   = 20f;
                                secondaryFontSize = 14f;

                                tweet.setPadding(0, 5, 0, 5);
                                quotedTweet.setPadding(0, 5, 0, 5);
                                break;
                            case 8:
                                primaryFontSize   = 22f;
                                secondaryFontSize = 15f;

                                tweet.setPadding(0, 6, 0, 6);
                                quotedTweet.setPadding(0, 6, 0, 6);
                                break;
                            case 9:
                                primaryFontSize   = 24f;
                                secondaryFontSize = 16f;

                                tweet.setPadding(0, 7, 0, 7);
                                quotedTweet.setPadding(0, 7, 0, 7);
                                break;
                            default:
                                primaryFontSize   = 12f;
                                secondaryFontSize = 10f;
                                break;
                        }

                        // setTextSize with a float uses scaled-pixel units, so these sizes follow
                        // the system font scale.
                        tweet.setTextSize(primaryFontSize);
                        quotedTweet.setTextSize(primaryFontSize);
                        screenName.setTextSize(primaryFontSize);
                        quotedScreenName.setTextSize(primaryFontSize);

                        name.setTextSize(secondaryFontSize);
                        quotedName.setTextSize(secondaryFontSize);
                        statusInfo.setTextSize(secondaryFontSize);
                        retweetPrefix.setTextSize(secondaryFontSize);
                        retweetedByName.setTextSize(secondaryFontSize);
                        andText.setTextSize(secondaryFontSize);
                        retweetedCount.setTextSize(secondaryFontSize);
                        peoples.setTextSize(secondaryFontSize);
                        retweetSuffix.setTextSize(secondaryFontSize);
                        time.setTextSize(secondaryFontSize);

                        // Time is formatted from createdAt by TweetParser.formatDate with the
                        // current resources.
                        time.setText(new StringBuffer().append(TweetParser.formatDate(resources, status.createdAt)));
                        // Info line is built from string resources by replacing their
                        // placeholders; each part is prefixed with a space, and when both
                        // sourceLabel and lang are null the line is set to empty text.
                        StringBuffer info = new StringBuffer();

                        if (status.sourceLabel != null) {
                            info.append(" " + resources.getString(R.string.VIA_SOURCE).replace("%%source%%", status.sourceLabel));
                        }

                        if (status.lang != null) {
                            info.append(" " + resources.getString(R.string.IN_REPLY_TO_SCREEN_NAME).replace("%%screen_name%%", status.lang));
                        }

                        statusInfo.setTextColor(resources.getColor(R.color.TEXT_DEFAULT_SECONDARY));
                        statusInfo.setText(info);
                    }

                    // Author icon uses the same cache-and-delete logic as the retweeter icon, but
                    // when no cache directory exists the icon view is left as inflated instead of
                    // being set to the default.
                    File cacheDir = TwiccaApplication.getCacheDirectory();
                    if (cacheDir != null) {
                        File iconFile = new File(cacheDir, status.iconFileName);
                        Bitmap iconBitmap = cache.getBitmap(iconFile);
                        if (iconBitmap == null) {
                            iconFile.delete();
                            icon.setImageResource(R.drawable.default_icon);
                        } else {
                            icon.setImageBitmap(iconBitmap);
                        }
                    }

                    if (status.protectedAccount) {
                        protectedStatus.setVisibility(View.VISIBLE);
                    } else {
                        protectedStatus.setVisibility(View.GONE);
                    }
                    if (status.retweeted) {
                        retweeted.setVisibility(View.VISIBLE);
                    } else {
                        retweeted.setVisibility(View.GONE);
                    }
                    // Media indicator appears only for exactly one media item; zero or several
                    // hide it.
                    if (status.mediaCount == 1) {
                        hasImage.setVisibility(View.VISIBLE);
                    } else {
                        hasImage.setVisibility(View.GONE);
                    }
                    if (status.verifiedAccount) {
                        verifiedAccount.setVisibility(View.VISIBLE);
                    } else {
                        verifiedAccount.setVisibility(View.GONE);
                    }

                    // Quoted tweet uses the text formatted earlier in the loop. Its screen name
                    // gets an "@" prefix, and it always uses default colors, ignoring per-user
                    // colors.
                    if (status.quotedStatus != null) {
                        quoteContainer.setVisibility(View.VISIBLE);

                        quotedTweet.setText(status.quotedStatus.spannedText);
                        quotedScreenName.setText("@" + status.quotedStatus.screenName);
                        quotedName.setText(status.quotedStatus.displayName);

                        quotedScreenName.setTextColor(resources.getColor(R.color.TEXT_DEFAULT_PRIMARY));
                        quotedTweet.setTextColor(resources.getColor(R.color.TEXT_DEFAULT_PRIMARY));
                        quotedName.setTextColor(resources.getColor(R.color.TEXT_DEFAULT_SECONDARY));
                        quotedTweet.setLinkTextColor(resources.getColor(R.color.TEXT_DEFAULT_LINK));
                    } else {
                        quoteContainer.setVisibility(View.GONE);
                    }

                    // Row is made clickable with this activity as its listener. Its tag is the
                    // displayed status, which onClick reads back to open the menu.
                    statusItem.setPadding(0, 0, 0, 0);
                    statusItem.setBackgroundResource(R.drawable.bg_button);
                    statusItem.setClickable(true);
                    statusItem.setTag(status);
                    statusItem.setOnClickListener(this);

                    // Rows are appended in list order, so the dialog shows tweets in the order
                    // they arrived in the extra.
                    container.addView(statusItem);
                }
            }
        } catch (Exception e) {
            // Any failure during building, including a missing or mistyped extra, is printed and
            // closes the dialog. Rows already added are discarded with the activity.
            e.printStackTrace();
            finish();
        }
    }
}
