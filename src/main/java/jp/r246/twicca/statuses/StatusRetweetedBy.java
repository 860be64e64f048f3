/*
 * Shows the accounts that retweeted one status as a timeline, with that status drawn as a
 * clickable header row. onCreate reads the status from the intent, formats its text and records
 * its id before calling super.onCreate. The base timeline activity then uses the overridden hooks
 * for the layout, the request URL built from statusId, the load task, the adapter and the request
 * parameters. Each load result reaches onTimelineLoaded, which replaces or appends rows, queues
 * icon downloads and sets the loading and footer views. It also advances the page counter that
 * buildMaxIdParams sends, and a click on the header opens a status dialog.
 */
package jp.r246.twicca.statuses;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.PlainTimelineLoadTask;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.image.BitmapCache;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.model.CompactNameAdapter;
import jp.r246.twicca.timelines.model.NameAdapter;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model.TimelineAdapter;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;
import jp.r246.twicca.users.UserListTimeline;

/**
 * Timeline screen listing who retweeted one status, with that status drawn as a list header. The
 * status comes from the launching intent; without it the activity finishes with no header.
 */
public class StatusRetweetedBy extends TimelineActivity {

  /**
   * Status taken from the intent, kept as received, so for a retweet this is the wrapper; onClick
   * hands this field, not the unwrapped original, to the dialog.
   */
  private Tweet status;
  /**
   * Header row inflated by createListHeader; onClick compares the clicked view against it, and it
   * stays null when no header was built.
   */
  private LinearLayout itemView;

  /**
   * Id of the intent's status, assigned in onCreate before super.onCreate runs; getTimelineUrlPath
   * builds the request URL from it.
   */
  long statusId;

  /**
   * Page number sent with older-page requests. It starts at 1, is set to 2 when a refresh replaces
   * the list, and is bumped on every other load result.
   */
  private int page = 1;

  @Override
  protected final int getLayoutId() {
    return R.layout.timeline_no_menu;
  }

  @Override
  protected final TimelineLoadTask newLoadTask(final OAuthSigner s, final int m, final int c) {
    // Picks the parser by API version: UserListTimeline when usesApi11() is false,
    // PlainTimelineLoadTask otherwise; createAdapter makes the same choice so the rows fit what
    // was parsed.
    return !TwitterEndpoints.usesApi11() ? new UserListTimeline(this, s, m, c) : new PlainTimelineLoadTask(this, s, m, c);
  }

