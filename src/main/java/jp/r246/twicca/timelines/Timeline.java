/*
 * Base activity for a scrolling status timeline: subclasses supply the API URL, layout, header
 * view, position store and loader task, and this class drives loading, merging, selection and
 * navigation. Loads start from loadNewer, loadOlder, a placeholder tap or restoreTimeline, and
 * each is refused while currentTask or localLoadTask is set, so only one runs at a time. Results
 * come back through onTimelineLoaded or onRefreshFinished, which merge statuses into the adapter,
 * trim it, choose a scroll position and persist it through positionStore. Gaps between fetched
 * ranges are marked by placeholder Status rows whose screenName is null. Selection uses the
 * ListView's multiple-choice state, mirrored by an overlay bar, and the selected statuses go to a
 * dialog activity whose result edits the adapter in place.
 */
package jp.r246.twicca.timelines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeUtils;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.TwiccaIntent;
import jp.r246.twicca.about.AboutTwicca;
import jp.r246.twicca.base.activity.TwiccaAuthenticatedActivity;
import jp.r246.twicca.billing.Shopping;
import jp.r246.twicca.blocks.Blocking;
import jp.r246.twicca.blocks.BlocksList;
import jp.r246.twicca.data.accounts.AccountManager;
import jp.r246.twicca.data.lists.ListCache;
import jp.r246.twicca.data.lists.ListsListener;
import jp.r246.twicca.data.lists.ListsLoadTask;
import jp.r246.twicca.data.profile.IntentManager;
import jp.r246.twicca.directmessages.DirectMessageInbox;
import jp.r246.twicca.favorites.Favorites;
import jp.r246.twicca.friendships.Followers;
import jp.r246.twicca.friendships.Following;
import jp.r246.twicca.http.ApiRequest;
import jp.r246.twicca.lists.model.UserList;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscriptions.ListSubscriptions;
import jp.r246.twicca.plugins.PluginInfo;
import jp.r246.twicca.polling.PollingService;
import jp.r246.twicca.ratelimit.ApiRateLimit;
import jp.r246.twicca.retweets.RetweetsByOthersTimeline;
import jp.r246.twicca.retweets.YourTweetsRetweetedTimeline;
import jp.r246.twicca.savedsearches.SavedSearch;
import jp.r246.twicca.savedsearches.SavedSearches;
import jp.r246.twicca.savedsearches.SavedSearchesListener;
import jp.r246.twicca.savedsearches.SavedSearchesTask;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.settings.Settings;
import jp.r246.twicca.settings.SettingsAccountManage;
import jp.r246.twicca.shortcuts.ShortcutUser;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.cache.CacheListener;
import jp.r246.twicca.timelines.cache.CacheSaveTask;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import jp.r246.twicca.timelines.error.LoadError;
import jp.r246.twicca.timelines.list.Status;
import jp.r246.twicca.timelines.list.StatusAdapter;
import jp.r246.twicca.timelines.list.TimelineAdapter;
import jp.r246.twicca.timelines.state.PositionStore;
import jp.r246.twicca.timelines.storage.FileLoadTask;
import jp.r246.twicca.timelines.storage.LoadListener;
import jp.r246.twicca.timelines.storage.LocalLoadTask;
import jp.r246.twicca.timelines.storage.StatusDialogListener;
import jp.r246.twicca.twitterstatus.TwitterStatus;
import jp.r246.twicca.users.UserListener;
import jp.r246.twicca.users.UserLoadTask;
import jp.r246.twicca.users.UserSearchTimeline;
import jp.r246.twicca.users.UserTimeline;
import jp.r246.twicca.util.ActiveAccount;
import jp.r246.twicca.util.KeyUtils;

