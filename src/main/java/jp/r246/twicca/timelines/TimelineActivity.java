/*
 * Runs a tweet timeline screen that subclasses specialise: a ListView of Tweet rows with blank
 * header rows, a loading header, and a footer holding a loading row and a read-more row. Rows are
 * filled from a per-account cache file through CacheLoadTask, or from the network through the
 * TimelineLoadTask that a subclass builds in newLoadTask. The result comes back through onLoaded,
 * onTimelineLoaded, onTimelineFetched or onLoadCancelled, and each of these clears the task field,
 * redraws the loading rows and the progress bar, and updates the StateStore's read id, latest id
 * and scroll position. A Tweet whose screenName is null marks a gap, and tapping it fetches the
 * missing range. Checked ListView positions drive the selection overlay, the compose dialog and
 * the status dialog, while keys, menu items and preference changes route into the same load and
 * navigation methods. onStart reads the preferences into fields and then calls reloadTimeline,
 * using the views that onCreate built.
 */
package jp.r246.twicca.timelines;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.TwiccaIntent;
import jp.r246.twicca.about.AboutTwicca;
import jp.r246.twicca.base.activity.TwiccaAuthenticatedActivity;
import jp.r246.twicca.billing.Shopping;
import jp.r246.twicca.blocks.Blocking;
import jp.r246.twicca.blocks.BlocksList;
import jp.r246.twicca.directmessages.DirectMessageInbox;
import jp.r246.twicca.favorites.Favorites;
import jp.r246.twicca.friendships.Followers;
import jp.r246.twicca.friendships.Following;
import jp.r246.twicca.key.KeyCodes;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscriptions.ListSubscriptions;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.plugin.AccountInfo;
import jp.r246.twicca.polling.PollingService;
import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.retweets.RetweetsByOthersTimeline;
import jp.r246.twicca.retweets.YourTweetsRetweetedTimeline;
import jp.r246.twicca.savedsearches.SavedSearch;
import jp.r246.twicca.savedsearches.SavedSearchCache;
import jp.r246.twicca.savedsearches.SavedSearchLoadCallback;
import jp.r246.twicca.savedsearches.SavedSearchesLoadTask;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.settings.Settings;
import jp.r246.twicca.settings.SettingsAccountManage;
import jp.r246.twicca.shortcuts.ShortcutUser;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.profile.accounts.AccountStore;
import jp.r246.twicca.listcache.ListsLoadCallback;
import jp.r246.twicca.listcache.ListsLoadTask;
import jp.r246.twicca.listcache.SharedListsHolder;
import jp.r246.twicca.profile.session.CurrentUser;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.image.ProgressListener;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model.TimelineAdapter;
import jp.r246.twicca.timelines.model.TweetAdapter;
import jp.r246.twicca.timelines.model2.TimelineSpec;
import jp.r246.twicca.timelines.persist.CacheLoadTask;
import jp.r246.twicca.timelines.persist.CacheSaveTask;
import jp.r246.twicca.timelines.persist.LoadCallback;
import jp.r246.twicca.timelines.persist.SaveCallback;
import jp.r246.twicca.timelines.state.StateStore;
import jp.r246.twicca.twitterstatus.TwitterStatus;
import jp.r246.twicca.users.UserLookupListener;
import jp.r246.twicca.users.UserLookupTask;
import jp.r246.twicca.users.UserSearchTimeline;
import jp.r246.twicca.users.UserTimeline;

/**
 * Base screen for every tweet timeline: owns the list view, its header and footer rows, the
 * multi-select overlay and the load tasks. At most one of refreshTask and cacheLoadTask is meant to
 * run at a time; loadNewer, loadOlder, forceRefresh, gap loading and auto paging all refuse to
 * start while either is set.
 */