  /**
   * Methods 1 and 3 replace the rows, method 2 appends them, and any other method leaves the rows
   * as they are. After the row handling, the icons of the new rows are downloaded, the read
   * position can stop auto paging, and the header, footer and read-more views are reset.
   */
  @Override
  public final void onTimelineLoaded(final int method, final ArrayList tweetsArray, final int count) {
    // Cleared only when an append returns no rows; that later hides the read-more footer and turns
    // paging off.
    boolean hasTweets = true;
    // Updated before the result is looked at, so an empty page still advances the counter.
    page = (method == 1 || method == 3) ? 2 : page + 1;
    refreshTask = null;
    // Maps icon URL to file-safe name; the map keys merge repeated URLs, so 20 rows from 3
    // accounts queue only 3 downloads.
    HashMap<String, String> downloads = new HashMap<String, String>();
    int timelineSize = tweetsArray.size();
    // Stays 0 through the row handling, so the replace branch stores and selects the top row and
    // the append loop starts at the first result; it is reused below for the last row index.
    int latestIndex = 0;
    if (method == 1 || method == 3) {
      // After clear, each result is inserted at its own index, so the list keeps the order of the
      // response.
      timelineAdapter.clear();
      for (int i = 0; i < timelineSize; ++i) {
        Tweet s = (Tweet) tweetsArray.get(i);
        timelineAdapter.insert(i, s);
        timelineAdapter.notifyDataSetChanged();
        String iconUrl = s.thumbnailUrl;
        downloads.put(iconUrl, TweetParser.toFileSafeName(iconUrl));
      }
      // The stored latest id only moves forward: with 500 stored and a top row id of 480, nothing
      // is saved.
      long timelinePosition = timelineState.getLatestId();
      int itemsCount = timelineAdapter.getCount();
      if (itemsCount > 0) {
        long latestStatusId = timelineAdapter.getItemId(latestIndex);
        if (latestStatusId > timelinePosition) {
          timelineState.setLatestId(latestStatusId);
          timelineState.save();
        }
        // After clear, itemsCount equals timelineSize, so this trims only a response longer than
        // pageSize. With pageSize 20 and 35 rows, removeAt(20) runs 15 times, because each removal
        // shifts the next row into index 20.
        if (timelineSize > 0 && itemsCount > pageSize) {
          for (int i = pageSize; i < itemsCount; ++i) {
            timelineAdapter.removeAt(pageSize);
          }
        }
      }
      // A fresh list re-enables paging; the read-position check below may turn it off again.
      hasMoreItems = true;
      timelineList.clearChoices();
      timelineAdapter.notifyDataSetChanged();
      updateSelectionOverlay();
      timelineList.setSelection(latestIndex);
    } else if (method == 2) {
      // Appends every returned row at the end, since latestIndex is still 0.
      for (int i = latestIndex; i < timelineSize; ++i) {
        Tweet s = (Tweet) tweetsArray.get(i);
        timelineAdapter.add(s);
        timelineAdapter.notifyDataSetChanged();
        String iconUrl = s.thumbnailUrl;
        downloads.put(iconUrl, TweetParser.toFileSafeName(iconUrl));
      }
      // An empty older page means the end was reached.
      if (timelineSize == 0) {
        hasTweets = false;
      }
    } else {
      hasTweets = true;
    }
    // The download starts only when at least one URL was queued and a cache directory exists;
    // otherwise no icons are fetched for this result.
    if (downloads.size() > 0) {
      final File cacheDir = TwiccaApplication.getCacheDirectory();
      if (cacheDir != null) {
        imageCacheTask = new DownloadTask(this, cacheDir);
        imageCacheTask.execute(new HashMap[]{downloads});
      }
    }
    hideLoadingViews();
    // Index of the last row, or -1 for an empty adapter, which skips the read check.
    latestIndex = timelineAdapter.getCount() - 1;
    // When the auto pager is on but not set to always, paging stops once the last row is already
    // read. For example, with readId 1000 and a last row of 990, hasMoreItems becomes false and
    // the read-more footer is shown.
    if (latestIndex >= 0 && autoPager && !autoPagerAlways) {
      long readId = timelineState.getReadId();
      Tweet latest = (Tweet) timelineAdapter.getItem(latestIndex);
      if (latest.tweetId <= readId) {
        hasMoreItems = false;
      }
    }
    headerLoading.setVisibility(View.GONE);
    footerLoading.setVisibility(View.GONE);
    // The read-more footer is hidden while the auto pager will fetch more on its own and shown
    // otherwise. An empty append hides it and turns paging off.
    if (hasTweets) {
      if (autoPager & hasMoreItems) {
        readMoreFooter.setVisibility(View.GONE);
      } else {
        readMoreFooter.setVisibility(View.VISIBLE);
      }
    } else {
      readMoreFooter.setVisibility(View.GONE);
      hasMoreItems = false;
    }
  }

  @Override
  protected final OAuthSigner buildPagingParams(final int method) {
    // Paging requests carry no parameters here; count and page are added only by buildSinceParams
    // and buildMaxIdParams.
    return OAuthSigner.create();
  }

  @Override
  protected final String getTimelineUrlPath() {
    return TwitterEndpoints.retweetersUrl(statusId);
  }

  @Override
  protected final StateStore createScrollState() {
    return new NullStateStore();
  }

  @Override
  protected final int getTimelineType() {
    // The retweeters' timeline type, the same one that createAdapter passes to NameAdapter.
    return 18;
  }