public abstract class Timeline extends TwiccaAuthenticatedActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
	View.OnLongClickListener, Animation.AnimationListener, AbsListView.OnScrollListener,
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ListsListener,
	SavedSearchesListener, TimelineLoaderListener, StatusDialogListener, LoadListener,
	CacheListener, UserListener
{
	/**
	 * Running network load. While it is non-null, every new load request is refused; it is cleared
	 * by onTimelineLoaded, onLoadCancelled, onLoadError or a cancel tap.
	 */
	protected TimelineLoader currentTask;
	protected SavedSearchesTask savedSearchesTask;
	/**
	 * Icon cache writer. onRefreshFinished starts a new one only while this is null, and
	 * onCacheSaved clears it.
	 */
	protected CacheSaveTask cacheTask;
	protected ListsLoadTask listsTask;

	// Views
	protected ListView listView;
	/**
	 * Spinner images inside the top and bottom loading rows; both share rotateAnimation, restarted
	 * whenever a load begins.
	 */
	protected ImageView headerLoadingImage;
	protected ImageView footerLoadingImage;
	protected TextView overlayInformation;
	protected LinearLayout headerLoading;
	protected LinearLayout footerLoading;
	/**
	 * Tap-to-load-older footer, shown whenever the auto pager will not fetch older rows by itself.
	 */
	protected LinearLayout readMoreFooter;
	/**
	 * Selection bar. Its visibility is normally switched only when fadeInAnimation starts or
	 * fadeOutAnimation ends, with a few direct hides after loads and dialog results.
	 */
	protected RelativeLayout overlayMenu;

	// Animations
	protected Animation rotateAnimation;
	protected Animation fadeInAnimation;
	protected Animation fadeOutAnimation;
	/**
	 * A separate fade instance for the progress bar, so onAnimationEnd can tell it apart from the
	 * overlay fade and hide only the bar.
	 */
	protected Animation progressFadeOut;

	// Adapter
	protected TimelineAdapter adapter;

	// Dialogs
	protected AlertDialog selectionDialog;

	// Others
	protected ListCache listManager;
	protected IntentManager intentManager;

	private TextView titleText;
	private ProgressBar progressBar;
	private RelativeLayout titleContainer;
	private RadioButton quoteReplyButton;
	/**
	 * Per-account timeline file task; loadFromCache cancels any previous one before starting
	 * another, and onFileTaskFinished clears it.
	 */
	private FileLoadTask fileLoadTask;
	/**
	 * Startup read of the cached timeline file. While non-null it blocks network loads exactly
	 * like currentTask.
	 */
	private LocalLoadTask localLoadTask;
	private SavedSearches savedSearches;
	private Button accountButton;
	private AccountManager accountManager;
	/**
	 * Rebuilt on each onPrepareOptionsMenu; plugin menu ids from 101 upward index into it in the
	 * same order.
	 */
	private ArrayList pluginList;

	/**
	 * Used as the request count, as the number of rows kept below the scroll position when
	 * trimming, and halved as the auto-pager trigger distance.
	 */
	protected int maxTweetsPerLoad;
	protected boolean autoPager;
	protected boolean moveToTopOnSwitch;
	protected boolean refreshOnSwitch;
	protected int quoteFormat;
	/**
	 * 0 jumps to the top, 1 to the last read status, 2 keeps the visible row, as handled in
	 * onTimelineLoaded.
	 */
	protected int scrollPositionMode;
	protected boolean autoPagerAlways;
	protected boolean colorOnRead;
	/**
	 * Command numbers for hardware keys, dispatched through handleKeyCommand; 0 means no command
	 * is assigned.
	 */
	protected int volumeUpKey;
	protected int volumeDownKey;
	protected int searchKey;
	protected int cameraKey;
	/**
	 * Bit set built in onStart and onSharedPreferenceChanged: 1 home, 2 mentions, 4 direct
	 * messages. Zero turns off the polling kick after a load.
	 */
	protected int notificationTargets;
	protected int cacheLifetime;

	/**
	 * Set in onRestart so that returning to this activity does not trigger the refreshOnSwitch
	 * reload again.
	 */
	private boolean restarted = false;

	protected PositionStore positionStore;
	/**
	 * Whether scrolling near the end may auto-load older statuses; recomputed by
	 * updateAutoPagerState and cleared on cancel, error or an empty older page.
	 */
	protected boolean hasMoreItems = false;
	protected ImageView refreshButton;

	// 更新バーを表示
	private void showProgress()
	{
		// Starts from zero and drops any running fade, since completeProgress or resetProgress may
		// have left progressFadeOut in flight on the bar.
		progressBar.setProgress(0);
		progressBar.clearAnimation();
		progressBar.setVisibility(View.VISIBLE);
	}
	
	// 選択されているステータスの数を数える
	private int countSelected()
	{
		adapter.notifyDataSetChanged();
		listView.requestLayout();
		
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		if (checked != null)
		{
			int count = 0;
			for (short pos = 0; pos < checked.size(); pos++)
			{
				int position = checked.keyAt(pos);
				// SparseBooleanArray keeps entries with value false for rows that were unchecked,
				// so only true values are counted.
				if (checked.get(position)) count++;
			}
			return count;
		}
		else return 0;
	}
	
	// 自動ページャーで続きを読み込むかどうかを決める
	private void updateAutoPagerState()
	{
		// Auto-paging needs a non-empty adapter. With the always option any content enables it;
		// otherwise only when the oldest loaded status is newer than the last read one. Example:
		// last read id 900, bottom row id 950 gives hasMoreItems true; bottom row 880 gives false.
		int items = adapter.getCount();
		
		if (autoPager)
		{
			if (autoPagerAlways)
			{
				if (items > 0) hasMoreItems = true;
				else hasMoreItems = false;
			}
			else
			{
				if (items > 0)
				{
					long lastReadStatus = positionStore.getLastReadId();
					if (((Status) adapter.getItem(items - 1)).id > lastReadStatus)
					{
						hasMoreItems = true;
					}
					else
					{
						hasMoreItems = false;
					}
				}
				else
				{
					hasMoreItems = false;
				}
			}
		}
		else
		{
			hasMoreItems = false;
		}
	}
	
	// ステータスを表示
	private void showStatuses(ArrayList statuses)
	{
		showStatusDialog(statuses, getTimelineType());
	}
	
	// 各種キーを押したときの処理です
	private boolean handleKeyCommand(int command)
	{
		// 割り当てなし
		if (command == 0)
		{
			// Returning false for an unassigned command lets onKeyDown report the key as
			// unhandled; every other command, including unknown numbers, is consumed.
			return false;
		}
		// 画面を上にスクロールする
		else if (command == 1)
		{
			if (listView.getCount() > 0)
			{
				// Starts one row above the first visible one and walks up past rows the adapter
				// reports as disabled. Walking below the first row throws, which is caught and
				// turned into a jump to the top.
				int scrollTarget = listView.getFirstVisiblePosition() - 1;
				int headerViewCount = listView.getHeaderViewsCount();

				try
				{
					while (!adapter.isEnabled(scrollTarget - headerViewCount))
					{
						scrollTarget--;
					}
					listView.setSelection(scrollTarget + 1);
				}
				catch (Exception e)
				{
					listView.setSelection(0);
				}

				// 現在のスクロール位置を保存
				positionStore.setPosition(listView.getFirstVisiblePosition());
			}
			return true;
		}
		// 画面を下にスクロールする
		else if (command == 2)
		{
			if (listView.getCount() > 0)
			{
				int scrollTarget = listView.getFirstVisiblePosition();
				int headerViewCount = listView.getHeaderViewsCount();

				// While the first visible row is still a header, jumps by the header count;
				// otherwise advances one row. Example: two headers and first visible 0 gives
				// target 2. Running past the end while skipping disabled rows throws and is
				// ignored.
				if (headerViewCount > 1 && scrollTarget < headerViewCount)
				{
					scrollTarget += headerViewCount;
				}
				else
				{
					scrollTarget += 1;
				}
				try
				{
					while (!adapter.isEnabled(scrollTarget - headerViewCount))
					{
						scrollTarget++;
					}
				}
				catch (Exception e) { }

				listView.setSelection(scrollTarget + 1);

				// 現在のスクロール位置を保存
				positionStore.setPosition(listView.getFirstVisiblePosition());
			}
			return true;
		}
		// 画面の先頭へ移動する
		else if (command == 3)
		{
			if (listView.getCount() > 0)
			{
				// onCreate adds either two headers or four (blank, subclass header, blank, loading
				// header). With four, index count-2 is the blank after the subclass header, so the
				// top shows the timeline rather than the subclass header.
				if (listView.getHeaderViewsCount() > 2)
				{
					listView.setSelection(listView.getHeaderViewsCount() - 2);
				}
				else
				{
					listView.setSelection(0);
				}
			}
			return true;
		}
		// ステータス取得をキャンセルする
		else if (command == 4)
		{
			if (currentTask != null)
			{
				currentTask.cancel(true);
			}
			return true;
		}
		// ステータスを更新する
		else if (command == 5)
		{
			// Only layouts that contain a refresh button allow a key-driven refresh.
			if (refreshButton != null) loadNewer();
			return true;
		}
		// 続きを取得する
		else if (command == 6)
		{
			loadOlder();
			return true;
		}
		// ツイートを見ずにツイートする
		else if (command == 7)
		{
			Intent intent = new Intent(this, Send.class);
			intent.setAction(Intent.ACTION_SEND);
			startActivity(intent);
			return true;
		}
		// ツイートを見ずに写真を撮って投稿する
		else if (command == 8)
		{
			Intent intent = new Intent(this, Send.class);
			intent.putExtra("jp.r246.twicca.TAKE_PHOTO", true);
			intent.setAction(Intent.ACTION_SEND);
			startActivity(intent);
			return true;
		}
		// 検索をする
		else if (command == 9)
		{
			startActivity(new Intent(this, SearchTimeline.class));
			return true;
		}
		// リストを表示する
		else if (command == 10)
		{
			// リストの選択ダイアログを表示
			Intent i = new Intent(this, ListSubscriptions.class);
			i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
			// リストがキャッシュされているなら、それを渡す
			if (listManager.isLoaded())
			{
				i.putExtra("jp.r246.twicca.LISTS", listManager.getLists());
			}
			// The chosen list comes back through onActivityResult under request code 100002, which
			// opens that list's timeline.
			startActivityForResult(i, 100002);
			return true;
		}
		// RTされたツイートを表示する
		else if (command == 11)
		{
			startActivity(new Intent(this, RetweetsByOthersTimeline.class));
			return true;
		}
		// 最後のツイートへ移動する
		else if (command == 12)
		{
			if (listView.getCount() > 0)
			{
				listView.setSelection(listView.getCount() - listView.getHeaderViewsCount());
			}
			return true;
		}
		// 最後に読んだところに移動する
		else if (command == 13)
		{
			int items = adapter.getCount();

			if (items > 0)
			{
				// 先頭から調べていき、最後に読んだツイートを探す
				long lastRead = positionStore.getLastReadId();
				// Rows are ordered newest first, so the first row whose id is not above lastRead
				// is the last read status. Index 0 covers both "not found" and "top already read".
				// Otherwise the selection shows one row above it. Example: two headers and last
				// read at index 5 give selection 6.
				int lastReadPosition = 0;
				for (int i = 0; i < items; i++)
				{
					if (adapter.getStatus(i).id <= lastRead)
					{
						lastReadPosition = i;
						break;
					}
				}
				if (lastReadPosition == 0)
				{
					if (listView.getHeaderViewsCount() > 2)
					{
						listView.setSelection(listView.getHeaderViewsCount() - 2);
					}
					else
					{
						listView.setSelection(0);
					}
				}
				else
				{
					listView.setSelection(listView.getHeaderViewsCount() + lastReadPosition - 1);
				}
			}
			
			return true;
		}
		// デフォルト
		else
		{
			return true;
		}
	}

	/**
	 * ステータス読み込みの結果をタイムラインに反映します。
	 * type は取得の種類、requestId は続きを読み込んだ位置です。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onTimelineLoaded(int type, ArrayList statuses, int requestId)
	{
		// Cleared first so the guard in loadNewer and loadOlder is open again once this merge
		// completes.
		currentTask = null;
		// Maps icon URL to icon key for every fetched status and retweeted original. Keyed by URL,
		// so repeats collapse; handed to a CacheSaveTask after the merge.
		HashMap cache = new HashMap();

		// ステータスの読み込みに成功した場合
		int items = adapter.getCount();
		int statusItems = statuses.size();

		int previousFirstVisiblePosition;
		int newTimelinePosition;
		int cacheLoader = 0;

		boolean statusExists = true;

		// Full replace. Every fetched status is kept, since nothing is left to overlap with.
		if (type == 3)
		{
			// 読み込みが終了したら、今の全ステータスを捨てる
			int count = 0;
			adapter.clear();
			for (short i = 0; i < statusItems; i++)
			{
				Status item = (Status) statuses.get(i);
				adapter.insert(count++, item);
				adapter.notifyDataSetChanged();

				cache.put(item.iconUrl, KeyUtils.iconKey(item.iconUrl));
				if (item.retweetedStatus != null)
				{
					cache.put(item.retweetedStatus.iconUrl, KeyUtils.iconKey(item.retweetedStatus.iconUrl));
				}
			}
			listView.clearChoices();
			adapter.notifyDataSetChanged();
			updateSelectionOverlay();
			listView.setSelection(0);
			positionStore.setPosition(0);

			// The newest row updates the stored latest id only if it is larger, so the latest id
			// never moves backwards.
			if (statusItems > 0)
			{
				Status lastStatus = adapter.getStatus(0);
				long lastStatusId = positionStore.getLatestId();
				if (lastStatus.id > lastStatusId)
				{
					positionStore.setLatestId(lastStatus.id);
				}
			}
			positionStore.save();
		}
		// Type 1 prepends newer statuses. The request used since_id of latest id minus one, so a
		// contiguous result ends with the status already at the top; that duplicate is skipped by
		// inserting only statusItems - 1 rows.
		if (type == 1)
		{
			// 既存のステータスがあれば、ヘッダの分を考慮した位置にする
			if (items > 0)
			{
				previousFirstVisiblePosition = listView.getHeaderViewsCount() - 1;
			}
			else
			{
				previousFirstVisiblePosition = 0;
			}

			// 取得した最も古いステータスが既存の先頭と一致しなければ、間に取得漏れがある
			boolean hasGap;
			// Example: top row id 500, response ids 530, 520, 510 (the count ran out before 500),
			// so 510 differs from 500 and a gap remains.
			if (statusItems > 0 && items > 0 && adapter.getItemId(0) != ((Status) statuses.get(statusItems - 1)).id)
			{
				hasGap = true;
			}
			else
			{
				hasGap = false;
			}

			// 取得漏れがあれば、先頭に続き読み込み用の項目を入れる
			if (hasGap && statusItems > 0)
			{
				// The placeholder is inserted at 0 and then pushed down by the inserts below,
				// ending just under the oldest new status. Example: three fetched rows leave it at
				// index 3. All fetched rows are kept because none overlaps the old top.
				Status additionalItem = new Status();
				adapter.insert(0, additionalItem);
				adapter.notifyDataSetChanged();

				cacheLoader = statusItems;
			}
			else
			{
				cacheLoader = statusItems - 1;
			}

			// 先頭に挿入
			for (int i = 0; i < cacheLoader; i++)
			{
				Status item = (Status) statuses.get(i);
				adapter.insert(i, item);
				adapter.notifyDataSetChanged();

				cache.put(item.iconUrl, KeyUtils.iconKey(item.iconUrl));
				if (item.retweetedStatus != null)
				{
					cache.put(item.retweetedStatus.iconUrl, KeyUtils.iconKey(item.retweetedStatus.iconUrl));
				}
			}

			int newItems = adapter.getCount();
			int firstVisiblePosition = listView.getFirstVisiblePosition();

			// 更新後のスクロール位置を決める
			switch (scrollPositionMode)
			{
				case 0: // 先頭へ
					if (listView.getHeaderViewsCount() > 2)
					{
						newTimelinePosition = listView.getHeaderViewsCount() - 2;
					}
					else newTimelinePosition = 0;
					break;
				case 1: // 最後に読んだ位置へ
				
					// With an empty list before the load every row is new, so the top is used.
					if (items == 0)
					{
						newTimelinePosition = 0;
						break;
					}

					if (newItems > 0)
					{
						long lastReadStatus = positionStore.getLastReadId();
						int lastReadPosition = 0;
						for (int i = 0; i < newItems; i++)
						{
							if (adapter.getStatus(i).id <= lastReadStatus)
							{
								lastReadPosition = i;
								break;
							}
						}
						if (lastReadPosition == 0)
						{
							if (listView.getHeaderViewsCount() > 2)
							{
								newTimelinePosition = listView.getHeaderViewsCount() - 2;
							}
							else newTimelinePosition = 0;
						}
						else
						{
							newTimelinePosition = listView.getHeaderViewsCount() + lastReadPosition - 1;
						}
						listView.setSelection(newTimelinePosition);
					}
					else newTimelinePosition = 0;
					break;
				case 2: // 表示中の位置を保つ
					if (items == 0) newTimelinePosition = previousFirstVisiblePosition;
					else newTimelinePosition = firstVisiblePosition + statusItems;
					break;
				default:
					newTimelinePosition = 0;
					break;
			}

			// 保持する件数を超えた分を削除
			if (newItems > 0 && statusItems > 0 && newItems > maxTweetsPerLoad + newTimelinePosition)
			{
				for (int i = maxTweetsPerLoad + newTimelinePosition; i < newItems; i++)
				{
					adapter.remove(maxTweetsPerLoad + newTimelinePosition);
				}
			}

			// 先頭と末尾の続き読み込み用の項目を取り除く
			int remainingItems = adapter.getCount();
			if (remainingItems > 0 && adapter.getStatus(0).screenName == null)
			{
				adapter.remove(0);
			}
			if (remainingItems > 0)
			{
				// Re-read after a possible head removal so the tail index is current.
				remainingItems = adapter.getCount();
				if (adapter.getStatus(remainingItems - 1).screenName == null)
				{
					adapter.remove(remainingItems - 1);
				}
			}

			listView.clearChoices();
			adapter.notifyDataSetChanged();
			updateSelectionOverlay();
			listView.setSelection(newTimelinePosition);

			positionStore.setPosition(newTimelinePosition);
			if (remainingItems > 0)
			{
				// 最新のステータス ID を保存
				Status lastStatus = adapter.getStatus(0);
				long lastStatusId = positionStore.getLatestId();
				if (lastStatus.id > lastStatusId)
				{
					positionStore.setLatestId(lastStatus.id);
				}
			}
			positionStore.save();
		}
		else if (type == 4)
		{
			// Type 4 fills the gap at adapter index requestId. buildPagingParams set since_id just
			// below the row after the placeholder, so a result that closes the gap ends with that
			// existing row, which is what this compares.
			int lastPosition;

			// 取得した最も古いステータスが次の既存ステータスと一致しなければ、まだ取得漏れがある
			boolean hasGap;
			if (statusItems > 0 && items > 0)
			{
				// Example: placeholder at 10, row 11 id 900: a response ending in 900 closes the
				// gap, one ending in 910 leaves a gap.
				if (adapter.getItemId(requestId + 1) != ((Status) statuses.get(statusItems - 1)).id)
				{
					hasGap = true;
				}
				else hasGap = false;
			}
			else hasGap = false;

			// 続き読み込み用の項目を取り除く
			adapter.remove(requestId);
			adapter.notifyDataSetChanged();

			for (int i = 0; i < statusItems - 1; i++)
			{
				Status item = (Status) statuses.get(i);
				adapter.insert(requestId + i, item);
				adapter.notifyDataSetChanged();

				cache.put(item.iconUrl, KeyUtils.iconKey(item.iconUrl));
				if (item.retweetedStatus != null)
				{
					cache.put(item.retweetedStatus.iconUrl, KeyUtils.iconKey(item.retweetedStatus.iconUrl));
				}
			}

			// 取得漏れが残っている場合、最後に続き読み込み用の項目を入れる
			if (hasGap && statusItems > 1)
			{
				Status item = new Status();
				adapter.insert(requestId + statusItems - 1, item);
				adapter.notifyDataSetChanged();
			}

			items = adapter.getCount();
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			lastPosition = 0;

			// 更新後のスクロール位置を決める
			switch (scrollPositionMode)
			{
				// Modes 0 and 2 both keep the current first visible row; a mid-list fill never
				// jumps the list to the top.
				case 0:
					lastPosition = firstVisiblePosition;
					break;
				case 2:
					lastPosition = firstVisiblePosition;
					break;
				case 1: // 最後に読んだ位置へ
					if (items > 0)
					{
						long lastReadStatus = positionStore.getLastReadId();
						int lastReadPosition = 0;
						for (int i = 0; i < items; i++)
						{
							if (adapter.getStatus(i).id <= lastReadStatus)
							{
								lastReadPosition = i;
								break;
							}
						}
						// Unlike type 1, this keeps the raw adapter index of the last read status
						// with no header adjustment.
						lastPosition = lastReadPosition;
					}
					break;
			}

			// 設定された読み込み件数を超えていれば削除します。
			if (items > 0 && statusItems > 0 && items > (maxTweetsPerLoad + lastPosition))
			{
				for (int i = maxTweetsPerLoad + lastPosition; i < items; i++)
				{
					adapter.remove(maxTweetsPerLoad + lastPosition);
				}
			}

			// 先頭および末尾の続き読み込み用の項目を取り除きます。
			items = adapter.getCount();
			if (items > 0)
			{
				if (adapter.getStatus(0).screenName == null)
				{
					adapter.remove(0);
				}
				if (adapter.getStatus(items - 1).screenName == null)
				{
					adapter.remove(items - 1);
				}
			}

			listView.clearChoices();
			adapter.notifyDataSetChanged();
			updateSelectionOverlay();
			listView.setSelection(lastPosition);

			// 現在のスクロール位置を保存
			positionStore.setPosition(lastPosition);
			positionStore.save();
		}
		else if (type == 2)
		{
			// Type 2 appends older statuses at the tail. buildOlderParams used max_id one below
			// the bottom id, so nothing overlaps and every fetched row is kept.
			for (short i = 0; i < statusItems; i++)
			{
				Status item = (Status) statuses.get(i);
				adapter.add(item);
				adapter.notifyDataSetChanged();

				cache.put(item.iconUrl, KeyUtils.iconKey(item.iconUrl));
				if (item.retweetedStatus != null)
				{
					cache.put(item.retweetedStatus.iconUrl, KeyUtils.iconKey(item.retweetedStatus.iconUrl));
				}
			}
			statusExists = true;
			// An empty older page later hides the read-more footer and turns off auto-paging.
			if (statusItems == 0)
			{
				statusExists = false;
			}
		}

		updateAutoPagerState();

		// ユーザのキャッシュを更新
		if (cache.size() > 0)
		{
			// Saving is skipped when there is no user cache file.
			File cacheFile = getUserCacheFile();
			if (cacheFile != null)
			{
				cacheTask = new CacheSaveTask(this, cacheFile);
				cacheTask.execute(cache);
			}
		}

		// The stored time is a deadline: after a polling kick it is set one minute ahead, so a
		// kick happens at most once a minute across loads. Example: kick at t stores t + 60000 ms;
		// a load at t + 30 s sees a future deadline and skips.
		long lastTriggeredAt = preferences.getLong("notification.refresh.trigger_at_time", 0);
		// 通知の更新を起動し、その後1分間は起動しない
		if (notificationTargets > 0 && lastTriggeredAt < System.currentTimeMillis())
		{
			final Intent intent = new Intent(this, PollingService.class);
			intent.putExtra("target", notificationTargets);
			intent.putExtra("method", 1);
			startService(intent);

			editor.putLong("notification.refresh.trigger_at_time",
				System.currentTimeMillis() + (1000 * 60));
			editor.commit();
		}

		completeProgress();

		// Loading image control
		headerLoading.setVisibility(View.GONE);
		footerLoading.setVisibility(View.GONE);

		if (statusExists)
		{
			// The footer is hidden only when the auto pager will fetch older rows on its own.
			if (autoPager & hasMoreItems)
			{
				readMoreFooter.setVisibility(View.GONE);
			}
			else
			{
				readMoreFooter.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			readMoreFooter.setVisibility(View.GONE);
			hasMoreItems = false;
		}
		if (refreshButton != null)
		{
			refreshButton.setImageDrawable(ThemeUtils.getAttrDrawable(this, R.attr.buttonRefresh));
		}
		listView.requestLayout();

		// After every merge the adapter's statuses are handed to the per-account timeline file
		// task.
		loadFromCache();
	}

	/**
	 * ステータスダイアログを開きます。
	 * 
	 * @param statuses
	 *            表示するステータス
	 * @param timelineType
	 *            タイムラインのタイプ
	 */
	protected final void showStatusDialog(ArrayList statuses, int timelineType)
	{
		Intent intent = new Intent(this, StatusDialog.class);
		intent.putExtra("jp.r246.twicca.TIMELINE_TYPE", timelineType);

		// An empty list starts nothing. A single selection made without the overlay showing is
		// cleared straight away, and the scroll position is saved before leaving; the result
		// returns to onActivityResult under request code 100001.
		int selectedCount = statuses.size();
		if (selectedCount > 0)
		{
			intent.putExtra("jp.r246.twicca.STATUSES", statuses);

			if (selectedCount == 1 && overlayMenu.getVisibility() != View.VISIBLE)
			{
				listView.clearChoices();
				adapter.notifyDataSetChanged();
			}

			if (adapter.getCount() > 0)
			{
				positionStore.setPosition(listView.getFirstVisiblePosition());
				positionStore.save();
			}

			startActivityForResult(intent, 100001);
		}
	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		adapter.refresh();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		restarted = true;
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// 終了する場合
		if (isFinishing())
		{
			adapter.notifyDataSetChanged();

			if (moveToTopOnSwitch)
			{
				positionStore.setPosition(0);
			}

			// 終了時の記録
			if (adapter.getCount() > 0)
			{
				Status lastStatus = adapter.getStatus(0);
				positionStore.setLatestId(lastStatus.id);
			}
			positionStore.save();

			// 通信の中断
			if (currentTask != null)
			{
				currentTask.cancel(true);
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * android.widget.ListView.OnItemLongClickListener#onItemLongClick(android.
	 * widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id)
	{
		boolean checkboxState;
		int headerViewCount = listView.getHeaderViewsCount();
		Status selectStatus;

		// The click position counts header rows, so the adapter index subtracts the header count.
		// A placeholder returns false, leaving the long press unconsumed. Checked state is stored
		// under adapter indices, matching getSelectedStatuses.
		selectStatus = adapter.getStatus(position - headerViewCount);

		if (selectStatus.screenName != null)
		{
			if (position >= headerViewCount)
			{
				checkboxState = ((ListView) parent).isItemChecked(position - headerViewCount);
				((ListView) parent).setItemChecked(position - headerViewCount, !checkboxState);

				updateSelectionOverlay();
			}
		}
		else return false;

		return true;
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		boolean checkboxState;
		int headerViewCount = listView.getHeaderViewsCount();
		Status selectStatus;

		selectStatus = adapter.getStatus(position - headerViewCount);

		// 次のタイムラインリクエスト
		if (selectStatus.screenName == null)
		{
			// Placeholder tap: fetches the missing range as a type 4 load keyed by the
			// placeholder's adapter index; ignored while any load runs.
			if (currentTask != null || localLoadTask != null) return;

			((ListView) parent).clearChoices();

			int requestStatusId = position - headerViewCount;
			if (currentTask != null || localLoadTask != null)
			{
				return;
			}

			if (refreshButton != null)
			{
				refreshButton.setImageDrawable(ThemeUtils.getAttrDrawable(this, R.attr.buttonRefreshDisabled));
			}
			currentTask = createTask(buildPagingParams(requestStatusId), 4, requestStatusId);
                
			headerLoading.setVisibility(View.GONE);
			footerLoading.setVisibility(View.VISIBLE);
			footerLoading.requestLayout();
			readMoreFooter.setVisibility(View.GONE);

			listView.requestLayout();

			currentTask.execute(getApiUrl());

			showProgress();
		}
		else if (adapter.getCount() > 0)
		{
			checkboxState = ((ListView) parent).isItemChecked(position);
			((ListView) parent).setItemChecked(position, !checkboxState);
			((ListView) parent).setItemChecked(position - headerViewCount, !((ListView) parent).isItemChecked(position - headerViewCount));

			// If exactly one row is selected afterwards, the tapped row is forced checked;
			// otherwise tapping a checked row clears every choice and tapping an unchecked one
			// adds it. Any remaining selection opens the status dialog.
			if (countSelected() == 1)
			{
				if (!((ListView) parent).isItemChecked(position
					- headerViewCount))
				{
					((ListView) parent).setItemChecked(position - headerViewCount, true);
				}
			}
			else
			{
				if (((ListView) parent).isItemChecked(position - headerViewCount))
				{
					((ListView) parent).clearChoices();
					updateSelectionOverlay();
				}
				else
				{
					((ListView) parent).setItemChecked(position - headerViewCount, true);
				}
			}

			ArrayList statuses = getSelectedStatuses();

			if (statuses.size() > 0) showStatuses(statuses);
		}
	}

	/**
	 * 選択されているステータスをダイアログの引数で使えるようにリストにして返します。
	 * 
	 * @return 選択されているステータス
	 */
	protected final ArrayList getSelectedStatuses()
	{
		// Checked positions are adapter indices (see onItemClick), so they index the adapter
		// directly. SparseBooleanArray keys come out in ascending order, so statuses keep the
		// list's newest-first order.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		ArrayList statuses = new ArrayList();
		if (checked != null)
		{
			for (short pos = 0; pos < checked.size(); pos++)
			{
				int position = checked.keyAt(pos);

				if (checked.get(position))
				{
					statuses.add((Status) adapter.getItem(position));
				}
			}
		}

		return statuses;
	}

	/**
	 * 「選択」状態時、オーバーレイ部分にある情報表示部分のテキストを更新します。
	 */
	protected final void updateSelectionOverlay()
	{
		int selectedCount = countSelected();
		if (selectedCount == 0)
		{
			overlayInformation.setText("");
		}
		else if (selectedCount == 1)
		{
			// The resource text carries a %%num%% marker replaced by the count; one row and
			// several rows use different strings.
			overlayInformation.setText(getString(R.string.NUM_TWEET_SELECTED).replace(
				"%%num%%", String.valueOf(selectedCount)));
		}
		else
		{
			overlayInformation.setText(getString(R.string.NUM_TWEETS_SELECTED).replace(
				"%%num%%", String.valueOf(selectedCount)));
		}

		// Fades change visibility in onAnimationStart and onAnimationEnd; these checks avoid
		// restarting a fade when the overlay already has the target state.
		if (selectedCount <= 0)
		{
			if (overlayMenu.getVisibility() == View.VISIBLE)
			{
				overlayMenu.startAnimation(fadeOutAnimation);
			}
		}
		else
		{
			if (overlayMenu.getVisibility() != View.VISIBLE)
			{
				overlayMenu.startAnimation(fadeInAnimation);
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCacheSaved()
	{
		// The list is refreshed once icon keys are written.
		cacheTask = null;
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume and camera keys run their assigned commands; an unassigned one returns false, so
		// the event is reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return handleKeyCommand(volumeUpKey);
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			return handleKeyCommand(volumeDownKey);
		}
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			return handleKeyCommand(cameraKey);
		}
		// Back first clears an active selection; only with nothing selected does it reach the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (countSelected() > 0)
			{
				listView.clearChoices();
				updateSelectionOverlay();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Consumes the release of a volume key that has a command, pairing with onKeyDown.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP && volumeUpKey != 0)
			|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && volumeDownKey != 0))
		{
			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View view)
	{
		boolean result = false;
		int id = view.getId();
		if (id == R.id.MenuRefreshButton)
		{
			// Long pressing refresh clears the list and reloads from scratch, only while no load
			// is running.
			if (currentTask == null && localLoadTask == null)
			{
				forceRefresh();
				result = true;
			}
		}
		return result;
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onMenuItemSelected(int,
	 * android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Ids match those added in onPrepareOptionsMenu. Handled items return true, while the
		// rate-limit toast and plugin entries return false.
		int itemId = item.getItemId();
		boolean result = true;

		if (itemId == 3)
		{
			Intent intent = new Intent(this, Favorites.class);
			intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
			startActivity(intent);
		}
		else if (itemId == 8)
		{
			final Intent intent = new Intent(this, UserTimeline.class);
			intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
			startActivity(intent);
		}
		else if (itemId == 14)
		{
			startActivity(new Intent(this, Settings.class));
		}
		else if (itemId == 5)
		{
			startActivity(new Intent(this, SearchTimeline.class));
		}
		else if (itemId == 11)
		{
			startActivity(new Intent(this, UserSearchTimeline.class));
		}
		else if (itemId == 12)
		{
			startActivity(new Intent(this, ShortcutUser.class));
		}
		else if (itemId == 13)
		{
			if (ActiveAccount.isEnabled())
				startActivity(new Intent(this, BlocksList.class));
			else
				startActivity(new Intent(this, Blocking.class));
		}
		else if (itemId == 6)
		{
			Intent intent = new Intent(this, Home.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if (itemId == 4)
		{
			// リストの選択ダイアログを表示
			Intent i = new Intent(this, ListSubscriptions.class);
			i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());

			// リストがキャッシュされているなら、それを渡す
			if (listManager.isLoaded())
			{
				i.putExtra("jp.r246.twicca.LISTS", listManager.getLists());
			}
			startActivityForResult(i, 100002);
		}
		else if (itemId == 2)
		{
			if (ActiveAccount.isEnabled())
				startActivity(new Intent(this, YourTweetsRetweetedTimeline.class));
			else
				startActivity(new Intent(this, RetweetsByOthersTimeline.class));
		}
		else if (itemId == 9)
		{
			Intent intent = new Intent(this, Following.class);
			intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
			startActivity(intent);
		}
		else if (itemId == 10)
		{
			Intent intent = new Intent(this, Followers.class);
			intent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", getScreenName());
			startActivity(intent);
		}
		else if (itemId == 15)
		{
			// Shows the remaining calls, limit and reset time by replacing markers in the resource
			// text.
			ApiRateLimit rateLimit = ApiRateLimit.getInstance();
			int remaining = rateLimit.getRemaining();
			int limit = rateLimit.getLimit();
			String reset = rateLimit.getResetTime();
			Toast.makeText(
				this,
				getString(R.string.REMAINING_API)
					.replace("%%remaining%%", String.valueOf(remaining))
					.replace("%%limit%%", String.valueOf(limit))
					.replace("%%reset%%", reset), Toast.LENGTH_LONG).show();
			result = false;
		}
		else if (itemId == 16)
		{
			startActivity(new Intent(this, TwitterStatus.class));
		}
		else if (itemId == 17)
		{
			startActivity(new Intent(this, AboutTwicca.class));
		}
		else if (itemId == 18)
		{
			startActivity(new Intent(this, Shopping.class));
		}
		else if (itemId >= 101)
		{
			// プラグイン
			try
			{
				// Plugin ids start at 101 and map to pluginList in insertion order, so this
				// depends on the list built by the last onPrepareOptionsMenu. A plugin whose
				// activity cannot be started shows a toast.
				int index = itemId - 101;
				if (intentManager.hasStatus())
				{
					PluginInfo pluginInfo = (PluginInfo) pluginList.get(index);
					Status status = intentManager.getStatus();
					Intent intent = TwiccaIntent.createStatusIntent(status, status);
					intent.setComponent(new ComponentName(pluginInfo.packageName, pluginInfo.className));
				
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, R.string.TWICCA_PLUGIN_NOT_FOUND, Toast.LENGTH_SHORT).show();
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				Toast.makeText(this, R.string.TWICCA_PLUGIN_NOT_FOUND, Toast.LENGTH_SHORT).show();
			}
			result = false;
		}
		else
		{
			result = super.onMenuItemSelected(featureId, item);
		}

		return result;
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Rebuilt from scratch every time, so plugin entries and the rate-limit entry follow the
		// current state.
		menu.clear();

		MenuItem retweets = menu.add(0, 2, 0, R.string.RETWEETS);
		retweets.setIcon(R.drawable.ic_menu_retweets);
		MenuItem favorites = menu.add(0, 3, 0, R.string.FAVORITES);
		favorites.setIcon(R.drawable.ic_menu_favorite);
		MenuItem lists = menu.add(0, 4, 0, R.string.LISTS);
		lists.setIcon(R.drawable.ic_menu_lists);
		MenuItem home = menu.add(0, 6, 0, R.string.HOME);
		home.setIcon(R.drawable.ic_menu_home);
		MenuItem search = menu.add(0, 5, 0, R.string.SEARCH);
		search.setIcon(R.drawable.ic_menu_search);

		SubMenu more = menu.addSubMenu(0, 7, 0, R.string.MORE);
		more.setIcon(R.drawable.ic_menu_more);

		more.add(0, 14, 0, R.string.SETTINGS);
		more.add(0, 8, 0, R.string.PROFILE);
		more.add(0, 9, 0, R.string.FOLLOWING);
		more.add(0, 10, 0, R.string.FOLLOWERS);
		
		// プラグインを 101 番以降に追加
		if (intentManager.hasStatus())
		{
			Status status = intentManager.getStatus();
			Intent dummyIntent = TwiccaIntent.createStatusIntent(status, status);
			pluginList = TwiccaIntent.findPlugins(this, dummyIntent);
			if (pluginList != null)
			{
				int size = pluginList.size();
				for (int i = 0; i < size; i++)
				{
					more.add(0, 101 + i, 0, ((PluginInfo) pluginList.get(i)).label);
				}
			}
		}

		more.add(0, 11, 0, R.string.USER_SEARCH);
		more.add(0, 12, 0, R.string.SHOW_USER_DIRECTLY);
		more.add(0, 13, 0, R.string.BLOCKING_USERS);
		// The rate-limit entry is offered only when ActiveAccount is disabled.
		if (!ActiveAccount.isEnabled()) {
			more.add(0, 15, 0, R.string.SHOW_API_RATE_LIMITING);
		}
		more.add(0, 17, 0, R.string.ABOUT_TWICCA);
		more.add(0, 18, 0, R.string.TWICCA_SUPPORTERS);

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * jp.r246.twicca.savedsearches.SavedSearchesListener#onSavedSearchesLoaded
	 * (int, java.util.ArrayList)
	 */
	@Override
	public final void onSavedSearchesLoaded(int responseCode, ArrayList savedSearches)
	{
		savedSearchesTask = null;
		// Copies into the shared SavedSearches object and marks it loaded only on HTTP 200;
		// otherwise it is emptied, and onStart requests it again while it is not loaded.
		if (responseCode == 200)
		{
			this.savedSearches.clear();
			for (int i = 0, size = savedSearches.size(); i < size; i++)
			{
				this.savedSearches.add((SavedSearch) savedSearches.get(i));
			}
			this.savedSearches.setLoaded(true);
		}
		else
		{
			this.savedSearches.clear();
		}
	}

	/*
	 * (非 Javadoc)
	 * @
	 * android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android
	 * .widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			// The position is saved only when scrolling stops, not on every scroll callback.
			positionStore.setPosition(listView.getFirstVisiblePosition());
		}
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView
	 * , int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount)
	{
		if (!isActive()) return;

		// Auto-loads older rows when no more than half a page remains after the first visible row
		// and no load is running. Example: maxTweetsPerLoad 40, 100 rows, first visible 81: 19 is
		// at most 20, so loadOlder runs.
		if (!(totalItemCount > 0
			&& autoPager
			&& hasMoreItems
			&& currentTask == null
			&& localLoadTask == null
			&& totalItemCount - firstVisibleItem <= maxTweetsPerLoad / 2))
			return;

		// ステータスの追加読み込み
		loadOlder();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested()
	{
		// Returns the inverse of handleKeyCommand; no default search is started here in either
		// case.
		return !handleKeyCommand(searchKey);
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public final void onStart()
	{
		super.onStart();

		// Recorded again so onConfigurationChanged compares against the keyboard state at start.
		hardKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;

		if (isAuthenticated())
		{
			// The stored preference is an index into the resource array, not a count.
			int maxTweetList = preferences.getInt("timeline.max_download_num", 0);
			maxTweetsPerLoad = getResources().getIntArray(
				R.array.MAX_TWEETS_WHEN_DOWNLOAD_VALUE)[maxTweetList];
			autoPager = preferences.getBoolean("timeline.use_auto_pager", true);
			moveToTopOnSwitch = preferences.getBoolean(
				"timeline.move_to_top_when_switch_timeline", true);
			refreshOnSwitch = preferences.getBoolean(
				"timeline.get_new_tweets_when_switch_timeline", false);
			quoteFormat = preferences.getInt("status_update.qt_format.reply", 1);
			scrollPositionMode = preferences.getInt(
				"timeline.scroll_position_refreshing", 0);
			autoPagerAlways = preferences.getBoolean(
				"timeline.use_auto_pager.always", false);
			colorOnRead = preferences.getBoolean("timeline.change_color_on_read", true);
			volumeUpKey = preferences.getInt("button.volume_up", 1);
			volumeDownKey = preferences.getInt("button.volume_down", 2);
			searchKey = preferences.getInt("button.search", 9);
			cameraKey = preferences.getInt("button.camera", 8);

			boolean homeRefresh = preferences.getBoolean("notification.target.refresh.home", false);
			boolean mentionsRefresh = preferences.getBoolean("notification.target.refresh.mentions", true);
			boolean directMessagesRefresh = preferences.getBoolean("notification.target.refresh.direct_messages", true);
			this.cacheLifetime = preferences.getInt("cache.lifetime", 4);

			// 通知の更新対象のタイムラインをビットで保持する
			this.notificationTargets = 0;
			if (homeRefresh) this.notificationTargets |= 1;
			if (mentionsRefresh) this.notificationTargets |= 2;
			if (directMessagesRefresh) this.notificationTargets |= 4;

			adapter.setChangeColorOnRead(colorOnRead);
			// Saved searches and lists are fetched only while their shared caches are not loaded,
			// and the account's own status only while intentManager has none.
			if (!savedSearches.isLoaded())
			{
				savedSearches.clear();
				savedSearchesTask = new SavedSearchesTask(this, createRequest());
				savedSearchesTask.execute(new String[] { });
			}

			// リストがまだキャッシュされていないなら取得する
			if (!listManager.isLoaded())
			{
				listManager.clear();
				listsTask = new ListsLoadTask(this, createRequest());
				listsTask.execute(new String[] { getScreenName() });
			}

			// ユーザ属性取得
			if (!intentManager.hasStatus())
			{
				new UserLoadTask(this, createRequest()).execute(getScreenName());
			}

			boolean multipleAccount = preferences.getBoolean(
				"experimentals.multiple_account", false);
			int accountCount = accountManager.getAccountCount();
			// The account switch button appears only with more than one account and the
			// multiple-account option on.
			if (accountCount > 1 && multipleAccount)
			{
				accountButton.setVisibility(View.VISIBLE);
				accountButton.setText("@" + getScreenName());
			}
			else
			{
				accountButton.setVisibility(View.GONE);
			}

			adapter.notifyDataSetChanged();
			// Runs after the preferences above are read, since restoring uses refreshOnSwitch and
			// autoPager.
			restoreTimeline();
		}
		else
		{
			// Unauthenticated: no loads start and every loading and paging indicator is hidden.
			headerLoading.setVisibility(View.GONE);
			footerLoading.setVisibility(View.GONE);
			readMoreFooter.setVisibility(View.GONE);
			hasMoreItems = false;
		}

		updateSelectionOverlay();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100002)
		{
			// An OK result from the list chooser opens that list's timeline.
			if (resultCode == RESULT_OK)
			{
				Intent i = new Intent(this, ListTimeline.class);
				i.putExtra("jp.r246.twicca.LIST", (UserList) data.getSerializableExtra("jp.r246.twicca.LIST"));
				startActivity(i);
			}
		}
		else if (requestCode == 100001)
		{
			if (resultCode == RESULT_OK)
			{
				// お気に入りインテントの場合
				if ("jp.r246.twicca.ACTION_ADD_FAVORITE".equals(data.getAction()))
				{
					// The favorite flag is set on the matching adapter row, or on its inner
					// original for a retweet. Any exception ends the loop without further updates.
					ArrayList statuses = (ArrayList) data.getSerializableExtra("jp.r246.twicca.STATUSES");
					int size = statuses.size();
					try
					{
						for (int i = 0; i < size; i++)
						{
							long statusId = ((Status) statuses.get(i)).id;
							Status result = adapter.findById(statusId);
							if (result.retweetedStatus != null)
							{
								result.retweetedStatus.favorited = true;
							}
							else
							{
								result.favorited = true;
							}
						}
						loadFromCache();
					}
					catch (Exception e) { }
				}
				else if ("jp.r246.twicca.ACTION_REMOVE_FAVORITE".equals(data.getAction()))
				{
					ArrayList statuses = (ArrayList) data.getSerializableExtra("jp.r246.twicca.STATUSES");
					int size = statuses.size();
					try
					{
						for (int i = 0; i < size; i++)
						{
							long statusId = ((Status) statuses.get(i)).id;
							Status result = adapter.findById(statusId);
							if (result.retweetedStatus != null)
							{
								result.retweetedStatus.favorited = false;
							}
							else
							{
								result.favorited = false;
							}
						}
						loadFromCache();
					}
					catch (Exception e) { }
				}
				// ステータス削除インテントの場合
				// キャッシュを保存し直し、プロフィールも取得し直します。
				else if ("jp.r246.twicca.ACTION_DESTROY".equals(data.getAction()))
				{
					// A retweet row is replaced by its original status with a fresh cache key; any
					// other row is removed. The account's profile is reloaded afterwards.
					ArrayList statuses = (ArrayList) data.getSerializableExtra("jp.r246.twicca.STATUSES");
					try
					{
						for (int i = 0, size = statuses.size(); i < size; i++)
						{
							Status old = (Status) statuses.get(i);
							long oldId = old.id;
							if (old.retweetedStatus != null)
							{
								old.retweetedStatus.cacheKey = KeyUtils.statusKey(old.retweetedStatus);
								adapter.replace(oldId, old.retweetedStatus);
							}
							else
							{
								adapter.removeById(oldId);
							}
						}
						loadFromCache();
						new UserLoadTask(this, createRequest()).execute(new String[] { getScreenName() });
					}
					catch (Exception e) { }
				}
				// リツイートの場合
				// リツイートの場合は、ユーザプロフィールの更新はしません。
				else if ("jp.r246.twicca.ACTION_RETWEET".equals(data.getAction()))
				{
					Toast.makeText(this, R.string.SUCCESSFULLY_RETWEETED, Toast.LENGTH_SHORT).show();
				}

				// Any OK result from the status dialog ends the selection and hides the overlay
				// directly, without the fade.
				listView.clearChoices();
				listView.requestLayout();
				adapter.notifyDataSetChanged();
				overlayMenu.setVisibility(View.GONE);
			}
		}
		// Runs for every result, cancel included, so the overlay text matches the checked rows.
		updateSelectionOverlay();
	}

	/**
	 * 現在のタイムラインをキャッシュファイルに保存します。
	 * アカウントごとに別のファイルを使います。
	 */
	protected final void loadFromCache()
	{
		// A still-running file task is cancelled so only the latest snapshot is handed over. The
		// file name gets a "." plus account user id suffix when the stored id is positive,
		// matching the name restoreTimeline reads; example: user id 42 turns "name" into
		// "name.42".
		if (fileLoadTask != null) fileLoadTask.cancel(true);
		File cacheFile = getCacheFile();
		if (cacheFile != null)
		{
			long userId = getSharedPreferences(
				"twicca",
				MODE_PRIVATE).getLong("account.user.id", -1);
			if (userId > 0)
			{
				cacheFile = new File(cacheFile.getParent(), cacheFile.getName() + "." + String.valueOf(userId));
			}
			fileLoadTask = new FileLoadTask(this, cacheFile, adapter.getStatuses());
			fileLoadTask.execute(new String[] { });
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		final TwiccaApplication application = (TwiccaApplication) getApplication();
		// Opening a hardware keyboard starts a post: a reply to the selected statuses if any,
		// otherwise a new tweet. It needs the app-wide quick-post option and a subclass whose
		// isQuickPostEnabled returns true.
		if (application.isKeyboardQuickPostEnabled() && hardKeyboardHidden != configuration.hardKeyboardHidden
			&& configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
			&& isQuickPostEnabled())
		{
			if (getSelectedStatuses().size() > 0)
			{
				Send.reply(this, getSelectedStatuses());
			}
			else
			{
				final Intent intent = new Intent(this, Send.class);
				intent.setAction(Intent.ACTION_SEND);
				startActivity(intent);
			}
		}
		super.onConfigurationChanged(configuration);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		setupTheme();
		super.onCreate(icicle);

		// カスタムタイトルを使用する
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
		// requestWindowFeature has to come before setContentView for the custom title to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(getLayoutResource());
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		titleContainer = (RelativeLayout) findViewById(R.id.TitleContainer);
		titleContainer.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.ProgressHorizontal);
		titleText = (TextView) findViewById(R.id.TextTitle);
		titleText.setText(getTitle());

		// Created before the adapter, which is seeded below with its last read id.
		positionStore = createPositionStore();

		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// アニメーションの取得
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_menu_fadein);
		// The listener on all three fades lets onAnimationStart and onAnimationEnd switch overlay
		// and progress bar visibility.
		fadeInAnimation.setAnimationListener(this);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_menu_fadeout);
		fadeOutAnimation.setAnimationListener(this);
		progressFadeOut = AnimationUtils.loadAnimation(this, R.anim.alpha_menu_fadeout);
		progressFadeOut.setAnimationListener(this);

		// Header
		final View header = createHeaderView();
		final View blankView = inflater.inflate(R.layout.header_blank, null);
		final View timelineHeader = inflater.inflate(R.layout.timeline_header, null);
		headerLoading = (LinearLayout) timelineHeader.findViewById(R.id.TimelineHeaderLoading);
		headerLoading.setOnClickListener(this);
		headerLoading.setVisibility(View.GONE);
		headerLoadingImage = (ImageView) timelineHeader.findViewWithTag("loading");
		headerLoadingImage.startAnimation(rotateAnimation);

		// Footer
		final View timelineFooter = inflater.inflate(R.layout.timeline_footer, null);
		footerLoading = (LinearLayout) timelineFooter.findViewById(R.id.TimelineFooterLoading);
		footerLoading.setOnClickListener(this);
		footerLoading.setVisibility(View.GONE);
		readMoreFooter = (LinearLayout) timelineFooter.findViewById(R.id.TimelineFooterReadMore);
		readMoreFooter.setOnClickListener(this);
		readMoreFooter.setVisibility(View.GONE);
		footerLoadingImage = (ImageView) timelineFooter.findViewWithTag("loading");
		footerLoadingImage.startAnimation(rotateAnimation);

		listView = (ListView) findViewById(R.id.TimeLineContainer);
		adapter = createAdapter();
		adapter.setLastReadId(positionStore.getLastReadId());

		// サブクラスのヘッダがあれば、空白とともに追加する
		listView.addHeaderView(blankView, null, false);
		if (header != null)
		{
			listView.addHeaderView(header, null, false);

			final View headerBlank = inflater.inflate(R.layout.header_blank, null);
			listView.addHeaderView(headerBlank, null, false);
		}
		listView.addHeaderView(timelineHeader, null, false);
		listView.addFooterView(timelineFooter, null, false);

		listView.setAdapter(adapter);

		// Multiple-choice mode keeps checked positions, which feed countSelected and
		// getSelectedStatuses.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// ListViewのイベントリスナーをバインド
		listView.setOnScrollListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);

		findViewById(R.id.OverlayCancelButton).setOnClickListener(this);
		findViewById(R.id.OverlayShowStatusButton).setOnClickListener(this);

		refreshButton = (ImageView) findViewById(R.id.MenuRefreshButton);
		if (refreshButton != null)
		{
			refreshButton.setOnClickListener(this);
			refreshButton.setOnLongClickListener(this);
		}
		overlayMenu = (RelativeLayout) findViewById(R.id.OverlayMenu);
		overlayInformation = (TextView) findViewById(R.id.OverlayInformation);

		final AlertDialog.Builder selectionDialogBuilder = new AlertDialog.Builder(this);
		final LinearLayout selectionDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_tweet_selected, null);
		selectionDialogBuilder.setView(selectionDialogLayout);
		selectionDialog = selectionDialogBuilder.create();

		RadioButton tweetButton = (RadioButton) selectionDialogLayout.findViewById(R.id.Tweet);
		tweetButton.setOnClickListener(this);

		RadioButton replyButton = (RadioButton) selectionDialogLayout.findViewById(R.id.ReplySelected);
		replyButton.setOnClickListener(this);
		quoteReplyButton = (RadioButton) selectionDialogLayout.findViewById(R.id.QuoteReply);
		quoteReplyButton.setOnClickListener(this);

		ImageView twitterLogo = (ImageView) findViewById(R.id.TwitterLogo);
		twitterLogo.setOnClickListener(this);
		twitterLogo.setOnLongClickListener(this);

		this.savedSearches = SavedSearches.getInstance();
		this.listManager = ListCache.getInstance();
		this.intentManager = IntentManager.getInstance(this);

		// The listener only recomputes notificationTargets; other preferences are read again in
		// onStart.
		preferences.registerOnSharedPreferenceChangeListener(this);

		// アカウント切り替えボタン
		this.accountManager = AccountManager.getInstance(this);
		this.accountButton = (Button) findViewById(R.id.ButtonAccount);
		accountButton.setOnClickListener(this);

		// ハードキーボードの状態を記録
		hardKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;
	}

	@Override
	public final void onDataChanged()
	{
		adapter.notifyDataSetChanged();
	}

	/**
	 * 続き読み込み用の項目の前後のステータス ID から、取得のオプションを作成します。
	 * 
	 * @param position
	 *            続き読み込み用の項目の位置
	 * @return オプション
	 */
	protected ApiRequest buildPagingParams(int position)
	{
		// max_id is one below the row above the placeholder and since_id one below the row after
		// it, so the response covers the gap and repeats the row after it as the overlap check for
		// type 4. Example: placeholder at 5, row 4 id 1000, row 6 id 900 give max_id 999 and
		// since_id 899. A missing neighbour drops that bound.
		int items = adapter.getCount();
		ApiRequest params = createRequest();
		params.addParameter("count", String.valueOf(maxTweetsPerLoad));
		params.addParameter("include_entities", "t");
		if (position - 1 >= 0)
		{
			params.addParameter("max_id", String.valueOf(adapter.getItemId(position - 1) - 1L));
		}
		if (position + 1 < items)
		{
			params.addParameter("since_id", String.valueOf(adapter.getItemId(position + 1) - 1L));
		}
		return params;
	}

	protected boolean isQuickPostEnabled()
	{
		// Subclasses can return false to turn off keyboard quick post.
		return true;
	}

	protected void forceRefresh()
	{
		// The adapter is cleared before loadNewer, so buildRefreshParams omits since_id and the
		// newest page is fetched fresh.
		if (currentTask != null || localLoadTask != null) return;

		// 読み込み中の表示
		headerLoadingImage.clearAnimation();
		rotateAnimation.reset();
		headerLoading.setVisibility(View.VISIBLE);
		headerLoadingImage.startAnimation(rotateAnimation);
		footerLoading.setVisibility(View.GONE);
		readMoreFooter.setVisibility(View.GONE);

		listView.requestLayout();

		adapter.clear();
		adapter.notifyDataSetChanged();

		loadNewer();
	}

	@Override
	public final void onLoadCancelled()
	{
		// Hides both spinners and fades the progress bar out from zero.
		currentTask = null;
		// Loading image control
		headerLoading.setVisibility(View.GONE);
		footerLoading.setVisibility(View.GONE);
		resetProgress();
	}

	/**
	 * ステータスを上に取得します。
	 */
	protected void loadNewer()
	{
		// Refused while a network or local load is running.
		if (currentTask != null || localLoadTask != null) return;

		if (refreshButton != null)
		{
			refreshButton.setImageDrawable(ThemeUtils.getAttrDrawable(this, R.attr.buttonRefreshDisabled));
		}

		currentTask = createTask(buildRefreshParams(), 1, 0);

		// 最新のステータス ID を既読位置として記録
		final long currentItemId = positionStore.getLatestId();
		adapter.setLastReadId(currentItemId);
		adapter.notifyDataSetChanged();
		positionStore.setLastReadId(currentItemId);
		positionStore.save();

		// 読み込み中の表示
		headerLoadingImage.clearAnimation();
		rotateAnimation.reset();
		headerLoading.setVisibility(View.VISIBLE);
		headerLoadingImage.startAnimation(rotateAnimation);
		footerLoading.setVisibility(View.GONE);
		readMoreFooter.setVisibility(View.GONE);

		currentTask.execute(getApiUrl());

		showProgress();
	}

	/**
	 * 次のツイートを取得します。
	 */
	protected void loadOlder()
	{
		if (currentTask != null || localLoadTask != null) return;

		if (refreshButton != null)
		{
			refreshButton.setImageDrawable(ThemeUtils.getAttrDrawable(this, R.attr.buttonRefreshDisabled));
		}
		// Type 2 appends older rows; the footer spinner is shown instead of the header one.
		currentTask = createTask(buildOlderParams(), 2, 0);

		// 読み込み中の表示
		headerLoadingImage.clearAnimation();
		rotateAnimation.reset();
		headerLoading.setVisibility(View.GONE);
		footerLoading.setVisibility(View.VISIBLE);
		headerLoadingImage.startAnimation(rotateAnimation);
		readMoreFooter.setVisibility(View.GONE);

		listView.requestLayout();

		currentTask.execute(getApiUrl());

		showProgress();
	}

	/**
	 * ステータス更新に使用されるオプションを作成します。
	 * 
	 * @return オプション
	 */
	protected ApiRequest buildRefreshParams()
	{
		int items = adapter.getCount();
		ApiRequest params = createRequest();
		params.addParameter("count", String.valueOf(maxTweetsPerLoad));
		params.addParameter("include_entities", "t");
		// With rows present, since_id is the latest known id minus one, so that status comes back
		// again and type 1 uses it to detect a gap. Example: latest id 500 gives since_id 499. An
		// empty list requests the newest page without bounds.
		if (items != 0)
		{
			params.addParameter("since_id", String.valueOf(positionStore.getLatestId() - 1L));
		}
		return params;
	}
	
	/**
	 * 過去のステータス取得に使用されるオプションを作成します。
	 * 
	 * @return オプション
	 */
	protected ApiRequest buildOlderParams()
	{
		int items = adapter.getCount();
		ApiRequest params = createRequest();
		params.addParameter("count", String.valueOf(maxTweetsPerLoad));
		params.addParameter("include_entities", "t");

		// 最後にステータスが存在するなら、そのステータスの ID より古いものを取得します。
		if (items != 0)
		{
			// max_id is one below the bottom row's id, so the bottom row is not fetched again.
			// Example: bottom id 700 gives max_id 699.
			params.addParameter("max_id", String.valueOf(adapter.getItemId(items - 1) - 1L));
		}
		return params;
	}

	protected TimelineAdapter createAdapter()
	{
		// Overridable; the default adapter gets the subclass's timeline type.
		return new StatusAdapter(this, getTimelineType());
	}

	/**
	 * URI 文字列を取得します。
	 * 
	 * @return URI 文字列
	 */
	protected abstract String getApiUrl();

	/**
	 * タイムライン表示に使用するレイアウトのリソース ID を取得します。
	 * @return レイアウトのリソース ID
	 */
	protected abstract int getLayoutResource();

	/**
	 * スクロール位置などを記録する {@link PositionStore} を作成します。{@link #onCreate(Bundle)}
	 * 処理中に呼び出されます。
	 * @return UI の状態の記録・復元用オブジェクト
	 */
	protected abstract PositionStore createPositionStore();

	/**
	 * タスクを作成します。
	 * 
	 * @return タスク
	 */
	protected abstract TimelineLoader createTask(ApiRequest request, int type, int statusId);

	/**
	 * ヘッダビューを作成します。
	 * @return ヘッダビュー
	 */
	protected abstract View createHeaderView();

	/**
	 * 表示中のタイムラインの種類を答えます。
	 * @return タイムラインの種類
	 */
	protected abstract int getTimelineType();

	/*
	 * (非 Javadoc)
	 * @
	 * android.view.animation.Animation.AnimationListener#onAnimationStart(android
	 * .view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation)
	{
		// The overlay becomes visible when the fade-in starts, so the fade is seen; it is hidden
		// only after the fade-out ends.
		if (animation.equals(fadeInAnimation))
		{
			overlayMenu.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * (非 Javadoc)
	 * @
	 * android.view.animation.Animation.AnimationListener#onAnimationRepeat(android
	 * .view.animation.Animation)
	 */
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	/*
	 * (非 Javadoc)
	 * @
	 * android.view.animation.Animation.AnimationListener#onAnimationEnd(android
	 * .view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (animation.equals(fadeOutAnimation))
		{
			overlayMenu.setVisibility(View.GONE);
		}
		else if (animation.equals(progressFadeOut))
		{
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final void setProgressValue(int progress)
	{
		progressBar.setProgress(progress);
	}

	public final void completeProgress()
	{
		// Fills the bar, then fades it out; onAnimationEnd hides it once progressFadeOut finishes.
		progressBar.setProgress(10000);
		progressBar.clearAnimation();
		progressBar.startAnimation(progressFadeOut);
	}
	
	public final void resetProgress()
	{
		// Same fade as completeProgress, but the bar is emptied first, used for cancels and
		// errors.
		progressBar.setProgress(0);
		progressBar.clearAnimation();
		progressBar.startAnimation(progressFadeOut);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.OverlayShowStatusButton)
		{
			ArrayList statuses = getSelectedStatuses();

			if (statuses.size() > 0) showStatuses(statuses);
		}
		else if (id == R.id.OverlayCancelButton)
		{
			// Clears the selection; updateSelectionOverlay then fades the bar out.
			listView.clearChoices();
			adapter.notifyDataSetChanged();
			updateSelectionOverlay();
		}
		else if (id == R.id.TimelineFooterReadMore)
		{
			loadOlder();
		}
		else if (id == R.id.Tweet)
		{
			Intent intent = new Intent(this, Send.class);
			intent.setAction(Intent.ACTION_SEND);
			startActivity(intent);
			selectionDialog.dismiss();
		}
		else if (id == R.id.ReplySelected)
		{
			Send.reply(this, getSelectedStatuses());
			selectionDialog.dismiss();
		}
		else if (id == R.id.QuoteReply)
		{
			// Reached from the single-selection chooser. The original is quoted when the selected
			// row is a retweet, and the suffix comes from the template chosen by quoteFormat with
			// %%screen_name%% and %%tweet%% filled in.
			final Intent intent = new Intent(this, Send.class);
			ArrayList selectedStatuses = getSelectedStatuses();

			intent.setAction("jp.r246.twicca.ACTION_QUOTED_TWEET");
			Status status = (Status) selectedStatuses.get(0);
			if (status.retweetedStatus != null)
			{
				status = status.retweetedStatus;
			}

			String[] formats = getResources().getStringArray(R.array.QUOTE_TWEET_FORMAT_TEMPLATE);
			intent.putExtra("jp.r246.twicca.TITLE",
				getString(R.string.REPLY_TO_SCREEN_NAME)
					.replace("%%screen_name%%", status.screenName));
			intent.putExtra("jp.r246.twicca.IN_REPLY_TO_STATUS_ID", status.id);
			intent.putExtra("jp.r246.twicca.SUFFIX",
				formats[quoteFormat]
					.replace("%%screen_name%%", status.screenName)
					.replace("%%tweet%%", status.text));
			selectionDialog.dismiss();
			startActivity(intent);
		}
		else if (id == R.id.MenuStatusUpdateButton)
		{
			ArrayList selectedStatuses = getSelectedStatuses();
			int selectedCount = selectedStatuses.size();

			// One selection opens the tweet, reply or quote chooser, hiding quote for statuses
			// that disallow it; several go straight to a reply; none opens a blank post.
			if (selectedCount == 1)
			{
				if (((Status) selectedStatuses.get(0)).quoteDisabled)
				{
					quoteReplyButton.setVisibility(View.GONE);
				}
				else
				{
					quoteReplyButton.setVisibility(View.VISIBLE);
				}
				selectionDialog.show();
			}
			else if (selectedCount > 1)
			{
				Send.reply(this, getSelectedStatuses());
			}
			else
			{
				final Intent intent = new Intent(this, Send.class);
				intent.setAction(Intent.ACTION_SEND);
				startActivity(intent);
			}
		}
		else if (id == R.id.MenuRefreshButton)
		{
			// もう読み込みを進めていたら、読み込みを中断させます。
			if (currentTask != null)
			{
				resetProgress();
				currentTask.cancel(true);
				currentTask = null;
				if (refreshButton != null)
				{
					refreshButton.setImageDrawable(ThemeUtils.getAttrDrawable(this, R.attr.buttonRefresh));
				}
				// A cancelled load leaves paging off and shows the read-more footer, so older rows
				// are loaded only by hand.
				hasMoreItems = false;
				headerLoading.setVisibility(View.GONE);
				footerLoading.setVisibility(View.GONE);
				readMoreFooter.setVisibility(View.VISIBLE);
			}
			else
			{
				loadNewer();
			}
		}
		else if (id == R.id.MenuMentionsButton)
		{
			startActivity(new Intent(this, Mentions.class));
		}
		else if (id == R.id.MenuDirectMessageButton)
		{
			startActivity(new Intent(this, DirectMessageInbox.class));
		}
		else if (id == R.id.TimelineHeaderLoading)
		{
			// Tapping a loading row cancels the load the same way as the refresh button.
			resetProgress();
			if (currentTask != null)
			{
				currentTask.cancel(true);
				currentTask = null;
			}
			if (refreshButton != null)
			{
				refreshButton.setImageDrawable(ThemeUtils.getAttrDrawable(this, R.attr.buttonRefresh));
			}
			hasMoreItems = false;
			headerLoading.setVisibility(View.GONE);
			footerLoading.setVisibility(View.GONE);
			readMoreFooter.setVisibility(View.VISIBLE);
		}
		else if (id == R.id.TimelineFooterLoading)
		{
			resetProgress();
			if (currentTask != null)
			{
				currentTask.cancel(true);
				currentTask = null;
			}
			if (refreshButton != null)
			{
				refreshButton.setImageDrawable(ThemeUtils.getAttrDrawable(this, R.attr.buttonRefresh));
			}
			hasMoreItems = false;
			headerLoading.setVisibility(View.GONE);
			footerLoading.setVisibility(View.GONE);
			readMoreFooter.setVisibility(View.VISIBLE);
		}
		else if (id == R.id.TitleContainer)
		{
			// Tapping the title jumps to the first list row.
			if (listView.getCount() > 0)
			{
				listView.setSelection(0);
			}
		}
		else if (id == R.id.ButtonAccount)
		{
			startActivity(new Intent(this, SettingsAccountManage.class));
		}
		else if (id == R.id.TwitterLogo)
		{
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startIntent(intent);
		}
	}

	/**
	 * タイムラインを復元します。表示中のステータスがなければキャッシュファイルから読み込み、
	 * キャッシュファイルもなければ新しく取得します。
	 */
	public void restoreTimeline()
	{
		// Recreated here so the saved position is read again before it is applied.
		positionStore = createPositionStore();

		int items = adapter.getCount();

		if (items > 0)
		{
			adapter.notifyDataSetChanged();

			// 投稿後に更新する設定で、再読み込みが要求されていれば取得する
			if (preferences.getBoolean("status_update.refresh_after_post", false)
				&& preferences.getBoolean("timeline.force_reload", false))
			{
				editor.putBoolean("timeline.force_reload", false);
				editor.commit();
				overlayMenu.setVisibility(View.GONE);
				loadNewer();
				return;
			}

			// Scrolling Position
			try
			{
				// The saved position is applied only while the list lacks focus; failures are
				// ignored.
				if (!listView.hasFocus())
				{
					listView.setSelection(positionStore.getPosition());
				}
			}
			catch (Exception e) { }

			// refreshOnSwitch reloads only on a fresh start, not after onRestart.
			if (refreshOnSwitch && !restarted)
			{
				overlayMenu.setVisibility(View.GONE);
				loadNewer();
				return;
			}
			else
			{
				listView.requestLayout();
			}

			headerLoading.setVisibility(View.GONE);
			footerLoading.setVisibility(View.GONE);
			if (autoPager && hasMoreItems)
			{
				readMoreFooter.setVisibility(View.GONE);
			}
			else
			{
				readMoreFooter.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// ステータスが存在しない場合、データを読み込む

			overlayMenu.setVisibility(View.GONE);

			// Uses the same per-account naming as loadFromCache; with no cache file a network load
			// starts instead.
			File cacheFile = getCacheFile();
			File localCacheFile;
			if (cacheFile != null)
			{
				long userId = getSharedPreferences(
					"twicca",
					MODE_PRIVATE).getLong("account.user.id", -1);
				if (userId > 0)
				{
					cacheFile = new File(cacheFile.getParent(), cacheFile.getName() + "." + String.valueOf(userId));
				}
				if (cacheFile.exists())
				{
					localCacheFile = cacheFile;
				}
				else
				{
					localCacheFile = null;
				}
			}
			else
			{
				localCacheFile = null;
			}

			// キャッシュが存在しなければ、新しく取得します。
			if (localCacheFile != null)
			{
				if (refreshButton != null)
				{
					// Disabled until onRefreshFinished re-enables it.
					refreshButton.setEnabled(false);
				}

				headerLoading.setVisibility(View.GONE);
				footerLoading.setVisibility(View.GONE);
				readMoreFooter.setVisibility(View.GONE);

				// キャッシュした内容を読み込む
				localLoadTask = new LocalLoadTask(this, localCacheFile);
				localLoadTask.execute(new String[] { });
			}
			else
			{
				loadNewer();
			}
		}

		updateSelectionOverlay();
	}

	/**
	 * タイムラインを保存するキャッシュファイルです。
	 * 
	 * @return キャッシュファイル
	 */
	protected File getCacheFile()
	{
		return null;
	}

	@Override
	public void onLoadError(LoadError e)
	{
		// Clears the running task, stops paging and shows the read-more footer for a manual retry
		// after the error is shown.
		currentTask = null;
		resetProgress();

		hasMoreItems = false;

		showLoadError(e);

		headerLoading.setVisibility(View.GONE);
		footerLoading.setVisibility(View.GONE);

		if (autoPager & hasMoreItems)
		{
			readMoreFooter.setVisibility(View.GONE);
		}
		else
		{
			readMoreFooter.setVisibility(View.VISIBLE);
		}

		if (refreshButton != null)
		{
			refreshButton.setImageDrawable(ThemeUtils.getAttrDrawable(this, R.attr.buttonRefresh));
		}
	}

	@Override
	public final void onFileTaskFinished()
	{
		fileLoadTask = null;
	}

	@Override
	public void onStatusChanged(int position, Status status)
	{
		try
		{
			final String screenName = getScreenName();
			// Only a status written by the signed-in account is kept in intentManager, which makes
			// the plugin menu entries available.
			if (screenName != null && screenName.equals(status.screenName))
			{
				intentManager.setStatus(status);
			}
		}
		catch (Exception e) { }
	}

	@Override
	public final void onListsLoaded(int responseCode, ArrayList lists)
	{
		listsTask = null;
		// On HTTP 200 the shared cache gets the lists and is marked loaded; otherwise it is
		// emptied and onStart asks again.
		if (responseCode == 200)
		{
			listManager.setLists(lists);
			listManager.setLoaded();
		}
		else
		{
			listManager.clear();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRefreshFinished(boolean useFile, ArrayList savedStatuses)
	{
		// Result of the local cache read started by restoreTimeline. It releases the load guard
		// and the refresh button; without file contents it falls back to a network load.
		localLoadTask = null;

		if (refreshButton != null) refreshButton.setEnabled(true);

		if (useFile)
		{
			HashMap forcedItems = new HashMap();

			int statusCount = savedStatuses.size();
			for (int i = 0; i < statusCount; i++)
			{
				Status item = (Status) savedStatuses.get(i);
				adapter.add(item);

				// Placeholders (screenName null) are added as rows but get no cache key or icon
				// entry.
				if (item.screenName != null)
				{
					item.cacheKey = KeyUtils.statusKey(item);
					forcedItems.put(item.iconUrl, KeyUtils.iconKey(item.iconUrl));

					if (item.retweetedStatus != null)
					{
						item.retweetedStatus.cacheKey = KeyUtils.statusKey(item.retweetedStatus);
						forcedItems.put(item.retweetedStatus.iconUrl, KeyUtils.iconKey(item.retweetedStatus.iconUrl));
					}
				}
			}

			adapter.notifyDataSetChanged();
			listView.requestLayout();
			updateAutoPagerState();

			if (autoPager & hasMoreItems)
			{
				readMoreFooter.setVisibility(View.GONE);
			}
			else
			{
				readMoreFooter.setVisibility(View.VISIBLE);
			}

			// スクロールの位置変更
			try
			{
				// Restores the saved scroll position; a failure is ignored.
				listView.setSelection(positionStore.getPosition());
			}
			catch (Exception e) { }

			// 投稿後に更新する設定で、再読み込みが要求されていれば取得する
			if (preferences.getBoolean("status_update.refresh_after_post", false)
				&& preferences.getBoolean("timeline.force_reload", false))
			{
				editor.putBoolean("timeline.force_reload", false);
				editor.commit();
				overlayMenu.setVisibility(View.GONE);
				loadNewer();
				return;
			}

			if (refreshOnSwitch && !restarted)
			{
				overlayMenu.setVisibility(View.GONE);
				loadNewer();
				return;
			}

			// Icon keys are saved only if no cache save is already running.
			if (cacheTask == null && forcedItems.size() > 0)
			{
				File cacheFile = getUserCacheFile();
				if (cacheFile != null)
				{
					cacheTask = new CacheSaveTask(this, cacheFile);
					cacheTask.execute(forcedItems);
				}
			}

			listView.requestLayout();
		}
		else
		{
			loadNewer();
		}
	}

	@Override
	protected String getTwitterUrl()
	{
		return "http://twitter.com/" + getScreenName();
	}
	
	@Override
	public void setTitle(CharSequence title)
	{
		titleText.setText(title);
	}

	@Override
	public void setTitle(int resId)
	{
		titleText.setText(getString(resId));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only the position store is written here.
		positionStore.save();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Recomputes the bit set the same way as onStart when one of the three notification keys
		// changes; other keys are ignored.
		if ("notification.target.refresh.home".equals(key)
			|| "notification.target.refresh.mentions".equals(key)
			|| "notification.target.refresh.direct_messages".equals(key))
		{
			boolean homeRefresh = preferences.getBoolean("notification.target.refresh.home", false);
			boolean mentionsRefresh = preferences.getBoolean("notification.target.refresh.mentions", true);
			boolean directMessagesRefresh = preferences.getBoolean("notification.target.refresh.direct_messages", true);
			
			// 通知の更新対象のタイムラインをビットで保持する
			this.notificationTargets = 0;
			if (homeRefresh) this.notificationTargets |= 1;
			if (mentionsRefresh) this.notificationTargets |= 2;
			if (directMessagesRefresh) this.notificationTargets |= 4;
		}
	}
}