public abstract class TimelineActivity extends TwiccaAuthenticatedActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
        View.OnLongClickListener, Animation.AnimationListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        ListsLoadCallback, SavedSearchLoadCallback,
        LoadCallback, SaveCallback, TimelineListener, ProgressListener,
        UserLookupListener {
    /**
     * Holds Tweet rows only. An adapter index equals the ListView position minus
     * getHeaderViewsCount(), which is 2 without a list header and 4 with one.
     */
    public TimelineAdapter timelineAdapter;
    /**
     * Shared instance from SharedListsHolder. onListsLoaded fills it, and its items go to
     * ListSubscriptions only once loaded is true. onStart starts a new ListsLoadTask whenever
     * loaded is false.
     */
    public SharedListsHolder listsCache;
    /**
     * Set in onStart by using the timeline.max_download_num preference as an index into
     * MAX_TWEETS_WHEN_DOWNLOAD_VALUE. It is sent as the count parameter, caps the rows kept after
     * newer and gap loads, and halved gives the auto-pager trigger distance.
     */
    public int pageSize;
    /**
     * From timeline.use_auto_pager, default true. Only when this and hasMoreItems are both true
     * does onScroll page older tweets and the read-more footer stay hidden.
     */
    public boolean autoPager;
    /**
     * When true, onPause stores scroll position 0 while the activity is finishing, so the next
     * open starts at the top.
     */
    protected boolean moveToTopOnSwitch;
    /**
     * When true, the first start (not one after onRestart) fetches newer tweets straight after
     * showing cached or existing rows.
     */
    protected boolean refreshOnSwitch;
    /**
     * From timeline.scroll_position_refreshing, default 0. After a load, 0 jumps to the top, 1
     * jumps to the first already-read tweet, 2 keeps the earlier view, and any other value selects
     * position 0.
     */
    protected int scrollPositionMode;
    /**
     * When true, any non-empty list allows auto paging. When false, paging goes on only while the
     * oldest shown tweet is newer than the read id.
     */
    public boolean autoPagerAlways;
    /**
     * Passed to the adapter's setHighlightEnabled in onStart.
     */
    protected boolean changeColorOnRead;
    /**
     * These key actions are the request codes handled by handleKeyCommand; 0 means the key is
     * not taken over.
     */
    protected int volumeUpKeyAction;
    /**
     * onStart fills these from preferences with defaults of 1 for volume up (previous row), 2 for
     * volume down (next row), 9 for search (search screen) and 8 for camera (compose with a
     * photo).
     */
    protected int volumeDownKeyAction;
    protected int searchKeyAction;
    protected int cameraKeyAction;
    /**
     * Bit set rebuilt in onStart and onSharedPreferenceChanged: 1 for home, 2 for mentions, 4 for
     * direct messages. For example, mentions plus direct messages gives 6. Any non-zero value lets
     * onTimelineLoaded start PollingService.
     */
    public int notificationTargets;
    /**
     * Read in onStart from cache.lifetime with default 4.
     */
    protected int cacheLifetime;
    /**
     * Shared instance. onUsersLoaded stores the looked-up account only when its screen name
     * matches the signed-in one, and hasAccount() gates the plugin menu entries.
     */
    public CurrentUser currentUser;
    /**
     * Created by the subclass's createScrollState, in onCreate and again on every reloadTimeline.
     * It holds the read id, the latest id and the scroll position, which save() persists.
     */
    public StateStore timelineState;

    /**
     * Non-null while a network load runs. It is cleared by onTimelineLoaded, onTimelineFetched and
     * onLoadCancelled, and by the cancel taps in onClick. loadNewer, loadOlder, forceRefresh, gap
     * taps and onScroll all do nothing while it is set.
     */
    public TimelineLoadTask refreshTask;
    /**
     * Non-null while the cache file is being read. onLoaded clears it, and until then every load
     * entry point refuses to start.
     */
    private CacheLoadTask cacheLoadTask;
    /**
     * Cleared by onComplete. onLoaded starts a new download only when this is null, while
     * onTimelineLoaded replaces it unconditionally.
     */
    public DownloadTask imageCacheTask;
    /**
     * saveTimelineCache cancels any previous save before starting one, so only the newest snapshot
     * is written. onSaved clears the field.
     */
    private CacheSaveTask cacheSaveTask;
    /**
     * Started in onStart only while the shared saved-search cache is not yet loaded;
     * onSearchesLoaded clears it.
     */
    public SavedSearchesLoadTask savedSearchesTask;
    protected ListsLoadTask listsTask;

    private SavedSearchCache savedSearchesCache;
    /**
     * Rebuilt on every onPrepareOptionsMenu. Menu item id 101 + i maps back to entry i in
     * onMenuItemSelected, so the list must match the menu that was last shown.
     */
    private ArrayList pluginList;

    /**
     * Built in onCreate with headers added before setAdapter and CHOICE_MODE_MULTIPLE, so checked
     * positions carry the multi-selection.
     */
    public ListView timelineList;
    /**
     * Loading row in the header, shown while loadNewer or forceRefresh runs; tapping it cancels
     * the load.
     */
    public LinearLayout headerLoading;
    /**
     * Loading row in the footer, shown while an older-page or gap load runs; tapping it cancels
     * the load.
     */
    public LinearLayout footerLoading;
    /**
     * Manual paging row. It is hidden while auto paging can continue or a load runs, shown
     * otherwise, and tapping it calls loadOlder.
     */
    public LinearLayout readMoreFooter;

    public ImageView headerLoadingIcon;
    protected ImageView footerLoadingIcon;

    /**
     * Null when the layout has no refresh button, so every use is guarded. Its icon is swapped to
     * the disabled drawable when a load starts and restored when the load ends.
     */
    public ImageView refreshButton;

    /**
     * One animation instance is shared by both loading icons, so each load start resets it before
     * restarting.
     */
    public Animation rotateAnimation;

    private RelativeLayout titleContainer;
    protected Animation fadeInAnimation;
    protected Animation fadeOutAnimation;
    /**
     * Uses the same resource as fadeOutAnimation but is a separate instance, so onAnimationEnd can
     * tell the progress bar fade (hide the bar) from the overlay fade (hide the menu).
     */
    protected Animation fadeOutProgressAnimation;

    private ProgressBar progressBar;

    private TextView titleText;

    protected TextView selectionInfo;

    /**
     * Selection overlay. Its visibility is switched through the fade animations' listener
     * callbacks rather than directly, except where a load or result hides it at once.
     */
    public RelativeLayout overlayMenu;
    /**
     * Built once in onCreate from dialog_tweet_selected with the Tweet, ReplySelected and
     * QuoteReply choices; onClick shows it when exactly one tweet is checked.
     */
    protected AlertDialog selectionDialog;
    /**
     * Hidden when the single checked tweet belongs to a protected account, so that tweet cannot be
     * quoted.
     */
    private RadioButton quoteReplyButton;

    private Button accountButton;

    /**
     * Its count() decides in onStart whether the account switch button is shown.
     */
    private AccountStore accountManager;

    /**
     * onRestart() を経由したかどうかを表すフラグ。
     */
    private boolean restarted = false;
    /**
     * 自動ページャで過去のステータスを読み込めるかどうかを表すフラグ。
     */
    public boolean hasMoreItems = false;

    /**
     * clearAnimation stops a fade-out still running from the previous load before the bar is reset
     * to 0 and shown again.
     */
    private void showProgress() {
        progressBar.setProgress(0);
        progressBar.clearAnimation();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 選択されたステータスを数える。
     * 
     * @return <CODE>int</CODE> 選択されたステータスの数
     */
    private int countCheckedItems() {
        // Refreshes the rows first so their checked look matches the list before the positions are
        // counted.
        timelineAdapter.notifyDataSetChanged();
        timelineList.requestLayout();

        SparseBooleanArray checkedPositions = timelineList
                .getCheckedItemPositions();

        int checkedCount = 0;

        if (checkedPositions != null) {
            int k = checkedPositions.size();

            // The ListView keeps unchecked positions in the array with the value false, so each
            // value is tested. For example, checking rows 3 and 5 and then unchecking 3 gives size
            // 2 but a count of 1.
            for (short i = 0; i < k; i++) {
                int position = checkedPositions.keyAt(i);

                if (checkedPositions.get(position)) {
                    checkedCount++;
                }
            }
        }

        return checkedCount;
    }

    /**
     * 自動ページャで過去のステータスを読み込めるかどうかを調べる。
     */
    private void updateAutoPagerState() {
        // Example with the auto pager on and autoPagerAlways off: with read id 500, an oldest
        // shown tweet with id 600 gives true, and one with id 450 gives false. An empty adapter or
        // a disabled auto pager always gives false.
        int k = timelineAdapter.getCount();
        if (autoPager) {
            if (autoPagerAlways) {
                if (k > 0) {
                    hasMoreItems = true;
                } else {
                    hasMoreItems = false;
                }
            } else {
                if (k > 0) {
                    long readId = timelineState.getReadId();
                    if (((Tweet) timelineAdapter.getItem(k - 1)).tweetId > readId) {
                        hasMoreItems = true;
                    } else {
                        hasMoreItems = false;
                    }
                } else {
                    hasMoreItems = false;
                }
            }
        } else {
            hasMoreItems = false;
        }
    }

    /**
     * 選択されたステータスを表示する。
     * 
     * @param statuses
     *            表示するステータスのリスト
     */
    private void showSelectedStatuses(ArrayList statuses) {
        startStatusDialog(statuses, getTimelineType());
    }

    /**
     * キーに割り当てられた動作を実行する。
     * 
     * @return 動作を実行したかどうか
     */
    private boolean handleKeyCommand(int requestCode) {
        // Codes: 0 none, 1 previous row, 2 next row, 3 top, 4 cancel load, 5 load newer, 6 load
        // older, 7 compose, 8 compose with photo, 9 search, 10 lists, 11 retweets, 12 bottom, 13
        // first read tweet. Only code 0 returns false, so a code outside this range still counts
        // as handled.
        boolean flag = true;

        if (requestCode == 0) {
            flag = false;
        } else if (requestCode == 1) {
            if (timelineList.getCount() > 0) {
                // Starts one row above the first visible position and walks up past rows the
                // adapter reports as disabled. If an adapter index goes out of range, the
                // exception sends the selection to the top. The scroll position is stored so a
                // reload restores it.
                int listCount = timelineList.getFirstVisiblePosition() - 1;
                int headerCount = timelineList.getHeaderViewsCount();

                try {
                    while (!timelineAdapter.isEnabled(listCount - headerCount)) {
                        listCount--;
                    }
                    timelineList.setSelection(listCount + 1);
                } catch (Exception e) {
                    timelineList.setSelection(0);
                }

                timelineState.setScrollPosition(timelineList
                        .getFirstVisiblePosition());
            }
        } else if (requestCode == 2) {
            if (timelineList.getCount() > 0) {
                int listCount = timelineList.getFirstVisiblePosition();
                int headerCount = timelineList.getHeaderViewsCount();
                // With more than one header and the view still inside the headers, the move jumps
                // past them to the first tweet rows; otherwise it steps one row. The downward walk
                // past disabled rows simply stops when it runs off the end.
                if (headerCount > 1 && listCount < headerCount) {
                    listCount += headerCount;
                } else {
                    listCount++;
                }

                try {
                    while (!timelineAdapter.isEnabled(listCount - headerCount)) {
                        listCount++;
                    }
                } catch (Exception e) {
                    // 範囲外に出たら探索を打ち切る
                }
                timelineList.setSelection(listCount + 1);

                timelineState.setScrollPosition(timelineList
                        .getFirstVisiblePosition());
            }
        } else if (requestCode == 3) {
            if (timelineList.getCount() > 0) {
                // With a list header there are 4 headers, so the selection lands on 2, the blank
                // row under the list header. With 2 headers it goes to 0.
                if (timelineList.getHeaderViewsCount() > 2) {
                    timelineList.setSelection(timelineList
                            .getHeaderViewsCount() - 2);
                } else {
                    timelineList.setSelection(0);
                }
            }
        } else if (requestCode == 4) {
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
        } else if (requestCode == 5) {
            // Loading newer tweets is tied to the presence of the refresh button, so layouts
            // without one ignore this key action.
            if (refreshButton != null) {
                loadNewer();
            }
        } else if (requestCode == 6) {
            loadOlder();
        } else if (requestCode == 7) {
            Intent intent = new Intent(this, Send.class);
            intent.setAction(Intent.ACTION_SEND);
            startActivity(intent);
        } else if (requestCode == 8) {
            Intent intent = new Intent(this, Send.class);
            intent.putExtra("jp.r246.twicca.TAKE_PHOTO", true);
            intent.setAction(Intent.ACTION_SEND);
            startActivity(intent);
        } else if (requestCode == 9) {
            startActivity(new Intent(this, SearchTimeline.class));
        } else if (requestCode == 10) {
            Intent intent = new Intent(this, ListSubscriptions.class);
            intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
            // Lists already fetched by onListsLoaded are handed over so the picker does not reload
            // them. The result code 100002 makes onActivityResult open the picked list.
            if (listsCache.loaded) {
                intent.putExtra("jp.r246.twicca.LISTS", listsCache.items);
            }
            startActivityForResult(intent, 100002);
        } else if (requestCode == 11) {
            startActivity(new Intent(this, RetweetsByOthersTimeline.class));
        } else if (requestCode == 12) {
            if (timelineList.getCount() > 0) {
                // The header count is subtracted from the total row count to get the target
                // position.
                timelineList.setSelection(timelineList.getCount()
                        - timelineList.getHeaderViewsCount());
            }
        } else if (requestCode == 13) {
            int listCount = timelineAdapter.getCount();

            if (listCount > 0) {
                long readId = timelineState.getReadId();

                int k;
                // Finds the first adapter index whose id is at or below the read id, meaning
                // already read. If there is none, or it is index 0, the view jumps to the top as
                // code 3 does. Otherwise headers - 1 is added, so with 2 headers and the first
                // read tweet at index 5 the selection is 6, which shows the last unread tweet at
                // the top.
                for (k = 0; k < listCount; k++) {
                    if (timelineAdapter.getTweet(k).tweetId <= readId) {
                        break;
                    }
                }
                if (k >= listCount) {
                    k = 0;
                }

                if (k == 0) {
                    if (timelineList.getHeaderViewsCount() > 2) {
                        k = timelineList.getHeaderViewsCount() - 2;
                    } else {
                        k = 0;
                    }
                } else {
                    k += timelineList.getHeaderViewsCount() - 1;
                }

                timelineList.setSelection(k);
            }
        }

        return flag;
    }

    /**
     * 選択されたステータスのリストを取得する。
     * 
     * @return 選択されたステータスのリスト
     */
    public final ArrayList getCheckedStatuses() {
        // Keys are used straight as adapter indices, because onItemLongClick checks position -
        // headerCount. SparseBooleanArray keys come out in ascending order, so the list follows
        // the display order.
        SparseBooleanArray checkedPositions = timelineList
                .getCheckedItemPositions();
        ArrayList statuses = new ArrayList();

        if (checkedPositions != null) {
            int k = checkedPositions.size();

            for (short i = 0; i < k; i++) {
                int index = checkedPositions.keyAt(i);
                if (checkedPositions.get(index)) {
                    statuses.add((Tweet) timelineAdapter.getItem(index));
                }
            }
        }

        return statuses;
    }

    /**
     * 選択されたステータスの表示を更新する。
     */
    public final void updateSelectionOverlay() {
        // One checked tweet uses the singular string and more than one uses the plural, with
        // %%num%% replaced by the count. Fades start only on a change of visibility.
        // onAnimationStart makes the overlay visible for the fade-in, and onAnimationEnd hides it
        // after the fade-out.
        int k = countCheckedItems();

        if (k == 0) {
            selectionInfo.setText("");
        } else if (k == 1) {
            selectionInfo.setText(getString(R.string.NUM_TWEET_SELECTED)
                    .replace("%%num%%", String.valueOf(k)));
        } else {
            selectionInfo.setText(getString(R.string.NUM_TWEETS_SELECTED)
                    .replace("%%num%%", String.valueOf(k)));
        }

        if (k > 0) {
            if (overlayMenu.getVisibility() != View.VISIBLE) {
                overlayMenu.startAnimation(fadeInAnimation);
            }
        } else {
            if (overlayMenu.getVisibility() == View.VISIBLE) {
                overlayMenu.startAnimation(fadeOutAnimation);
            }
        }

        timelineAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onSaved() {
        // Clearing the field lets the next saveTimelineCache skip cancelling a task that has
        // already finished.
        cacheSaveTask = null;
    }

    /**
     * 表示中のステータスをキャッシュファイルに保存する。
     */
    public final void saveTimelineCache() {
        if (cacheSaveTask != null) {
            cacheSaveTask.cancel(true);
        }

        File cacheFile = getCacheFile();
        // The base getCacheFile returns null, so nothing is saved unless a subclass names a file.
        // reloadTimeline builds the same uid-suffixed name when reading it back.
        if (cacheFile != null) {
            // ユーザの ID を getCacheFile() で取得できるファイル名に追加
            long uid = getSharedPreferences("twicca", MODE_PRIVATE)
                    .getLong("account.user.id", -1);
            // Example: a cache file named home with account.user.id 12345 becomes home.12345 in
            // the same folder. The default of -1, or any id of zero or less, keeps the bare name.
            File targetFile = uid > 0 ? new File(cacheFile.getParent(),
                    cacheFile.getName() + "." + String.valueOf(uid)) : cacheFile;
            // The adapter's current rows, gap markers included, are handed to the save task.
            cacheSaveTask = new CacheSaveTask(this, targetFile,
                    timelineAdapter.getTweets());
            cacheSaveTask.execute(new String[0]);
        }
    }

    /**
     * Layout passed to setContentView. It must contain the views onCreate looks up, such as
     * TimeLineContainer, OverlayMenu, ButtonAccount and TwitterLogo.
     */
    protected abstract int getLayoutId();

    /**
     * what selects how onTimelineLoaded merges the result: 1 newer tweets on top, 2 older tweets
     * appended, 4 a gap filled at adapter index value, 3 the whole list replaced. value is 0
     * except for gap loads.
     */
    protected abstract TimelineLoadTask newLoadTask(OAuthSigner signer, int what,
            int value);

    @Override
    public final void onListsLoaded(int what, ArrayList statuses) {
        listsTask = null;

        // Only HTTP 200 marks the cache loaded. Any other status resets it, so the next onStart
        // tries again.
        if (what == 200) {
            listsCache.replaceAll(statuses);
            listsCache.loaded = true;
        } else {
            listsCache.reset();
        }
    }

    @Override
    public void onTimelineLoaded(int what, ArrayList statuses, int value) {
        // Clearing the task first lets the load methods called further down, or by the user right
        // away, start a new one.
        refreshTask = null;
        boolean gotResults = true;
        // Keyed by thumbnail URL, so an avatar shared by many tweets is queued for download once.
        // The value is the file-safe name DownloadTask stores it under.
        HashMap imageUrls = new HashMap();
        int k = statuses.size();
        int n = 0;

        // Replaces everything: the adapter is cleared, the first k - 1 fetched tweets are
        // inserted, and the view and saved scroll position go to the top.
        if (what == 3) {
            timelineAdapter.clear();

            for (short i = 0; i < k - 1; i++) {
                Tweet tweet = (Tweet) statuses.get(i);

                timelineAdapter.insert(i, tweet);
                timelineAdapter.notifyDataSetChanged();

                imageUrls.put(tweet.thumbnailUrl, TweetParser
                        .toFileSafeName(tweet.thumbnailUrl));
                if (tweet.retweetedStatus != null) {
                    imageUrls.put(tweet.retweetedStatus.thumbnailUrl,
                            TweetParser.toFileSafeName(tweet.retweetedStatus.thumbnailUrl));
                }
            }

            timelineList.clearChoices();
            timelineAdapter.notifyDataSetChanged();
            updateSelectionOverlay();
            timelineList.setSelection(0);
            timelineState.setScrollPosition(0);

            if (k > 0) {
                Tweet tweet = timelineAdapter.getTweet(0);
                long latestId = timelineState.getLatestId();

                // The latest id only moves forward, so an older first row never lowers it.
                if (tweet.tweetId > latestId) {
                    timelineState.setLatestId(tweet.tweetId);
                }
            }

            timelineState.save();
        } else if (what == 1) {
            // p is the row count before merging. p == 0 means a first load, where nothing overlaps
            // and the view starts at the top.
            int p = timelineAdapter.getCount();

            if (p > 0) {
                n = timelineList.getHeaderViewsCount() - 1;
            }

            // 取り込んだ範囲と表示済の範囲がつながらない場合は間に空きを入れる
            int insertCount;
            // If the oldest fetched tweet is not the current first row, the fetch did not reach
            // the shown tweets. A blank Tweet, whose screenName is null, is inserted as a gap
            // marker, and all k fetched tweets are kept because none overlaps. Otherwise the
            // oldest fetched tweet is the overlap and is dropped; an empty list sent no since_id,
            // so nothing overlaps and all k are kept.
            if (k > 0 && p > 0 && timelineAdapter.getItemId(0) != ((Tweet) statuses
                    .get(k - 1)).tweetId) {
                Tweet tweet = new Tweet();
                timelineAdapter.insert(0, tweet);
                timelineAdapter.notifyDataSetChanged();
                insertCount = k;
            } else {
                // Example: with 20 rows shown and 5 fetched, where the oldest fetched is row 0, 4
                // are inserted. With an empty list all 5 are inserted.
                insertCount = p > 0 ? k - 1 : k;
            }

            // Inserting at index i keeps the fetched order, with fetched element 0 at the top.
            for (short i = 0; i < insertCount; i++) {
                Tweet tweet = (Tweet) statuses.get(i);

                timelineAdapter.insert(i, tweet);
                timelineAdapter.notifyDataSetChanged();

                imageUrls.put(tweet.thumbnailUrl, TweetParser
                        .toFileSafeName(tweet.thumbnailUrl));
                if (tweet.retweetedStatus != null) {
                    imageUrls.put(tweet.retweetedStatus.thumbnailUrl,
                            TweetParser.toFileSafeName(tweet.retweetedStatus.thumbnailUrl));
                }
            }

            // total counts the rows after the merge, gap marker included, and q is the first
            // visible position used by mode 2.
            int total = timelineAdapter.getCount();
            int q = timelineList.getFirstVisiblePosition();

            // Mode 0 goes to the top: position 0 with 2 headers, or 2 with 4 headers, the same
            // rule as key code 3.
            if (scrollPositionMode == 0) {
                if (timelineList.getHeaderViewsCount() <= 2) {
                    n = 0;
                } else {
                    n = timelineList.getHeaderViewsCount() - 2;
                }
            } else if (scrollPositionMode == 1) {
                // Mode 1 uses the same first-read-tweet search as key code 13, returning a
                // ListView position with the header offset added.
                if (p == 0) {
                    n = 0;
                } else {
                    if (total > 0) {
                        n = 0;
                        long readId = timelineState.getReadId();

                        for (int s = 0; s < total; s++) {
                            if (timelineAdapter.getTweet(s).tweetId <= readId) {
                                n = s;
                                break;
                            }
                        }

                        if (n == 0) {
                            if (timelineList.getHeaderViewsCount() > 2) {
                                n = timelineList.getHeaderViewsCount() - 2;
                            } else {
                                n = 0;
                            }
                        } else {
                            n += timelineList.getHeaderViewsCount() - 1;
                        }

                        timelineList.setSelection(n);
                    } else {
                        n = 0;
                    }
                }
            } else if (scrollPositionMode == 2) {
                if (p == 0) {
                    n = 0;
                } else {
                    // Mode 2 shifts the old first visible position down by the fetched count. For
                    // example, q = 3 with 10 fetched gives 13, which keeps roughly the same tweets
                    // on screen.
                    n = q + k;
                }
            } else {
                n = 0;
            }

            // Keeps at most pageSize rows starting from position n. Each pass removes index n +
            // pageSize because later rows shift up. For example, n = 0, pageSize 50 and total 80
            // drops the 30 oldest rows. Nothing is trimmed when nothing was fetched.
            if (total > 0 && k > 0) {
                if (total > n + pageSize) {
                    for (int i = n + pageSize; i < total; i++) {
                        timelineAdapter.removeAt(n + pageSize);
                    }
                }
            }

            // A gap marker left at the very top or bottom has no tweet on one side to bound a
            // fetch, so it is removed. Trimming can leave the marker as the last row.
            p = timelineAdapter.getCount();
            if (p > 0 && timelineAdapter.getTweet(0).screenName == null) {
                timelineAdapter.removeAt(0);
            }
            if (p > 0) {
                // The count is read again because removing a top marker shifts the last index.
                p = timelineAdapter.getCount();
                if (timelineAdapter.getTweet(p - 1).screenName == null) {
                    timelineAdapter.removeAt(p - 1);
                }
            }

            // Inserts shift positions, so earlier checks would land on the wrong tweets; the
            // selection is dropped and the overlay updated.
            timelineList.clearChoices();
            timelineAdapter.notifyDataSetChanged();
            updateSelectionOverlay();
            timelineList.setSelection(n);
            timelineState.setScrollPosition(n);

            if (p > 0) {
                Tweet tweet = timelineAdapter.getTweet(0);
                long latestId = timelineState.getLatestId();

                if (tweet.tweetId > latestId) {
                    timelineState.setLatestId(tweet.tweetId);
                }
            }

            timelineState.save();
        } else if (what == 4) {
            // value is the gap marker's adapter index. The row after it, value + 1, is the older
            // edge that buildPagingParams asked to include. If the oldest fetched tweet is not
            // that row, the fetch stopped short and another marker is needed. For example, marker
            // at 10 with row 11 holding id 900 and an oldest fetched id of 905 needs a new marker.
            int p = timelineAdapter.getCount(); // TimeLineに表示済のステータス数
            boolean needAddMoreOld = k > 0 && p > 0 && timelineAdapter
                    .getItemId(value + 1) != ((Tweet) statuses
                    .get(k - 1)).tweetId; // さらに過去のツイートが必要かどうか

            // The marker row is removed before inserting, so fetched tweet i lands at value + i in
            // its place. The oldest fetched tweet is never inserted: it is either row value + 1
            // already or is covered by the new marker.
            timelineAdapter.removeAt(value);
            timelineAdapter.notifyDataSetChanged();

            for (short i = 0; i < k - 1; i++) {
                Tweet tweet = (Tweet) statuses.get(i);
                timelineAdapter.insert(value + i, tweet);
                timelineAdapter.notifyDataSetChanged();

                imageUrls.put(tweet.thumbnailUrl, TweetParser
                        .toFileSafeName(tweet.thumbnailUrl));
                if (tweet.retweetedStatus != null) {
                    imageUrls.put(tweet.retweetedStatus.thumbnailUrl,
                            TweetParser.toFileSafeName(tweet.retweetedStatus.thumbnailUrl));
                }
            }

            // The new marker goes after the k - 1 inserted tweets. With k == 1 nothing was
            // inserted, so no marker is added.
            if (needAddMoreOld && k > 1) {
                Tweet tweet = new Tweet();
                timelineAdapter.insert(value + k - 1, tweet);
                timelineAdapter.notifyDataSetChanged();
            }

            p = timelineAdapter.getCount();
            int q = timelineList.getFirstVisiblePosition();
            // Modes 0 and 2 keep the first visible position. Mode 1 uses the adapter index of the
            // first read tweet, with no header offset here, unlike the newer-tweets branch.
            if (scrollPositionMode == 0) {
                n = q;
            } else if (scrollPositionMode == 1) {
                n = 0;
                long readId = timelineState.getReadId();

                for (int s = 0; s < p; s++) {
                    if (timelineAdapter.getTweet(s).tweetId <= readId) {
                        n = s;
                        break;
                    }
                }
            } else if (scrollPositionMode == 2) {
                n = q;
            } else {
                n = 0;
            }

            // Same trim as for newer tweets: at most pageSize rows from n are kept, removing the
            // oldest first.
            if (p > 0 && k > 0) {
                if (p > n + pageSize) {
                    for (int i = n + pageSize; i < p; i++) {
                        timelineAdapter.removeAt(n + pageSize);
                    }
                }
            }

            // Same cleanup as for newer tweets: gap markers at the top or bottom edge are dropped.
            p = timelineAdapter.getCount();
            if (p > 0 && timelineAdapter.getTweet(0).screenName == null) {
                timelineAdapter.removeAt(0);
            }
            if (p > 0 && timelineAdapter.getTweet(p - 1).screenName == null) {
                timelineAdapter.removeAt(p - 1);
            }

            timelineList.clearChoices();
            timelineAdapter.notifyDataSetChanged();
            updateSelectionOverlay();
            timelineList.setSelection(n);
            timelineState.setScrollPosition(n);

            timelineState.save();
        } else if (what == 2) {
            // Older tweets are appended below the existing rows. buildMaxIdParams excluded the
            // oldest shown tweet, so nothing overlaps and there is no gap check.
            for (short i = 0; i < k; i++) {
                Tweet tweet = (Tweet) statuses.get(i);

                timelineAdapter.add(tweet);
                timelineAdapter.notifyDataSetChanged();

                imageUrls.put(tweet.thumbnailUrl, TweetParser
                        .toFileSafeName(tweet.thumbnailUrl));
                if (tweet.retweetedStatus != null) {
                    imageUrls.put(tweet.retweetedStatus.thumbnailUrl,
                            TweetParser.toFileSafeName(tweet.retweetedStatus.thumbnailUrl));
                }
            }

            // An empty older page means the end was reached. gotResults false hides the read-more
            // row and stops auto paging below.
            if (k == 0) {
                gotResults = false;
            }
        }

        // Runs after every merge, because the oldest row, and so the paging decision, may have
        // changed.
        updateAutoPagerState();

        if (imageUrls.size() > 0) {
            // The cache directory can be null, for example with no writable storage, and then
            // thumbnails are not downloaded.
            File imageCacheStorage = TwiccaApplication.getCacheDirectory();
            if (imageCacheStorage != null) {
                imageCacheTask = new DownloadTask(this, imageCacheStorage);
                imageCacheTask.execute(new HashMap[] { imageUrls });
            }
        }

        // 通知ポーリングサービスを起動
        if (notificationTargets > 0) {
            // The preference stores the earliest time of the next polling start. For example, a
            // load at time T starts the service and stores T + 60000, so loads within the next
            // minute do not start it again.
            long nextTriggerAt = prefs.getLong(
                    "notification.refresh.trigger_at_time", 0);
            if (nextTriggerAt < System.currentTimeMillis()) {
                Intent intent = new Intent(this, PollingService.class);
                // The service gets the target bit set from notificationTargets and method 1.
                intent.putExtra("target", notificationTargets);
                intent.putExtra("method", 1);
                startService(intent);

                // 次回の通知ポーリングまで1分はなにもしない
                prefsEditor.putLong(
                        "notification.refresh.trigger_at_time", System
                                .currentTimeMillis()
                                + (1 * 60 * 1000));
                prefsEditor.commit();
            }
        }

        // ヘッダやフッタをクリア
        hideLoadingViews();
        headerLoading.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);
        if (!gotResults) {
            readMoreFooter.setVisibility(View.GONE);

            hasMoreItems = false;
        } else {
            // The read-more row is hidden when auto paging will fetch the next page by itself, and
            // shown as a manual button otherwise. Both operands are plain booleans, so & gives the
            // same result as &&.
            if (this.autoPager & hasMoreItems) {
                readMoreFooter.setVisibility(View.GONE);
            } else {
                readMoreFooter.setVisibility(View.VISIBLE);
            }
        }

        // Restores the icon that the load start swapped to buttonRefreshDisabled.
        if (refreshButton != null) {
            refreshButton
                    .setImageDrawable(ThemeAttributes.getThemeDrawable(this,
                            R.attr.buttonRefresh));
        }

        timelineList.requestLayout();

        // Every successful merge is written to the cache file, so the next cold start can show it
        // before going to the network.
        saveTimelineCache();
    }

    /**
     * timelineType is passed on as the timeline type extra; callers pass getTimelineType(). With
     * nothing selected, no dialog is opened.
     */
    public final void startStatusDialog(ArrayList statuses, int timelineType) {
        Intent intent = new Intent(this, StatusDialog.class);
        intent.putExtra("jp.r246.twicca.TIMELINE_TYPE", timelineType);

        int k = statuses.size();
        if (k > 0) {
            intent.putExtra("jp.r246.twicca.STATUSES", statuses);
            // A single tweet selected by a tap while the overlay is hidden has its check cleared,
            // so the row does not stay selected after the dialog. A multi-selection made through
            // the overlay is kept.
            if (k == 1) {
                if (overlayMenu.getVisibility() != View.VISIBLE) {
                    timelineList.clearChoices();
                    timelineAdapter.notifyDataSetChanged();
                }
            }

            // The scroll position is saved before leaving, so reloadTimeline can restore it on
            // return.
            if (timelineAdapter.getCount() > 0) {
                timelineState.setScrollPosition(timelineList
                        .getFirstVisiblePosition());
                timelineState.save();
            }

            // Request code 100001 brings the chosen action back to onActivityResult.
            startActivityForResult(intent, 100001);
        }
    }

    @Override
    public void onTimelineFetched(TimelineSpec ret) {
        // Failure path. ret carries the error kind shown by showError, and null gives only a
        // generic toast. hasMoreItems is set to false, so onScroll does not retry right away and
        // the read-more row appears as a manual retry.
        refreshTask = null;

        hideRefreshIndicator();
        hasMoreItems = false;

        if (ret != null) {
            showError(ret.kind);

            if (((TwiccaApplication) getApplication()).debugMode) {
                String detail;
                if (ret.label != null) {
                    detail = String.valueOf(ret.kind) + ":" + ret.label;
                } else {
                    detail = String.valueOf(ret.kind)
                            + ":( no messages )";
                }
            }
        } else {
            Toast.makeText(this, R.string.OOPS_SOMETHING_WENT_WRONG_TRY_AGAIN_IN_A_MINUTE,
                    Toast.LENGTH_SHORT).show();
        }

        headerLoading.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);

        // hasMoreItems was just set to false, so this always shows the read-more row.
        if (this.autoPager & hasMoreItems) {
            readMoreFooter.setVisibility(View.GONE);
        } else {
            readMoreFooter.setVisibility(View.VISIBLE);
        }

        if (refreshButton != null) {
            refreshButton
                    .setImageDrawable(ThemeAttributes.getThemeDrawable(this,
                            R.attr.buttonRefresh));
        }
    }

    @Override
    public void onLoaded(boolean result, ArrayList tweets) {
        // Clearing the field lets the loadNewer calls below proceed; the refresh button disabled
        // by reloadTimeline is enabled again.
        cacheLoadTask = null;

        if (refreshButton != null) {
            refreshButton.setEnabled(true);
        }

        if (result) {
            HashMap imageUrls = new HashMap();
            int k = tweets.size();
            for (int i = 0; i < k; i++) {
                // Cached rows are appended in stored order. Gap markers, which have a null
                // screenName, are kept as rows but get no formatting or thumbnail.
                Tweet tweet = (Tweet) tweets.get(i);

                timelineAdapter.add(tweet);

                if (tweet.screenName != null) {
                    // Display text is built here with TweetParser.formatText for the tweet, for
                    // its retweeted tweet and that tweet's quote, and for its own quote.
                    tweet.spannedText = TweetParser.formatText(tweet);
                    imageUrls.put(tweet.thumbnailUrl, TweetParser
                            .toFileSafeName(tweet.thumbnailUrl));
                    if (tweet.retweetedStatus != null) {
                        tweet.retweetedStatus.spannedText = TweetParser.formatText(tweet.retweetedStatus);
                        if (tweet.retweetedStatus.quotedStatus != null) {
                            tweet.retweetedStatus.quotedStatus.spannedText = TweetParser
                                    .formatText(tweet.retweetedStatus.quotedStatus);
                        }

                        imageUrls.put(tweet.retweetedStatus.thumbnailUrl, TweetParser
                                .toFileSafeName(tweet.retweetedStatus.thumbnailUrl));
                    }
                    if (tweet.quotedStatus != null) {
                        tweet.quotedStatus.spannedText = TweetParser.formatText(tweet.quotedStatus);
                    }
                }
            }

            timelineAdapter.notifyDataSetChanged();
            timelineList.requestLayout();

            updateAutoPagerState();

            if (this.autoPager & this.hasMoreItems) {
                readMoreFooter.setVisibility(View.GONE);
            } else {
                readMoreFooter.setVisibility(View.VISIBLE);
            }

            try {
                // A stored position beyond the rows can throw, and then the list simply stays
                // where it is.
                timelineList.setSelection(timelineState.getScrollPosition());
            } catch (Exception e) {
            }
            // After a post, when refresh_after_post is on and force_reload is set, the flag is
            // cleared first so only one reload happens, and then newer tweets are fetched.
            if (prefs
                    .getBoolean("status_update.refresh_after_post", false)
                    && prefs.getBoolean("timeline.force_reload", false)) {
                prefsEditor.putBoolean("timeline.force_reload", false)
                        .commit();
                overlayMenu.setVisibility(View.GONE);
                loadNewer();
            } else if (refreshOnSwitch && !restarted) {
                overlayMenu.setVisibility(View.GONE);
                loadNewer();
            } else {
                // Thumbnails are downloaded here only when no reload is starting and no earlier
                // download is still running.
                if (imageCacheTask == null && imageUrls.size() > 0) {
                    File imageCacheStorage = TwiccaApplication.getCacheDirectory();
                    if (imageCacheStorage != null) {
                        imageCacheTask = new DownloadTask(this,
                                imageCacheStorage);
                        imageCacheTask.execute(new HashMap[] { imageUrls });
                    }
                }

                timelineList.requestLayout();
            }
        } else {
            // A failed or missing cache read falls back to a network fetch of newer tweets.
            loadNewer();
        }
    }

    @Override
    public final void onProgress() {
        // Redraws the rows so downloaded images appear while the download task is still running.
        timelineAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onProgress(int value) {
        // The value goes straight to the bar; hideLoadingViews uses 10000 as the filled state.
        progressBar.setProgress(value);
    }

    /**
     * Builds the request for a gap at adapter index targetPosition. max_id is the id of the row
     * above minus 1, which excludes that newer row. since_id is the id of the row below minus 1,
     * which includes the older row so onTimelineLoaded can see when the gap is closed. Example:
     * ids 1000, gap, 800 give max_id 999 and since_id 799. A gap at an edge omits the bound it has
     * no neighbour for.
     */
    protected OAuthSigner buildPagingParams(int targetPosition) {
        int listCount = timelineAdapter.getCount();
        OAuthSigner signer = OAuthSigner.create();
        signer.addParameter("count", String.valueOf(pageSize));
        // include_entities is sent as t on every timeline request built here.
        signer.addParameter("include_entities", "t");

        // ターゲットの前後の項目の間にあるステータスを取得する
        if ((targetPosition - 1 >= 0)) {
            signer.addParameter("max_id", String.valueOf(timelineAdapter
                    .getItemId(targetPosition - 1) - 1));
        }

        if ((targetPosition + 1 < listCount)) {
            signer.addParameter("since_id", String.valueOf(timelineAdapter
                    .getItemId(targetPosition + 1) - 1));
        }

        return signer;
    }

    @Override
    public final void onSearchesLoaded(int httpStatus, ArrayList searches) {
        // Only HTTP 200 fills the shared cache and marks it loaded; any other status leaves it
        // empty and unloaded, so onStart tries again.
        savedSearchesTask = null;

        if (httpStatus == 200) {
            savedSearchesCache.clear();

            int j = searches.size();

            for (int i = 0; i < j; i++) {
                savedSearchesCache.addSearch((SavedSearch) searches.get(i));
            }

            savedSearchesCache.loaded = true;
        } else {
            savedSearchesCache.clear();
        }
    }

    @Override
    public void onComplete() {
        // Clearing the field lets onLoaded start the next download, and the redraw shows the
        // finished images.
        imageCacheTask = null;
        timelineAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUsersLoaded(int code, Tweet tweet) {
        try {
            String screenName = getScreenName();
            // Only the signed-in user's own record is stored. Any exception from the lookup result
            // is ignored, so currentUser keeps its old value.
            if (screenName != null && screenName.equals(tweet.screenName)) {
                currentUser.setAccount(tweet);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onLoadCancelled() {
        // Cancellation reported by the task: the loading rows and the progress bar are hidden, but
        // the refresh icon and the read-more row are left as they are.
        refreshTask = null;
        headerLoading.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);
        hideRefreshIndicator();
    }

    /**
     * Twitterページの URI を文字列で返す。
     * 
     * @return <CODE>String</CODE> Twitterページの URI
     */
    @Override
    protected String buildTwitterUrl() {
        // Profile page of the signed-in screen name.
        return "http://twitter.com/" + getScreenName();
    }

    /**
     * Path passed to the load task's execute for every newer, older and gap load.
     */
    protected abstract String getTimelineUrlPath();

    /**
     * Called in onCreate and on every reloadTimeline, so the returned state must load what save()
     * wrote earlier.
     */
    protected abstract StateStore createScrollState();

    /**
     * Passed to the adapter in createAdapter and to the status dialog as its timeline type.
     */
    protected abstract int getTimelineType();

    /**
     * May return null. A non-null header is added with an extra blank row below it, which raises
     * the header count from 2 to 4 and so every header offset in this class.
     */
    protected abstract View createListHeader();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list picker started by menu item 4 or key code 10 returned a list, which is opened
        // in its own timeline.
        if (requestCode == 100002) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, ListTimeline.class);
                intent.putExtra("jp.r246.twicca.LIST",
                        (TwitterList) data.getSerializableExtra("jp.r246.twicca.LIST"));
                startActivity(intent);
            }
        } else if (requestCode == 100001) {
            if (resultCode == RESULT_OK) {
                if ("jp.r246.twicca.ACTION_ADD_FAVORITE".equals(data.getAction())) {
                    ArrayList statuses = (ArrayList) data
                            .getSerializableExtra("jp.r246.twicca.STATUSES");
                    int k = statuses.size();

                    try {
                        for (int i = 0; i < k; i++) {
                            long id = ((Tweet) statuses
                                    .get(i)).tweetId;
                            Tweet tweet = timelineAdapter.findById(id);
                            if (tweet.retweetedStatus != null) {
                                tweet.retweetedStatus.retweeted = true;
                            } else {
                                tweet.retweeted = true;
                            }
                        }

                        saveTimelineCache();
                    } catch (Exception e) {
                    }
                } else if ("jp.r246.twicca.ACTION_REMOVE_FAVORITE".equals(data
                        .getAction())) {
                    ArrayList statuses = (ArrayList) data
                            .getSerializableExtra("jp.r246.twicca.STATUSES");
                    int count = statuses.size();

                    try {
                        for (int i = 0; i < count; i++) {
                            long id = ((Tweet) statuses
                                    .get(i)).tweetId;
                            Tweet tweet = timelineAdapter.findById(id);
                            if (tweet.retweetedStatus != null) {
                                tweet.retweetedStatus.retweeted = false;
                            } else {
                                tweet.retweeted = false;
                            }
                        }

                        saveTimelineCache();
                    } catch (Exception e) {
                    }
                } else if ("jp.r246.twicca.ACTION_DESTROY"
                        .equals(data.getAction())) {
                    // A deleted retweet row is replaced by its original tweet, with its display
                    // text formatted again. Any other deleted tweet is removed by id. The cache is
                    // then rewritten and the signed-in account looked up again.
                    ArrayList statuses = (ArrayList) data
                            .getSerializableExtra("jp.r246.twicca.STATUSES");

                    try {
                        int k = statuses.size();
                        for (int i = 0; i < k; i++) {
                            Tweet tweet = (Tweet) statuses.get(i);
                            long id = tweet.tweetId;

                            if (tweet.retweetedStatus != null) {
                                tweet.retweetedStatus.spannedText = TweetParser
                                        .formatText(tweet.retweetedStatus);
                                timelineAdapter.replaceById(id, tweet.retweetedStatus);
                            } else {
                                timelineAdapter.removeById(id);
                            }
                        }

                        saveTimelineCache();

                        new UserLookupTask(this, OAuthSigner.create())
                                .execute(new String[] { getScreenName() });
                    } catch (Exception e) {
                    }
                } else if ("jp.r246.twicca.ACTION_RETWEET".equals(data.getAction())) {
                    // Only a toast is shown for a retweet; the row is not changed.
                    Toast.makeText(this, R.string.SUCCESSFULLY_RETWEETED,
                            Toast.LENGTH_SHORT).show();
                }

                // Any successful dialog action ends the selection: checks are cleared and the
                // overlay hidden at once, without the fade.
                timelineList.clearChoices();
                timelineList.requestLayout();
                timelineAdapter.notifyDataSetChanged();
                overlayMenu.setVisibility(View.GONE);
            }
        }

        // Runs for every result, whatever its code, so the overlay text matches the checks.
        updateSelectionOverlay();
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.view.animation.Animation.AnimationListener#onAnimationEnd(android
     * .view.animation.Animation)
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Hiding happens only after the fade finishes, so the view stays visible while it fades.
        if (animation.equals(fadeOutAnimation)) {
            overlayMenu.setVisibility(View.GONE);
        } else if (animation.equals(fadeOutProgressAnimation)) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.view.animation.Animation.AnimationListener#onAnimationRepeat(android
     * .view.animation.Animation)
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.view.animation.Animation.AnimationListener#onAnimationStart(android
     * .view.animation.Animation)
     */
    @Override
    public void onAnimationStart(Animation animation) {
        // Making the overlay visible as the fade-in starts lets updateSelectionOverlay's
        // visibility test see the change at once.
        if (animation.equals(fadeInAnimation)) {
            overlayMenu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Shows the status dialog for the checked tweets; nothing happens with none checked.
        if (viewId == R.id.OverlayShowStatusButton) {
            ArrayList statuses = getCheckedStatuses();

            if (statuses.size() > 0) {
                showSelectedStatuses(statuses);
            }
        } else if (viewId == R.id.OverlayCancelButton) {
            // Clearing checks and then updating the overlay starts the fade-out.
            timelineList.clearChoices();
            timelineAdapter.notifyDataSetChanged();
            updateSelectionOverlay();
        } else if (viewId == R.id.TimelineFooterReadMore) {
            loadOlder();
        } else if (viewId == R.id.Tweet) {
            Intent intent = new Intent(this, Send.class);
            intent.setAction(Intent.ACTION_SEND);
            startActivity(intent);
            selectionDialog.dismiss();
        } else if (viewId == R.id.ReplySelected) {
            // Reply goes to every checked tweet, and the compose dialog is closed.
            Send.startReply(this, getCheckedStatuses());
            selectionDialog.dismiss();
        } else if (viewId == R.id.QuoteReply) {
            Intent intent = new Intent(this, Send.class);
            ArrayList statuses = getCheckedStatuses();

            intent.setAction("jp.r246.twicca.ACTION_QUOTED_TWEET");
            // Quotes the first checked tweet, and for a retweet its original. The original's
            // screen name fills the title, and its id is set as the reply target.
            Tweet originalTweet = (Tweet) statuses.get(0);
            if (originalTweet.retweetedStatus != null) {
                originalTweet = originalTweet.retweetedStatus;
            }
            intent
                    .putExtra(
                            "jp.r246.twicca.TITLE",
                            getString(R.string.QUOTE_SCREEN_NAME_S_POST)
                                    .replace("%%screen_name%%",
                                            originalTweet.screenName));
            intent
                    .putExtra("jp.r246.twicca.IN_REPLY_TO_STATUS_ID",
                            originalTweet.tweetId);
            intent.putExtra("jp.r246.twicca.QUOTE_STATUS",
                    originalTweet);
            selectionDialog.dismiss();
            startActivity(intent);
        } else if (viewId == R.id.MenuStatusUpdateButton) {
            ArrayList checked = getCheckedStatuses();
            int k = checked.size();
            // Exactly one checked tweet opens the compose dialog, two or more start a reply to all
            // of them, and none opens a blank compose screen.
            if (k == 1) {
                if (((Tweet) checked.get(0)).protectedAccount) {
                    quoteReplyButton.setVisibility(View.GONE);
                } else {
                    quoteReplyButton.setVisibility(View.VISIBLE);
                }
                selectionDialog.show();
            } else if (k > 1) {
                Send.startReply(this, getCheckedStatuses());
            } else {
                Intent intent = new Intent(this, Send.class);
                intent.setAction(Intent.ACTION_SEND);
                startActivity(intent);
            }
        } else if (viewId == R.id.MenuRefreshButton) {
            // The refresh button doubles as a cancel button while a load runs. The task is
            // cancelled and the field cleared here directly, and the read-more row is shown for a
            // retry.
            if (refreshTask != null) {
                hideRefreshIndicator();
                refreshTask.cancel(true);
                refreshTask = null;

                if (refreshButton != null) {
                    refreshButton.setImageDrawable(ThemeAttributes
                            .getThemeDrawable(this, R.attr.buttonRefresh));
                }
                hasMoreItems = false;

                headerLoading.setVisibility(View.GONE);
                footerLoading.setVisibility(View.GONE);
                readMoreFooter.setVisibility(View.VISIBLE);
            } else {
                loadNewer();
            }
        } else if (viewId == R.id.MenuMentionsButton) {
            startActivity(new Intent(this, Mentions.class));
        } else if (viewId == R.id.MenuDirectMessageButton) {
            startActivity(new Intent(this, DirectMessageInbox.class));
        } else if (viewId == R.id.TimelineHeaderLoading) {
            // Tapping either loading row cancels the running load the same way the refresh button
            // does.
            hideRefreshIndicator();

            if (refreshTask != null) {
                refreshTask.cancel(true);
                refreshTask = null;
            }

            if (refreshButton != null) {
                refreshButton.setImageDrawable(ThemeAttributes
                        .getThemeDrawable(this, R.attr.buttonRefresh));
            }

            hasMoreItems = false;
            headerLoading.setVisibility(View.GONE);
            footerLoading.setVisibility(View.GONE);
            readMoreFooter.setVisibility(View.VISIBLE);
        } else if (viewId == R.id.TimelineFooterLoading) {
            hideRefreshIndicator();

            if (refreshTask != null) {
                refreshTask.cancel(true);
                refreshTask = null;
            }

            if (refreshButton != null) {
                refreshButton.setImageDrawable(ThemeAttributes
                        .getThemeDrawable(this, R.attr.buttonRefresh));
            }

            hasMoreItems = false;

            headerLoading.setVisibility(View.GONE);
            footerLoading.setVisibility(View.GONE);
            readMoreFooter.setVisibility(View.VISIBLE);
        } else if (viewId == R.id.TitleContainer) {
            // Tapping the title bar jumps to the first position.
            if (timelineList.getCount() > 0) {
                timelineList.setSelection(0);
            }
        } else if (viewId == R.id.ButtonAccount) {
            startActivity(new Intent(this, SettingsAccountManage.class));
        } else if (viewId == R.id.TwitterLogo) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Opens the site through startExternalActivity.
            startExternalActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only in debug mode: when a hardware keyboard changes from hidden to open, a reply to the
        // checked tweets or a blank compose screen starts, if the subclass allows quick post.
        // hardKeyboardHidden is recorded in onCreate and onStart.
        if (((TwiccaApplication) getApplication()).debugMode) {
            if ((hardKeyboardHidden != newConfig.hardKeyboardHidden)
                    && (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)) {
                if (isQuickPostEnabled()) {
                    if (getCheckedStatuses().size() > 0) {
                        Send.startReply(this, getCheckedStatuses());
                    } else {
                        Intent intent = new Intent(this, Send.class);
                        intent.setAction(Intent.ACTION_SEND);
                        startActivity(intent);
                    }
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before any view is inflated, so every
        // view picks it up.
        applyTheme();

        super.onCreate(savedInstanceState);

        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        // The custom title must be requested before setContentView, and its layout is set right
        // after.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(getLayoutId());

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title);

        titleContainer = (RelativeLayout) findViewById(R.id.TitleContainer);
        titleContainer.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.ProgressHorizontal);

        titleText = (TextView) findViewById(R.id.TextTitle);
        titleText.setText(getTitle());

        // The state must exist before the adapter is created, because setMaxReadId reads its read
        // id.
        timelineState = createScrollState();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // アニメーションのロード
        rotateAnimation = AnimationUtils.loadAnimation(this,
                R.anim.rotate_progress);

        fadeInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.alpha_menu_fadein);
        fadeInAnimation.setAnimationListener(this);

        fadeOutAnimation = AnimationUtils.loadAnimation(this,
                R.anim.alpha_menu_fadeout);
        fadeOutAnimation.setAnimationListener(this);

        fadeOutProgressAnimation = AnimationUtils.loadAnimation(this,
                R.anim.alpha_menu_fadeout);
        fadeOutProgressAnimation.setAnimationListener(this);

        View listListHeader = createListHeader();
        View headerBlank;
        View timelineHeader;

        // Header order is blank, then list header and a second blank when present, then the
        // loading header, giving 2 or 4 headers. The footer holds both the loading row and the
        // read-more row.
        headerBlank = inflater.inflate(R.layout.header_blank, null);
        timelineHeader = inflater.inflate(R.layout.timeline_header, null);
        headerLoading = (LinearLayout) timelineHeader
                .findViewById(R.id.TimelineHeaderLoading);
        headerLoading.setOnClickListener(this);
        headerLoading.setVisibility(View.GONE);
        headerLoadingIcon = (ImageView) timelineHeader
                .findViewWithTag("loading");
        headerLoadingIcon.startAnimation(rotateAnimation);

        View timelineFooter = inflater.inflate(R.layout.timeline_footer,
                null);
        footerLoading = (LinearLayout) timelineFooter
                .findViewById(R.id.TimelineFooterLoading);
        footerLoading.setOnClickListener(this);
        footerLoading.setVisibility(View.GONE);
        readMoreFooter = (LinearLayout) timelineFooter
                .findViewById(R.id.TimelineFooterReadMore);
        readMoreFooter.setOnClickListener(this);
        readMoreFooter.setVisibility(View.GONE);
        footerLoadingIcon = (ImageView) timelineFooter
                .findViewWithTag("loading");
        footerLoadingIcon.startAnimation(rotateAnimation);

        timelineList = (ListView) findViewById(R.id.TimeLineContainer);
        this.timelineAdapter = createAdapter();
        this.timelineAdapter.setMaxReadId(timelineState.getReadId());
        // Header and footer views are added before setAdapter, as older ListView versions require.
        // They are added as not selectable.
        timelineList.addHeaderView(headerBlank, null, false);
        if (listListHeader != null) {
            timelineList.addHeaderView(listListHeader, null, false);
            View headerBlank2 = inflater.inflate(R.layout.header_blank, null);
            timelineList.addHeaderView(headerBlank2, null, false);
        }
        timelineList.addHeaderView(timelineHeader, null, false);
        timelineList.addFooterView(timelineFooter, null, false);
        timelineList.setAdapter(timelineAdapter);
        timelineList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        timelineList.setOnScrollListener(this);
        timelineList.setOnItemLongClickListener(this);
        timelineList.setOnItemClickListener(this);

        findViewById(R.id.OverlayCancelButton).setOnClickListener(this);
        findViewById(R.id.OverlayShowStatusButton).setOnClickListener(this);

        refreshButton = (ImageView) findViewById(R.id.MenuRefreshButton);
        if (refreshButton != null) {
            refreshButton.setOnClickListener(this);
            refreshButton.setOnLongClickListener(this);
        }

        overlayMenu = (RelativeLayout) findViewById(R.id.OverlayMenu);

        selectionInfo = (TextView) findViewById(R.id.OverlayInformation);

        AlertDialog.Builder selectionDialogBuilder =
                new AlertDialog.Builder(this);

        LinearLayout container = (LinearLayout) inflater.inflate(
                R.layout.dialog_tweet_selected, null);
        selectionDialogBuilder.setView(container);

        selectionDialog = selectionDialogBuilder.create();

        // 選択ダイアログのボタン
        RadioButton button = (RadioButton) container.findViewById(R.id.Tweet);
        button.setOnClickListener(this);
        button = (RadioButton) container.findViewById(R.id.ReplySelected);
        button.setOnClickListener(this);
        button = (RadioButton) container.findViewById(R.id.QuoteReply);
        quoteReplyButton = button;
        quoteReplyButton.setOnClickListener(this);

        ImageView twitterLogo = (ImageView) findViewById(R.id.TwitterLogo);
        twitterLogo.setOnClickListener(this);
        twitterLogo.setOnLongClickListener(this);

        // 保存検索のキャッシュ
        savedSearchesCache = SavedSearchCache.getInstance();

        // リストのキャッシュ
        this.listsCache = SharedListsHolder.getInstance();

        // 自分(ログイン中ユーザー)の情報
        currentUser = CurrentUser.getInstance(this);

        // プリファレンスの変更を監視する
        prefs.registerOnSharedPreferenceChangeListener(this);

        // 複数アカウントのための調整
        accountManager = AccountStore.getInstance(this);
        accountButton = (Button) findViewById(R.id.ButtonAccount);
        accountButton.setOnClickListener(this);

        // ハードウェアキーボードの状態を記録する
        hardKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        // position is a ListView position; subtracting the header count gives the adapter index.
        int headerCount = timelineList.getHeaderViewsCount();
        Tweet tweet = timelineAdapter.getTweet(position - headerCount);

        // A gap marker was tapped, so the missing range is fetched with what 4 and the marker's
        // index. The footer spinner is shown while it runs. It is ignored while any load is
        // running.
        if (tweet.screenName == null) {
            if (refreshTask != null || cacheLoadTask != null) {
                return;
            }

            ((ListView) parent).clearChoices();
            int lastIndex = position - headerCount;

            if (refreshTask != null || cacheLoadTask != null) {
                return;
            }

            if (refreshButton != null) {
                refreshButton
                        .setImageDrawable(ThemeAttributes.getThemeDrawable(
                                this, R.attr.buttonRefreshDisabled));
            }

            refreshTask = newLoadTask(buildPagingParams(lastIndex),
                    4, lastIndex);

            headerLoading.setVisibility(View.GONE);
            footerLoading.setVisibility(View.VISIBLE);
            footerLoading.requestLayout();

            readMoreFooter.setVisibility(View.GONE);
            timelineList.requestLayout();

            refreshTask.execute(new String[] { getTimelineUrlPath() });
            showProgress();
        } else {
            // Other rows toggle their check. Whatever ends up checked, any non-empty selection is
            // then shown in the status dialog.
            if (timelineAdapter.getCount() > 0) {
                ListView listView = (ListView) parent;
                listView.setItemChecked(position,
                        !listView.isItemChecked(position));
                listView.setItemChecked(position - headerCount,
                        !listView.isItemChecked(position - headerCount));

                if (countCheckedItems() == 1) {
                    // 新規選択
                    if (!listView.isItemChecked(position - headerCount)) {
                        listView.setItemChecked(position - headerCount, true);
                    }
                } else {
                    // 選択解除
                    if (listView.isItemChecked(position - headerCount)) {
                        listView.clearChoices();
                        updateSelectionOverlay();
                    } else {
                        listView.setItemChecked(position - headerCount, true);
                    }
                }

                ArrayList statuses = getCheckedStatuses();

                if (statuses.size() > 0) {
                    showSelectedStatuses(statuses);
                }
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android
     * .widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view,
            int position, long id) {
        boolean result = false;
        int headerCount = timelineList.getHeaderViewsCount();
        Tweet tweet = timelineAdapter.getTweet(position - headerCount);

        // Gap markers return false so the press is not consumed. Other rows toggle their check at
        // the adapter index and update the overlay without opening the dialog.
        if (tweet.screenName == null) {
            result = false;
        } else {
            result = true;

            if (position >= headerCount) {
                ListView listView = (ListView) parent;
                listView.setItemChecked(position - headerCount,
                        !listView.isItemChecked(position - headerCount));

                updateSelectionOverlay();
            }
        }

        return result;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The Home key as the key settings store it (KeyCodes.encodeKeyEvent); 36 is KEYCODE_H.
        int homeKey = prefs.getInt("keybind.home", 36);

        // The low 16 bits must match the raw key code, and the whole encoded event must match the
        // stored value.
        if (keyCode == (homeKey & 0xFFFF)
                && KeyCodes.encodeKeyEvent(event) == homeKey) {
            // Opens Home as the menu's Home item does.
            Intent intent = new Intent(this, Home.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume and camera keys run their mapped action. A mapped value of 0 returns false,
            // so the default volume or camera handling runs.
            result = handleKeyCommand(volumeUpKeyAction);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            result = handleKeyCommand(volumeDownKeyAction);
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            result = handleKeyCommand(cameraKeyAction);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first clears a selection; only with nothing checked does it leave the screen.
            int checkedCount = countCheckedItems();

            if (checkedCount > 0) {
                timelineList.clearChoices();
                updateSelectionOverlay();
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A volume key consumed on key down is also consumed on key up whenever an action is
        // mapped.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (volumeUpKeyAction != 0) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (volumeDownKeyAction != 0) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public boolean onLongClick(View view) {
        int viewId = view.getId();

        // A long press on refresh clears the list and reloads it from scratch, but only when no
        // load or cache read is running.
        if (viewId == R.id.MenuRefreshButton && refreshTask == null && cacheLoadTask == null) {
            forceRefresh();

            return true;
        } else {
            return false;
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onMenuItemSelected(int,
     * android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        // Item ids come from onPrepareOptionsMenu: 2 retweets, 3 favorites, 4 lists, 5 search, 6
        // home, 8 profile, 9 following, 10 followers, 11 user search, 12 show user, 13 blocks, 14
        // settings, 15 rate limit, 16 status, 17 about, 18 supporters, and 101 and up plugins.
        if (itemId == 3) {
            Intent intent = new Intent(this, Favorites.class);
            intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
            startActivity(intent);
        } else if (itemId == 8) {
            Intent intent = new Intent(this, UserTimeline.class);
            intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
            startActivity(intent);
        } else if (itemId == 14) {
            startActivity(new Intent(this, Settings.class));
        } else if (itemId == 5) {
            startActivity(new Intent(this, SearchTimeline.class));
        } else if (itemId == 11) {
            startActivity(new Intent(this, UserSearchTimeline.class));
        } else if (itemId == 12) {
            startActivity(new Intent(this, ShortcutUser.class));
        } else if (itemId == 13) {
            if (TwitterEndpoints.usesApi11()) {
                startActivity(new Intent(this, BlocksList.class));
            } else {
                startActivity(new Intent(this, Blocking.class));
            }
        } else if (itemId == 6) {
            Intent intent = new Intent(this, Home.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        } else if (itemId == 4) {
            Intent intent = new Intent(this, ListSubscriptions.class);
            intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
            if (listsCache.loaded) {
                intent.putExtra("jp.r246.twicca.LISTS", listsCache.items);
            }
            startActivityForResult(intent, 100002);
        } else if (itemId == 2) {
            if (TwitterEndpoints.usesApi11()) {
                startActivity(new Intent(this, YourTweetsRetweetedTimeline.class));
            } else {
                startActivity(new Intent(this, RetweetsByOthersTimeline.class));
            }
        } else if (itemId == 9) {
            Intent intent = new Intent(this, Following.class);
            intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
            startActivity(intent);
        } else if (itemId == 10) {
            Intent intent = new Intent(this, Followers.class);
            intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
            startActivity(intent);
        } else if (itemId == 15) {
            RateLimitMonitor rateLimit = RateLimitMonitor.getInstance();

            String message = getString(R.string.REMAINING_API)
                    .replace("%%remaining%%",
                            String.valueOf(rateLimit.remaining))
                    .replace("%%limit%%",
                            String.valueOf(rateLimit.limit));
            // resetTime is in seconds, so it is multiplied by 1000 for Date. The hour and minute
            // are local time, zero-padded by the 00 pattern, so 9:05 shows as 09:05.
            Date resetTime = new Date(rateLimit.resetTime * 1000L);

            int hour = resetTime.getHours();
            int minute = resetTime.getMinutes();
            DecimalFormat formatter = new DecimalFormat("00");

            message = message.replace("%%reset%%", formatter.format(hour)
                    + ":" + formatter.format(minute));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            result = false;
        } else if (itemId == 16) {
            startActivity(new Intent(this, TwitterStatus.class));
        } else if (itemId == 17) {
            startActivity(new Intent(this, AboutTwicca.class));
        } else if (itemId == 18) {
            startActivity(new Intent(this, Shopping.class));
        } else if (itemId >= 101) {
            try {
                // Twicca Pluginsのメニューの処理
                int indexOfPlugin = itemId - 101;
                if (currentUser.hasAccount()) {
                    AccountInfo accountInfo = (AccountInfo) pluginList
                            .get(indexOfPlugin);
                    Tweet user = this.currentUser.account;

                    Intent intent = TwiccaIntent.createShowUserIntent(user, user);
                    intent.setComponent(new ComponentName(accountInfo.location,
                            accountInfo.url));

                    try {
                        startActivity(intent);
                        // A started plugin returns false at once. When the plugin activity is
                        // missing, a toast is shown instead.
                        return false;
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.TWICCA_PLUGIN_NOT_FOUND,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                result = false;
            } catch (ArrayIndexOutOfBoundsException e) {
                Toast.makeText(this, R.string.TWICCA_PLUGIN_NOT_FOUND,
                        Toast.LENGTH_SHORT).show();
                result = false;
            }
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // State is saved only when the activity is finishing. The latest id becomes the top row's
        // id, and a running load is cancelled.
        if (this.isFinishing()) {
            timelineAdapter.notifyDataSetChanged();

            // 終了や別タイムラインへの切り替え前にスクロールを一番上にする
            if (moveToTopOnSwitch) {
                timelineState.setScrollPosition(0);
            }
            if (timelineAdapter.getCount() > 0) {
                Tweet tweet = timelineAdapter.getTweet(0);
                timelineState.setLatestId(tweet.tweetId);
            }
            timelineState.save();

            // TimelineLoadTask を終了
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every open, so plugin entries and the rate limit item follow the
        // current account and API.
        menu.clear();

        menu.add(0, 2, 0, R.string.RETWEETS).setIcon(
                R.drawable.ic_menu_retweets);
        menu.add(0, 3, 0, R.string.FAVORITES).setIcon(
                R.drawable.ic_menu_favorite);
        menu.add(0, 4, 0, R.string.LISTS).setIcon(
                R.drawable.ic_menu_lists);
        menu.add(0, 6, 0, R.string.HOME).setIcon(
                R.drawable.ic_menu_home);
        menu.add(0, 5, 0, R.string.SEARCH).setIcon(
                R.drawable.ic_menu_search);
        SubMenu subMenu = menu.addSubMenu(0, 7, 0, R.string.MORE)
                .setIcon(R.drawable.ic_menu_more);

        subMenu.add(0, 14, 0, R.string.SETTINGS);
        subMenu.add(0, 8, 0, R.string.PROFILE);
        subMenu.add(0, 9, 0, R.string.FOLLOWING);
        subMenu.add(0, 10, 0, R.string.FOLLOWERS);
        // Twicca Pluginのサポート
        if (currentUser.hasAccount()) {
            Tweet account = currentUser.account;
            Intent intent = TwiccaIntent.createShowUserIntent(account, account);
            pluginList = TwiccaIntent.queryPluginActivities(this, intent);
            if (pluginList != null) {
                for (int i = 0, k = pluginList.size(); i < k; i++) {
                    AccountInfo accountInfo = (AccountInfo) pluginList.get(i);
                    subMenu.add(0, 101 + i, 0, accountInfo.name);
                }
            }
        }
        subMenu.add(0, 11, 0, R.string.USER_SEARCH);
        subMenu.add(0, 12, 0, R.string.SHOW_USER_DIRECTLY);
        subMenu.add(0, 13, 0, R.string.BLOCKING_USERS);
        // The rate limit entry is offered only when TwitterEndpoints.usesApi11() is false.
        if (!TwitterEndpoints.usesApi11()) {
            subMenu.add(0, 15, 0, R.string.SHOW_API_RATE_LIMITING);
        }
        subMenu.add(0, 17, 0, R.string.ABOUT_TWICCA);
        subMenu.add(0, 18, 0, R.string.TWICCA_SUPPORTERS);

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart() {
        super.onRestart();

        // Once set, refreshOnSwitch no longer triggers fetches in onLoaded or reloadTimeline.
        this.restarted = true;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reloads the signed-in screen name into the adapter on every resume.
        this.timelineAdapter.reloadUserScreenName();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the timeline state is written here; the view hierarchy state is not added to
        // outState.
        timelineState.save();
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView
     * , int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Pages older tweets once the last row comes within pageSize / 2 rows of the first visible
        // row. For example, with 60 rows and pageSize 50, the load starts when the first visible
        // position reaches 35. It waits while any load runs.
        if (isActive()
                && ((totalItemCount > 0)
                        && this.autoPager
                        && this.hasMoreItems
                        && (this.refreshTask == null) && (this.cacheLoadTask == null))) {
            if ((totalItemCount - firstVisibleItem) <= (this.pageSize / 2)) {
                // ページング可能ならば読み込む
                loadOlder();
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android
     * .widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // The position is stored only when scrolling stops, so reloads and key navigation
            // start from the last settled view.
            timelineState.setScrollPosition(timelineList
                    .getFirstVisiblePosition());
        }
    }

    @Override
    public boolean onSearchRequested() {
        // A search key with an action mapped returns false after running it; with 0 mapped it
        // returns true.
        if (handleKeyCommand(searchKeyAction)) {
            return false;
        }
        return true;
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged
     * (android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // 通知対象の変更を監視
        if ("notification.target.refresh.home".equals(key)
                || "notification.target.refresh.mentions".equals(key)
                || "notification.target.refresh.direct_messages".equals(key)) {
            // Same defaults and bits as onStart: home off, mentions and direct messages on, giving
            // 1, 2 and 4.
            boolean notifyHome = prefs.getBoolean(
                    "notification.target.refresh.home", false);
            boolean notifyMentions = prefs.getBoolean(
                    "notification.target.refresh.mentions", true);
            boolean notifyDms = prefs.getBoolean(
                    "notification.target.refresh.direct_messages", true);

            int notifyTargets = 0;
            if (notifyHome) {
                notifyTargets |= 1;
            }
            if (notifyMentions) {
                notifyTargets |= 2;
            }
            if (notifyDms) {
                notifyTargets |= 4;
            }
            notificationTargets = notifyTargets;
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    public final void onStart() {
        super.onStart();

        // ハードウェアキーボードの状態を記録する
        hardKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;

        if (isLoggedIn()) {
            // The preference value is an index into the resource array, not a count. Index 0 is
            // the default.
            pageSize = getResources().getIntArray(
                    R.array.MAX_TWEETS_WHEN_DOWNLOAD_VALUE)[prefs.getInt(
                    "timeline.max_download_num", 0)];
            autoPager = prefs
                    .getBoolean("timeline.use_auto_pager", true);
            moveToTopOnSwitch = prefs.getBoolean(
                    "timeline.move_to_top_when_switch_timeline", true);
            refreshOnSwitch = prefs.getBoolean(
                    "timeline.get_new_tweets_when_switch_timeline", false);
            scrollPositionMode = prefs.getInt(
                    "timeline.scroll_position_refreshing", 0);
            autoPagerAlways = prefs.getBoolean(
                    "timeline.use_auto_pager.always", false);
            changeColorOnRead = prefs.getBoolean(
                    "timeline.change_color_on_read", true);
            volumeUpKeyAction = prefs.getInt("button.volume_up", 1);
            volumeDownKeyAction = prefs.getInt("button.volume_down", 2);
            searchKeyAction = prefs.getInt("button.search", 9);
            cameraKeyAction = prefs.getInt("button.camera", 8);

            // 通知ポーリングの対象
            boolean notifyHome = prefs.getBoolean(
                    "notification.target.refresh.home", false);
            boolean notifyMentions = prefs.getBoolean(
                    "notification.target.refresh.mentions", true);
            boolean notifyDms = prefs.getBoolean(
                    "notification.target.refresh.direct_messages", true);

            // キャッシュの有効期限
            cacheLifetime = prefs.getInt("cache.lifetime", 4);

            int notifyTargets = 0;
            if (notifyHome) {
                notifyTargets |= 1;
            }
            if (notifyMentions) {
                notifyTargets |= 2;
            }
            if (notifyDms) {
                notifyTargets |= 4;
            }
            notificationTargets = notifyTargets;

            // Adapterに反映する
            timelineAdapter.setHighlightEnabled(changeColorOnRead);

            // 保存検索の読み込み
            if (savedSearchesCache.loaded == false) {
                savedSearchesCache.clear();
                savedSearchesTask = new SavedSearchesLoadTask(this, OAuthSigner.create());
                savedSearchesTask.execute(new String[0]);
            }

            // リストの読み込み
            if (listsCache.loaded == false) {
                listsCache.reset();
                listsTask = new ListsLoadTask(this, OAuthSigner.create());
                listsTask.execute(new String[] { getScreenName() });
            }

            // 自分の情報を読み込み
            if (!currentUser.hasAccount()) {
                new UserLookupTask(this, OAuthSigner.create())
                        .execute(new String[] { getScreenName() });
            }

            // 複数アカウントのサポート
            boolean enabled = prefs
                    .getBoolean("experimentals.multiple_account", false);
            // The account switch button appears only with more than one stored account and the
            // experimental multiple-account preference on.
            if (accountManager.count() > 1 && enabled) {
                accountButton.setVisibility(View.VISIBLE);
                accountButton.setText("@" + getScreenName());
            } else {
                accountButton.setVisibility(View.GONE);
            }

            timelineAdapter.notifyDataSetChanged();

            // Runs after every preference has been read, because reloadTimeline and the loads it
            // starts use pageSize, the auto-pager flags and refreshOnSwitch.
            reloadTimeline();
        } else {
            // Logged out: the loading and read-more rows are hidden and paging stops.
            headerLoading.setVisibility(View.GONE);
            footerLoading.setVisibility(View.GONE);
            readMoreFooter.setVisibility(View.GONE);
            this.hasMoreItems = false;
        }

        updateSelectionOverlay();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    protected OAuthSigner buildSinceParams() {
        int listCount = timelineAdapter.getCount();
        OAuthSigner signer = OAuthSigner.create();
        signer.addParameter("count", String.valueOf(pageSize));
        signer.addParameter("include_entities", "t");
        if (listCount != 0) {
            // since_id is the latest id minus 1, so the latest known tweet comes back too. For
            // example, latest id 1000 gives since_id 999. When the oldest fetched tweet equals row
            // 0, the ranges connect; otherwise a gap marker is inserted. An empty list sends no
            // since_id.
            signer.addParameter("since_id", String.valueOf(timelineState.getLatestId() - 1));
        }
        return signer;
    }

    protected OAuthSigner buildMaxIdParams() {
        int listCount = timelineAdapter.getCount();
        OAuthSigner signer = OAuthSigner.create();
        signer.addParameter("count", String.valueOf(pageSize));
        signer.addParameter("include_entities", "t");
        if (listCount != 0) {
            // max_id is the oldest shown id minus 1, so the page starts just below the last row
            // and every fetched tweet can be appended.
            signer.addParameter("max_id", String.valueOf(timelineAdapter
                    .getItemId(listCount - 1) - 1));
        }
        return signer;
    }

    /**
     * Subclasses can return a different adapter; onCreate calls this once.
     */
    protected TimelineAdapter createAdapter() {
        return new TweetAdapter(this, getTimelineType());
    }

    public void reloadTimeline() {
        // The state is recreated from storage, so values saved while away, such as the read id,
        // take effect.
        timelineState = createScrollState();

        if (timelineAdapter.getCount() > 0) {
            timelineAdapter.notifyDataSetChanged();

            // Same order as in onLoaded: a post-triggered reload wins, then refreshOnSwitch on a
            // first start; otherwise the stored scroll position is restored and the footer rows
            // are redrawn.
            if (prefs
                    .getBoolean("status_update.refresh_after_post", false)
                    && prefs.getBoolean("timeline.force_reload", false)) {
                prefsEditor.putBoolean("timeline.force_reload", false)
                        .commit();

                overlayMenu.setVisibility(View.GONE);

                loadNewer();
                return;
            }

            try {
                // The stored position is restored only when the list does not have focus.
                if (!timelineList.hasFocus()) {
                    timelineList.setSelection(timelineState.getScrollPosition());
                }
            } catch (Exception e) {
            }

            if (refreshOnSwitch && !this.restarted) {
                overlayMenu.setVisibility(View.GONE);

                loadNewer();
                return;
            } else {
                timelineList.requestLayout();
                headerLoading.setVisibility(View.GONE);
                footerLoading.setVisibility(View.GONE);
                if (autoPager && hasMoreItems) {
                    readMoreFooter.setVisibility(View.GONE);
                } else {
                    readMoreFooter.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With no rows, the per-account cache file is read if it exists; otherwise newer
            // tweets are fetched. The refresh button stays disabled until onLoaded runs.
            overlayMenu.setVisibility(View.GONE);

            File cacheFile = getCacheFile();

            if (cacheFile != null) {
                // ユーザの ID を getCacheFile() で取得できるファイル名に追加
                long uid = getSharedPreferences("twicca", MODE_PRIVATE)
                        .getLong("account.user.id", -1);
                if (uid > 0) {
                    cacheFile = new File(cacheFile.getParent(), cacheFile
                            .getName()
                            + "." + String.valueOf(uid));
                }
            }

            if (cacheFile != null && cacheFile.exists()) {
                if (refreshButton != null) {
                    refreshButton.setEnabled(false);
                }

                headerLoading.setVisibility(View.GONE);
                footerLoading.setVisibility(View.GONE);
                readMoreFooter.setVisibility(View.GONE);

                cacheLoadTask = new CacheLoadTask(this, cacheFile);
                cacheLoadTask.execute(new String[0]);
            } else {
                loadNewer();
            }
        }

        updateSelectionOverlay();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#setTitle(int)
     */
    @Override
    public void setTitle(int titleId) {
        // Both setTitle overloads write to the custom title text instead of the window title.
        titleText.setText(getString(titleId));
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.app.Activity#setTitle(java.lang.CharSequence)
     */
    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    protected File getCacheFile() {
        // Null turns off both saving and loading the cache; subclasses return their own file.
        return null;
    }

    protected boolean isQuickPostEnabled() {
        return true;
    }

    protected void loadNewer() {
        // Before fetching, everything up to the latest id counts as read. For example, with latest
        // id 1000, the adapter's read limit and the stored read id become 1000, so only tweets
        // that arrive now are treated as unread.
        if (!(refreshTask != null || cacheLoadTask != null)) {
            if (refreshButton != null) {
                refreshButton
                        .setImageDrawable(ThemeAttributes.getThemeDrawable(
                                this, R.attr.buttonRefreshDisabled));
            }
            // Newer tweets use what 1 with value 0; the header spinner runs while they load.
            refreshTask = newLoadTask(buildSinceParams(),
                    1, 0);

            long latestId = this.timelineState.getLatestId();
            this.timelineAdapter.setMaxReadId(latestId);
            this.timelineAdapter.notifyDataSetChanged();
            this.timelineState.setReadId(latestId);
            this.timelineState.save();

            headerLoadingIcon.clearAnimation();
            rotateAnimation.reset();
            headerLoading.setVisibility(View.VISIBLE);
            headerLoadingIcon.startAnimation(rotateAnimation);
            footerLoading.setVisibility(View.GONE);
            readMoreFooter.setVisibility(View.GONE);

            refreshTask.execute(new String[] { getTimelineUrlPath() });
            showProgress();
        }
    }

    protected void loadOlder() {
        if (!(refreshTask != null || cacheLoadTask != null)) {
            if (refreshButton != null) {
                refreshButton
                        .setImageDrawable(ThemeAttributes.getThemeDrawable(
                                this, R.attr.buttonRefreshDisabled));
            }
            // Older tweets use what 2 with value 0, and the footer spinner is shown instead of the
            // header one.
            refreshTask = newLoadTask(buildMaxIdParams(),
                    2, 0);

            headerLoadingIcon.clearAnimation();
            rotateAnimation.reset();
            headerLoading.setVisibility(View.GONE);
            footerLoading.setVisibility(View.VISIBLE);
            headerLoadingIcon.startAnimation(rotateAnimation);
            readMoreFooter.setVisibility(View.GONE);
            timelineList.requestLayout();

            refreshTask.execute(new String[] { getTimelineUrlPath() });
            showProgress();
        }
    }

    protected void forceRefresh() {
        // Clearing the adapter first makes buildSinceParams leave out since_id, and makes the
        // newer-tweets merge keep every fetched tweet as a first load.
        if (refreshTask == null && cacheLoadTask == null) {
            headerLoadingIcon.clearAnimation();
            rotateAnimation.reset();
            headerLoading.setVisibility(View.VISIBLE);
            headerLoadingIcon.startAnimation(rotateAnimation);
            footerLoading.setVisibility(View.GONE);
            readMoreFooter.setVisibility(View.GONE);
            timelineList.requestLayout();

            this.timelineAdapter.clear();
            this.timelineAdapter.notifyDataSetChanged();
            loadNewer();
        }
    }

    public final void hideLoadingViews() {
        // Fills the bar before fading it. onAnimationEnd hides it once fadeOutProgressAnimation
        // ends.
        progressBar.setProgress(10000);
        progressBar.clearAnimation();
        progressBar.startAnimation(fadeOutProgressAnimation);
    }

    public final void hideRefreshIndicator() {
        // Used on failure and cancel. The bar is emptied instead of filled, then faded and hidden
        // by the same animation.
        progressBar.setProgress(0);
        progressBar.clearAnimation();
        progressBar.startAnimation(fadeOutProgressAnimation);
    }
}