  /**
   * Returns null when no status came with the intent, so no header is shown. Otherwise it fills a
   * single-tweet layout with the shown status, its retweeter, a count label, a quoted status and
   * icons, and makes the whole row clickable.
   */
  @Override
  protected final View createListHeader() {
    if (this.status == null) {
      return null;
    }
    LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    Resources res = getResources();
    BitmapCache cache = BitmapCache.getInstance();
    itemView = (LinearLayout) factory.inflate(R.layout.status_item_tweet_single, null);
    // Local copy: the shown status is switched to the original when this one is a retweet.
    Tweet status = this.status;
    Tweet retweetedStatus = null;
    // For a retweet, the wrapper moves into retweetedStatus and supplies the retweeter line.
    // status becomes the original, whose author, text, icon and flags fill the main row.
    if (status.retweetedStatus != null) {
      status.spannedText = TweetParser.formatText(status);
      retweetedStatus = status;
      status = status.retweetedStatus;
    }
    if (status.quotedStatus != null) {
      status.quotedStatus.spannedText = TweetParser.formatText(status.quotedStatus);
    }
    status.spannedText = TweetParser.formatText(status);
    // When screenNameLabel is null, the tweet text and info lines are hidden and no font sizes are
    // applied.
    final boolean nameMode = status.screenNameLabel == null;
    // Picks sizes in the switch below: 0 to 9 are known values, and 0 is used when the preference
    // is unset.
    final int fontSize = prefs.getInt("timeline.font_size", 0);
    LinearLayout skippedContainer = itemView.findViewById(R.id.SkippedContainer);
    LinearLayout labelContainer = itemView.findViewById(R.id.Label);
    TextView screenNameLabel = itemView.findViewById(R.id.TextScreenName);
    TextView displayNameLabel = itemView.findViewById(R.id.TextName);
    TextView statusLabel = itemView.findViewById(R.id.TextTweet);
    TextView statusInfoLabel = itemView.findViewById(R.id.TextStatusInfo);
    TextView timeLabel = itemView.findViewById(R.id.TextTime);
    ImageView icon = itemView.findViewById(R.id.ImageIcon);
    ImageView protectedImage = itemView.findViewById(R.id.ImageProtected);
    ImageView favoriteImage = itemView.findViewById(R.id.ImageFavorite);
    ImageView photoImage = itemView.findViewById(R.id.ImageLocation);
    ImageView verifiedImage = itemView.findViewById(R.id.ImageVerified);
    ImageView retweetedImage = itemView.findViewById(R.id.ImageRetweeted);
    LinearLayout retweetContainer = itemView.findViewById(R.id.RetweetContainer);
    TextView retweetPrefixLabel = itemView.findViewById(R.id.TextRetweetPrefix);
    ImageView retweetedByIcon = itemView.findViewById(R.id.ImageIconRetweetedBy);
    TextView retweetedByNameLabel = itemView.findViewById(R.id.TextRetweetedByName);
    TextView retweetedByScreenNameLabel = itemView.findViewById(R.id.TextRetweetedByScreenName);
    TextView prefixAndLabel = itemView.findViewById(R.id.TextAnd);
    TextView retweetCountLabel = itemView.findViewById(R.id.TextRetweetCount);
    TextView peoplesLabel = itemView.findViewById(R.id.TextPeoples);
    TextView retweetSuffixLabel = itemView.findViewById(R.id.TextRetweetSuffix);
    LinearLayout quoteContainer = itemView.findViewById(R.id.QuoteContainer);
    TextView quotedScreenNameLabel = itemView.findViewById(R.id.TextQuotedScreenName);
    TextView quotedNameLabel = itemView.findViewById(R.id.TextQuotedName);
    TextView quotedStatusLabel = itemView.findViewById(R.id.TextQuotedTweet);

    // A single header row needs no divider or skipped-items bar.
    itemView.findViewWithTag("divider").setVisibility(View.GONE);
    skippedContainer.setVisibility(View.GONE);

    if (retweetedStatus != null) {
      // The colour stored under user_color plus the retweeter's user id sets the retweeter name
      // colour; values 1 to 9 pick a fixed label colour, and 0 or any other value uses the theme's
      // primary text colour.
      int userColor = prefs.getInt("user_color." + String.valueOf(retweetedStatus.userId), 0);
      switch (userColor) {
        case 1:
          retweetedByNameLabel.setTextColor(res.getColor(R.color.LABEL_BLUE));
          break;
        case 2:
          retweetedByNameLabel.setTextColor(res.getColor(R.color.LABEL_GREEN));
          break;
        case 3:
          retweetedByNameLabel.setTextColor(res.getColor(R.color.LABEL_SKYBLUE));
          break;
        case 4:
          retweetedByNameLabel.setTextColor(res.getColor(R.color.LABEL_PURPLE));
          break;
        case 5:
          retweetedByNameLabel.setTextColor(res.getColor(R.color.LABEL_RED));
          break;
        case 6:
          retweetedByNameLabel.setTextColor(res.getColor(R.color.LABEL_YELLOW));
          break;
        case 7:
          retweetedByNameLabel.setTextColor(res.getColor(R.color.LABEL_PINK));
          break;
        case 8:
          retweetedByNameLabel.setTextColor(res.getColor(R.color.LABEL_ORANGE));
          break;
        case 9:
          retweetedByNameLabel.setTextColor(res.getColor(R.color.LABEL_LIGHT_GREEN));
          break;
        default:
          retweetedByNameLabel.setTextColor(ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextPrimary));
      }
      retweetedImage.setVisibility(View.VISIBLE);
      File cacheDir = TwiccaApplication.getCacheDirectory();
      if (cacheDir != null) {
        // A cached icon that yields no bitmap has its file deleted and falls back to the default
        // icon; without a cache directory the default icon is used directly.
        File iconFile = new File(cacheDir, retweetedStatus.iconFileName);
        Bitmap bitmap = cache.getBitmap(iconFile);
        if (bitmap != null) {
          retweetedByIcon.setImageBitmap(bitmap);
        } else {
          iconFile.delete();
          retweetedByIcon.setImageResource(R.drawable.default_icon);
        }
      } else {
        retweetedByIcon.setImageResource(R.drawable.default_icon);
      }
      retweetedByIcon.setVisibility(View.VISIBLE);
      retweetedByNameLabel.setText(retweetedStatus.displayName);
      retweetedByNameLabel.setVisibility(View.VISIBLE);
      retweetedByScreenNameLabel.setText("@" + retweetedStatus.screenName);
      retweetedByScreenNameLabel.setTextColor(ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextSecondary));
      retweetedByScreenNameLabel.setVisibility(View.VISIBLE);
    } else {
      retweetedImage.setVisibility(View.GONE);
      retweetedByIcon.setVisibility(View.GONE);
      retweetedByNameLabel.setVisibility(View.GONE);
      retweetedByScreenNameLabel.setVisibility(View.GONE);
    }
    // A non-null status.locale is shown after a space as a count; exactly "1" takes the OTHER
    // string, any other value takes OTHERS.
    if (status.locale != null) {
      retweetCountLabel.setText(" " + status.locale);
      retweetCountLabel.setVisibility(View.VISIBLE);
      if ("1".equals(status.locale)) {
        peoplesLabel.setText(R.string.OTHER);
      } else {
        peoplesLabel.setText(R.string.OTHERS);
      }
      peoplesLabel.setVisibility(View.VISIBLE);
    } else {
      retweetCountLabel.setVisibility(View.GONE);
      peoplesLabel.setVisibility(View.GONE);
    }
    // The joining label appears only when both a retweeter and a count are shown.
    if (status.locale != null && retweetedStatus != null) {
      prefixAndLabel.setVisibility(View.VISIBLE);
    } else {
      prefixAndLabel.setVisibility(View.GONE);
    }
    // The retweet line is hidden only when it has neither a retweeter nor a count to show.
    if (status.locale == null && retweetedStatus == null) {
      retweetPrefixLabel.setVisibility(View.GONE);
      retweetSuffixLabel.setVisibility(View.GONE);
      retweetContainer.setVisibility(View.GONE);
    } else {
      retweetPrefixLabel.setVisibility(View.VISIBLE);
      retweetSuffixLabel.setVisibility(View.VISIBLE);
      retweetContainer.setVisibility(View.VISIBLE);
    }
    // Colours 1 to 9 give the author's name, the link text and the label bar the same colour. The
    // default case uses three separate theme attributes.
    int userColor =
        prefs.getInt("user_color." + String.valueOf(status.userId), 0);
    int screenNameColorAttr;
    int statusColorAttr;
    int labelColorAttr;
    switch (userColor) {
      case 1:
        screenNameColorAttr = res.getColor(R.color.LABEL_BLUE);
        statusColorAttr = res.getColor(R.color.LABEL_BLUE);
        labelColorAttr = res.getColor(R.color.LABEL_BLUE);
        break;
      case 2:
        screenNameColorAttr = res.getColor(R.color.LABEL_GREEN);
        statusColorAttr = res.getColor(R.color.LABEL_GREEN);
        labelColorAttr = res.getColor(R.color.LABEL_GREEN);
        break;
      case 3:
        screenNameColorAttr = res.getColor(R.color.LABEL_SKYBLUE);
        statusColorAttr = res.getColor(R.color.LABEL_SKYBLUE);
        labelColorAttr = res.getColor(R.color.LABEL_SKYBLUE);
        break;
      case 4:
        screenNameColorAttr = res.getColor(R.color.LABEL_PURPLE);
        statusColorAttr = res.getColor(R.color.LABEL_PURPLE);
        labelColorAttr = res.getColor(R.color.LABEL_PURPLE);
        break;
      case 5:
        screenNameColorAttr = res.getColor(R.color.LABEL_RED);
        statusColorAttr = res.getColor(R.color.LABEL_RED);
        labelColorAttr = res.getColor(R.color.LABEL_RED);
        break;
      case 6:
        screenNameColorAttr = res.getColor(R.color.LABEL_YELLOW);
        statusColorAttr = res.getColor(R.color.LABEL_YELLOW);
        labelColorAttr = res.getColor(R.color.LABEL_YELLOW);
        break;
      case 7:
        screenNameColorAttr = res.getColor(R.color.LABEL_PINK);
        statusColorAttr = res.getColor(R.color.LABEL_PINK);
        labelColorAttr = res.getColor(R.color.LABEL_PINK);
        break;
      case 8:
        screenNameColorAttr = res.getColor(R.color.LABEL_ORANGE);
        statusColorAttr = res.getColor(R.color.LABEL_ORANGE);
        labelColorAttr = res.getColor(R.color.LABEL_ORANGE);
        break;
      case 9:
        screenNameColorAttr = res.getColor(R.color.LABEL_LIGHT_GREEN);
        statusColorAttr = res.getColor(R.color.LABEL_LIGHT_GREEN);
        labelColorAttr = res.getColor(R.color.LABEL_LIGHT_GREEN);
        break;
      default:
        screenNameColorAttr = ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextPrimary);
        statusColorAttr = ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextLink);
        labelColorAttr = ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorLabelNone);
        break;
    }
    labelContainer.setBackgroundColor(labelColorAttr);
    labelContainer.setVisibility(View.VISIBLE);
    screenNameLabel.setText("@" + status.screenName);
    screenNameLabel.setTextColor(ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextSecondary));
    // An empty or null display name hides the label rather than showing a blank.
    if (status.displayName != null && !"".equals(status.displayName)) {
      displayNameLabel.setText(status.displayName);
      displayNameLabel.setTextColor(screenNameColorAttr);
      displayNameLabel.setVisibility(View.VISIBLE);
    } else {
      displayNameLabel.setVisibility(View.GONE);
    }
    if (nameMode) {
      statusLabel.setVisibility(View.GONE);
      statusInfoLabel.setVisibility(View.GONE);
    } else {
      statusInfoLabel.setVisibility(View.VISIBLE);
      statusLabel.setVisibility(View.VISIBLE);
      statusLabel.setText(status.spannedText);
      statusLabel.setTextColor(ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextPrimary));
      statusLabel.setLinkTextColor(statusColorAttr);
      final float textSize;
      final float subTextSize;
      // For example, fontSize 2 gives 18sp text, 14sp secondary text and 4 pixels of vertical
      // padding. The default case has the same sizes as 0 but leaves the padding as inflated.
      switch (fontSize) {
        case 0:
          textSize = 12.0f;
          subTextSize = 10.0f;
          statusLabel.setPadding(0, 1, 0, 1);
          quotedStatusLabel.setPadding(0, 1, 0, 1);
          break;
        case 1:
          textSize = 14.0f;
          subTextSize = 12.0f;
          statusLabel.setPadding(0, 2, 0, 2);
          quotedStatusLabel.setPadding(0, 2, 0, 2);
          break;
        case 2:
          textSize = 18.0f;
          subTextSize = 14.0f;
          statusLabel.setPadding(0, 4, 0, 4);
          quotedStatusLabel.setPadding(0, 4, 0, 4);
          break;
        case 3:
          textSize = 8.0f;
          subTextSize = 6.0f;
          statusLabel.setPadding(0, 1, 0, 1);
          quotedStatusLabel.setPadding(0, 1, 0, 1);
          break;
        case 4:
          textSize = 10.0f;
          subTextSize = 8.0f;
          statusLabel.setPadding(0, 1, 0, 1);
          quotedStatusLabel.setPadding(0, 1, 0, 1);
          break;
        case 5:
          textSize = 11.0f;
          subTextSize = 9.0f;
          statusLabel.setPadding(0, 2, 0, 2);
          quotedStatusLabel.setPadding(0, 2, 0, 2);
          break;
        case 6:
          textSize = 16.0f;
          subTextSize = 13.0f;
          statusLabel.setPadding(0, 3, 0, 3);
          quotedStatusLabel.setPadding(0, 3, 0, 3);
          break;
        case 7:
          textSize = 20.0f;
          subTextSize = 14.0f;
          statusLabel.setPadding(0, 5, 0, 5);
          quotedStatusLabel.setPadding(0, 5, 0, 5);
          break;
        case 8:
          textSize = 22.0f;
          subTextSize = 15.0f;
          statusLabel.setPadding(0, 6, 0, 6);
          quotedStatusLabel.setPadding(0, 6, 0, 6);
          break;
        case 9:
          textSize = 24.0f;
          subTextSize = 16.0f;
          statusLabel.setPadding(0, 7, 0, 7);
          quotedStatusLabel.setPadding(0, 7, 0, 7);
          break;
        default:
          textSize = 12.0f;
          subTextSize = 10.0f;
          break;
      }
      statusLabel.setTextSize(textSize);
      quotedStatusLabel.setTextSize(textSize);
      screenNameLabel.setTextSize(subTextSize);
      quotedScreenNameLabel.setTextSize(subTextSize);
      displayNameLabel.setTextSize(subTextSize);
      quotedNameLabel.setTextSize(subTextSize);
      statusInfoLabel.setTextSize(subTextSize);
      retweetPrefixLabel.setTextSize(subTextSize);
      retweetedByNameLabel.setTextSize(subTextSize);
      retweetedByScreenNameLabel.setTextSize(subTextSize);
      prefixAndLabel.setTextSize(subTextSize);
      retweetCountLabel.setTextSize(subTextSize);
      peoplesLabel.setTextSize(subTextSize);
      retweetSuffixLabel.setTextSize(subTextSize);
      timeLabel.setTextSize(subTextSize);
      // The creation time goes through TweetParser.formatDate with the app resources.
      timeLabel.setText(new StringBuffer().append(TweetParser.formatDate(res, status.createdAt)));
      StringBuffer statusInfo = new StringBuffer();
      // Each part is added with a leading space: sourceLabel replaces %%source%% in VIA_SOURCE,
      // and lang replaces %%screen_name%% in IN_REPLY_TO_SCREEN_NAME. When both are null, the
      // label is empty.
      if (status.sourceLabel != null) {
        statusInfo.append(" "
            + res.getString(R.string.VIA_SOURCE).replace("%%source%%", status.sourceLabel));
      }
      if (status.lang != null) {
        statusInfo.append(" "
            + res.getString(R.string.IN_REPLY_TO_SCREEN_NAME).replace("%%screen_name%%",
                status.lang));
      }
      statusInfoLabel.setTextColor(ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextSecondary));
      statusInfoLabel.setText(statusInfo);
    }
    // Same icon lookup as the retweeter's. Without a cache directory, the icon keeps whatever the
    // inflated layout set.
    File cacheDir = TwiccaApplication.getCacheDirectory();
    if (cacheDir != null) {
      File iconFile = new File(cacheDir, status.iconFileName);
      Bitmap bitmap = cache.getBitmap(iconFile);
      if (bitmap == null) {
        iconFile.delete();
        icon.setImageResource(R.drawable.default_icon);
      } else {
        icon.setImageBitmap(bitmap);
      }
    }
    if (status.protectedAccount) {
      protectedImage.setVisibility(View.VISIBLE);
    } else {
      protectedImage.setVisibility(View.GONE);
    }
    // The favorite mark follows status.retweeted.
    if (status.retweeted) {
      favoriteImage.setVisibility(View.VISIBLE);
    } else {
      favoriteImage.setVisibility(View.GONE);
    }
    // The photo mark shows only when mediaCount is exactly 1.
    if (status.mediaCount == 1) {
      photoImage.setVisibility(View.VISIBLE);
    } else {
      photoImage.setVisibility(View.GONE);
    }
    if (status.verifiedAccount) {
      verifiedImage.setVisibility(View.VISIBLE);
    } else {
      verifiedImage.setVisibility(View.GONE);
    }
    // This uses the quoted text formatted above for the shown status.
    if (status.quotedStatus != null) {
      quoteContainer.setVisibility(View.VISIBLE);
      quotedStatusLabel.setText(status.quotedStatus.spannedText);
      quotedScreenNameLabel.setText("@" + status.quotedStatus.screenName);
      quotedNameLabel.setText(status.quotedStatus.displayName);
      quotedScreenNameLabel.setTextColor(ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextPrimary));
      quotedStatusLabel.setTextColor(ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextPrimary));
      quotedNameLabel.setTextColor(ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextSecondary));
      quotedStatusLabel.setLinkTextColor(ThemeAttributes.getThemeColor(StatusRetweetedBy.this, R.attr.colorTextLink));
    } else {
      quoteContainer.setVisibility(View.GONE);
    }
    // The row is styled as a button and its click is routed to onClick. Its tag is the shown
    // status, which is the original when the intent's status is a retweet.
    itemView.setPadding(0, 0, 0, 0);
    itemView.setBackgroundResource(R.drawable.bg_button);
    itemView.setClickable(true);
    itemView.setTag(status);
    itemView.setOnClickListener(this);

    return itemView;
  }

  @Override
  public void onClick(final View v) {
    // A header click opens the status dialog with a one-item list and code 99; other views go to
    // the base handler.
    if (v.equals(itemView)) {
      ArrayList<Tweet> statuses = new ArrayList<Tweet>();
      statuses.add(status);
      startStatusDialog(statuses, 99);
    } else {
      super.onClick(v);
    }
  }

  /**
   * Text of the status, its retweet and its quote is formatted before super.onCreate, so it is
   * ready before any base setup runs. Without the extra, super.onCreate still runs before finish,
   * and status stays null, so createListHeader returns null.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    Intent intent = getIntent();
    if (intent.hasExtra("jp.r246.twicca.STATUS")) {
      status = ((Tweet) intent.getSerializableExtra("jp.r246.twicca.STATUS"));
      status.spannedText = TweetParser.formatText(status);
      if (status.retweetedStatus != null) {
        status.retweetedStatus.spannedText = TweetParser.formatText(status.retweetedStatus);
      }
      if (status.quotedStatus != null) {
        status.quotedStatus.spannedText = TweetParser.formatText(status.quotedStatus);
      }
      statusId = status.tweetId;
      super.onCreate(savedInstanceState);
    } else {
      super.onCreate(savedInstanceState);
      finish();
    }
  }

  @Override
  public boolean onItemLongClick(final AdapterView parent, final View view, final int position, final long id) {
    return false;
  }

  /**
   * Count is pageSize capped at 100: pageSize 200 sends "100", and 40 sends "40".
   */
  @Override
  protected final OAuthSigner buildSinceParams() {
    OAuthSigner s = OAuthSigner.create();
    if (pageSize > 100) {
      s.addParameter("count", "100");
    } else {
      s.addParameter("count", String.valueOf(pageSize));
    }
    return s;
  }

  /**
   * Same capped count as buildSinceParams, plus the page counter kept by onTimelineLoaded.
   */
  @Override
  protected final OAuthSigner buildMaxIdParams() {
    OAuthSigner s = OAuthSigner.create();
    if (pageSize > 100) {
      s.addParameter("count", "100");
    } else {
      s.addParameter("count", String.valueOf(pageSize));
    }
    s.addParameter("page", String.valueOf(page));
    return s;
  }

  @Override
  protected final TimelineAdapter createAdapter() {
    // The adapter type follows the same API 1.1 switch as newLoadTask, so the rows match the
    // parser.
    return !TwitterEndpoints.usesApi11() ? new NameAdapter(this, 18) : new CompactNameAdapter(this);
  }

  /**
   * The selection overlay is refreshed after the base reload.
   */
  @Override
  public final void reloadTimeline() {
    super.reloadTimeline();
    updateSelectionOverlay();
  }

}
