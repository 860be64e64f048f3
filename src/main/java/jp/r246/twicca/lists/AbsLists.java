/*
 * Shows a paged list of a user's lists, with a spinning loading row above the entries, a loading
 * row and "read more" row below them, and a long-press menu for the chosen list. onStart either
 * restores what the adapter already holds, fills it from lists passed in the launching intent, or
 * starts the first page request. Each ListsLoadTask reports back through onListsResult and
 * setNextCursor, and the cursor then decides whether more pages can be fetched. Later pages come
 * either from scrolling near the end (auto pager) or from tapping the read-more row. Delete,
 * update and timeline screens send changes back through onListDeleted and onActivityResult, which
 * keep ListCache and the adapter in step.
 */
package jp.r246.twicca.lists;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.api.ApiRequest;
import jp.r246.twicca.base.activity.TwiccaAuthenticatedActivity;
import jp.r246.twicca.data.cache.ListCache;
import jp.r246.twicca.lists.data.ListsAdapter;
import jp.r246.twicca.lists.data.UserList;
import jp.r246.twicca.lists.members.ListMembers;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscribers.ListSubscribers;
import jp.r246.twicca.timelines.icons.IconCacheCallback;
import jp.r246.twicca.timelines.icons.IconCacheTask;
import jp.r246.twicca.utils.UserIconUtils;

public abstract class AbsLists extends TwiccaAuthenticatedActivity implements DialogInterface.OnClickListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ListsLoadListener, ListActionListener, IconCacheCallback {

  /**
   * Shown only while the first page loads; it sits in the header view added in onCreate.
   */
  protected LinearLayout headerLoadingLayout;

  protected ImageView headerLoadingIcon;

  /**
   * The footer holds two rows that are never shown together: the loading row while a next page is
   * fetched, and the read-more row when paging is manual or auto paging has stopped.
   */
  protected LinearLayout footerLoadingLayout;
  protected LinearLayout readMoreLayout;
  protected ImageView footerLoadingIcon;

  /**
   * One animation instance is started on both the header and the footer loading icons.
   */
  protected Animation rotateAnimation;

  /**
   * Number of lists asked for per request, and also the cap on entries kept after a first-page or
   * refresh load; onStart recomputes it from preferences.
   */
  protected int pageSize;

  protected boolean useAutoPager;
  protected boolean autoPagerAlways;

  /**
   * Request codes let onActivityResult tell apart results from the list timeline screen and the
   * list update screen.
   */
  protected static int REQUEST_LIST_TIMELINE = 100001;

  protected static int REQUEST_UPDATE_LIST = 100002;

  private ProgressDialog deleteProgress;

  protected ListView listView;

  protected ListsAdapter listsAdapter;

  /**
   * Non-null while a page request is in flight; onListsResult clears it, and onScroll will not
   * start another load until it is null.
   */
  protected ListsLoadTask loadTask;

  /**
   * Starts equal to the auto-pager setting, becomes true after a successful first or refresh load,
   * and false after an error or once the cursor reaches 0.
   */
  protected boolean canLoadMore = false;

  private AlertDialog longTouchDialog;

  private AlertDialog deleteConfirmDialog;

  private int selectedIndex;

  /**
   * The list picked by the last long press; the member, subscriber, update and delete actions all
   * act on it.
   */
  private UserList selectedList;

  RadioButton updateListButton;

  RadioButton deleteListButton;

  protected int iconResolution;

  protected IconCacheTask iconCacheTask;

  /**
   * Cursor for the next page; 0 means there are no more pages, and both paging paths then stay
   * idle. The starting value of -1 asks for the first page.
   */
  protected long nextCursor = -1;

  protected long firstCursor = -1;

  protected abstract String getScreenName();

  protected abstract int getContentLayout();

  /**
   * Both page requests send the same count; only the cursor value differs, so a subclass can
   * override either builder to add parameters.
   */
  protected ApiRequest buildFirstPageRequest() {
    ApiRequest request = createApiRequest();
    request.addParameter("count", String.valueOf(pageSize));
    request.addParameter("cursor", String.valueOf(firstCursor));
    return request;
  }

  protected ApiRequest buildNextPageRequest() {
    ApiRequest request = createApiRequest();
    request.addParameter("count", String.valueOf(pageSize));
    request.addParameter("cursor", String.valueOf(nextCursor));
    return request;
  }

  @Override
  public void onCreate(Bundle icicle) {
    // The theme is applied before super.onCreate and the progress window feature is requested
    // before setContentView, because Android rejects window features asked for after content is
    // set.
    applyTheme();
    super.onCreate(icicle);
    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    this.requestWindowFeature(Window.FEATURE_PROGRESS);
    setContentView(getContentLayout());

    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    rotateAnimation = AnimationUtils.loadAnimation(AbsLists.this, R.anim.rotate_progress);

    View headerLayout = layoutInflater.inflate(R.layout.lists_header, null);
    headerLoadingLayout = (LinearLayout) headerLayout.findViewById(R.id.ListsHeaderLoading);
    headerLoadingIcon = (ImageView) headerLayout.findViewWithTag("loading");
    headerLoadingIcon.startAnimation(rotateAnimation);

    View footerLayout = layoutInflater.inflate(R.layout.lists_footer, null);
    this.footerLoadingLayout = (LinearLayout) footerLayout.findViewById(R.id.ListsFooterLoading);
    this.readMoreLayout = (LinearLayout) footerLayout.findViewById(R.id.ListsFooterReadMore);
    this.readMoreLayout.setOnClickListener(this);
    this.footerLoadingIcon = (ImageView) footerLayout.findViewWithTag("loading");
    this.footerLoadingIcon.startAnimation(rotateAnimation);

    listView = (ListView) findViewById(R.id.ListsContainer);
    listsAdapter = new ListsAdapter(this);
    // Header and footer are added before setAdapter and are not selectable, so adapter positions
    // in click callbacks are shifted by one for the header.
    listView.addHeaderView(headerLayout, null, false);
    listView.addFooterView(footerLayout, null, false);
    listView.setAdapter(listsAdapter);
    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    listView.setOnScrollListener(this);
    listView.setOnItemLongClickListener(this);
    listView.setOnItemClickListener(this);
    useAutoPager = preferences.getBoolean("timeline.use_auto_pager", true);
    canLoadMore = useAutoPager;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The long-press menu is built once here and reused; onItemLongClick only toggles the update
    // and delete buttons before showing it.
    LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_list_longtouch, null);
    RadioButton button;
    button = (RadioButton) dialogLayout.findViewById(R.id.DialogListMembers);
    button.setOnClickListener(this);
    button = (RadioButton) dialogLayout.findViewById(R.id.DialogListSubscribers);
    button.setOnClickListener(this);
    updateListButton = (RadioButton) dialogLayout.findViewById(R.id.DialogUpdateList);
    updateListButton.setOnClickListener(this);
    deleteListButton = (RadioButton) dialogLayout.findViewById(R.id.DialogDeleteList);
    deleteListButton.setOnClickListener(this);
    builder.setView(dialogLayout);
    longTouchDialog = builder.create();

    deleteProgress = new ProgressDialog(this);
    deleteProgress.setIndeterminate(true);
    deleteProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    deleteProgress.setMessage(AbsLists.this.getString(R.string.DELETING_));
    deleteProgress.setCancelable(false);

    // The confirmation dialog uses this activity as its button listener, so its choices arrive in
    // onClick(DialogInterface, int).
    AlertDialog.Builder adb = new AlertDialog.Builder(this);
    adb.setTitle(R.string.DELETE_CONFIRMATION);
    adb.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THIS_LIST_);
    adb.setPositiveButton(R.string.DELETE, this);
    adb.setNegativeButton(R.string.CANCEL, this);
    adb.setCancelable(true);
    this.deleteConfirmDialog = adb.create();

  }

  @Override
  public void onStart() {
    super.onStart();

    // A saved value of 0 means the default page of 20 lists; any other value n asks for n * 50, so
    // a setting of 2 gives 100.
    int maxDownloadNum = preferences.getInt("timeline.max_download_num", 0);
    if (maxDownloadNum == 0) {
      pageSize = 20;
    } else {
      pageSize = maxDownloadNum * 50;
    }
    useAutoPager = preferences.getBoolean("timeline.use_auto_pager", true);
    autoPagerAlways = preferences.getBoolean("timeline.use_auto_pager.always", false);
    iconResolution = preferences.getInt("timeline.icon.resolution", 1);

    // When the adapter already holds lists, for example on returning from another screen, nothing
    // is reloaded and only the footer rows are set again.
    if (listsAdapter.getListCount() > 0) {
      listView.requestLayout();

      headerLoadingLayout.setVisibility(View.GONE);
      footerLoadingLayout.setVisibility(View.GONE);

      // Read-more is shown only while more pages exist and auto paging is not going to fetch them
      // itself.
      if (nextCursor != 0) {
        if (useAutoPager & canLoadMore) {
          this.readMoreLayout.setVisibility(View.GONE);
        } else {
          this.readMoreLayout.setVisibility(View.VISIBLE);
        }
      } else {
        this.readMoreLayout.setVisibility(View.GONE);
      }

    } else {
      Intent intent = getIntent();
      if (intent.hasExtra("jp.r246.twicca.LISTS")) {
        // Lists handed over in the intent are shown as they are, with nextCursor set to 0 so no
        // further page is ever requested; an empty list falls through to a normal first-page load.
        ArrayList<UserList> lists = (ArrayList<UserList>) intent.getSerializableExtra("jp.r246.twicca.LISTS");
        int size = lists.size();
        if (size > 0) {
          headerLoadingLayout.setVisibility(View.GONE);
          footerLoadingLayout.setVisibility(View.GONE);
          this.readMoreLayout.setVisibility(View.GONE);
          nextCursor = 0;

          String key;
          UserList list;
          // Keyed by icon URL, so lists sharing an owner icon produce one download entry.
          HashMap iconCandidates = new HashMap();
          for (int i = 0; i < size; i++) {
            list = lists.get(i);

            // リストを追加
            listsAdapter.add(list);

            // アイコン取得候補に
            key = list.iconUrl;
            iconCandidates.put(key, UserIconUtils.toCacheFileName(key));
          }
          listsAdapter.notifyDataSetChanged();

          if (iconCandidates.size() > 0) {
            File cache = getIconCacheDir();
            if (cache != null) {
              iconCacheTask = new IconCacheTask(this, cache);
              iconCacheTask.execute(iconCandidates);
            }
          }

          // Returning here skips loadFirstPage, which would otherwise replace the lists just
          // added.
          return;
        }
        loadFirstPage();
      } else {
        loadFirstPage();
      }

    }
  }

  /**
   * Shows only the header spinner and starts a mode 1 request for the screen name supplied by the
   * subclass; the progress bar is reset to zero for the new request.
   */
  private void loadFirstPage() {
    headerLoadingLayout.setVisibility(View.VISIBLE);
    headerLoadingLayout.requestLayout();
    footerLoadingLayout.setVisibility(View.GONE);
    this.readMoreLayout.setVisibility(View.GONE);

    this.loadTask = this.createLoadTask(this.buildFirstPageRequest(), 1);
    this.loadTask.execute(getScreenName());
    this.resetProgress();
  }

  /**
   * Swaps the header spinner for the footer one and starts a mode 2 request that uses nextCursor,
   * which the previous load stored through setNextCursor.
   */
  private void loadNextPage() {
    headerLoadingLayout.setVisibility(View.GONE);
    footerLoadingLayout.setVisibility(View.VISIBLE);
    footerLoadingLayout.requestLayout();
    this.readMoreLayout.setVisibility(View.GONE);
    listView.requestLayout();

    this.loadTask = this.createLoadTask(this.buildNextPageRequest(), 2);
    this.loadTask.execute(getScreenName());
    this.resetProgress();
  }

  private ListsLoadTask createLoadTask(ApiRequest req, int mode) {
    ListsLoadTask task = new ListsLoadTask(this, req, mode);
    return task;
  }

  /**
   * Clears the window progress bar; updateProgress and showProgressComplete move it afterwards.
   */
  private void resetProgress() {
    this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 0);
  }

  // mode: 1 = first page, 2 = next page, 3 = refresh
  @Override
  public final void onListsResult(int result, ArrayList lists, int mode) {
    // Clearing the task first lets onScroll start another load as soon as this result is handled,
    // whether it succeeded or failed.
    this.loadTask = null;
    if (result == HttpURLConnection.HTTP_OK) {

      String key;
      UserList list;
      int size = lists.size();
      HashMap iconCandidates = new HashMap();

      if ((mode == 1) | (mode == 3)) {

        if (mode == 3) {
          listsAdapter.clear();
        }

        // Each result is inserted at position i, so the new lists come before anything already in
        // the adapter, in the order they were received.
        for (short i = 0; i < size; i++) {
          list = (UserList) lists.get(i);
          listsAdapter.insert(i, list);
          listsAdapter.notifyDataSetChanged();

          // アイコン取得候補に
          key = list.iconUrl;
          iconCandidates.put(key, UserIconUtils.toCacheFileName(key));
        }

        int listSize = listsAdapter.getListCount();
        if (listSize > 0) {
          // After inserting, entries past pageSize are trimmed by removing index pageSize
          // repeatedly. With pageSize 20 and 25 entries, index 20 is removed five times, leaving
          // 20. An empty result skips trimming.
          if ((size > 0) && (listSize > pageSize)) {
            for (int i = pageSize; i < listSize; i++) {
              listsAdapter.remove(pageSize);
            }
          }
        }

        canLoadMore = true;
        listView.clearChoices();

        listsAdapter.notifyDataSetChanged();
        // Scrolls back to the top, since first-page and refresh results are placed at the start of
        // the list.
        listView.setSelection(0);

      } else if ((mode == 2)) {

        // Next-page results are appended after the existing entries, with no trimming.
        for (short i = 0; i < size; i++) {
          list = (UserList) lists.get(i);
          listsAdapter.add(list);
          listsAdapter.notifyDataSetChanged();

          // アイコン取得候補に
          key = list.iconUrl;
          iconCandidates.put(key, UserIconUtils.toCacheFileName(key));
        }
      }

      // Icon downloads start only when a cache directory is available; onIconCacheFinished redraws
      // the list when they complete.
      if (iconCandidates.size() > 0) {
        File cache = getIconCacheDir();
        if (cache != null) {
          iconCacheTask = new IconCacheTask(this, cache);
          iconCacheTask.execute(iconCandidates);
        }
      }

    } else {
      // A failed request stops auto paging, so the read-more row below is shown instead and
      // loading resumes only when it is tapped.
      canLoadMore = false;
      showErrorMessage(result);
    }

    headerLoadingLayout.setVisibility(View.GONE);
    footerLoadingLayout.setVisibility(View.GONE);
    // A cursor of 0 hides read-more and stops auto paging for good.
    if (nextCursor != 0) {
      if ((useAutoPager & canLoadMore)) {
        this.readMoreLayout.setVisibility(View.GONE);
      } else {
        this.readMoreLayout.setVisibility(View.VISIBLE);
      }
    } else {
      this.readMoreLayout.setVisibility(View.GONE);
      canLoadMore = false;
    }

  }

  @Override
  public final void onListDeleted(int result, UserList list) {
    // HTTP 200, 201 and 404 are all treated as success, so a list the server no longer has is
    // still removed from the cache and the adapter.
    if (result != HttpURLConnection.HTTP_OK && result != HttpURLConnection.HTTP_CREATED && result != HttpURLConnection.HTTP_NOT_FOUND) {
      Toast.makeText(this, getString(R.string.FAILED_TO_DELETE_LIST), Toast.LENGTH_SHORT).show();
    } else {
      ListCache.getInstance().remove(list.id);
      listsAdapter.remove(list.id);
      listsAdapter.notifyDataSetChanged();
    }
    // The spinner shown in the delete confirmation handler is dismissed on both outcomes.
    deleteProgress.dismiss();
  }

  @Override
  public void setNextCursor(long next) {
    // Called with the cursor for the following page; a value of 0 is what ends paging in onStart,
    // onListsResult and onScroll.
    nextCursor = next;
  }

  @Override
  public final void onFetchCancelled() {

  }

  @Override
  public final void updateProgress(int value) {
    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, value);
  }

  @Override
  public final void showProgressComplete() {
    // 10000 is the top of the window progress range, so the bar shows as full.
    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 10000);
  }

  @Override
  public final void onIconCacheFinished() {
    // Clearing the task lets onScroll trigger paging again; the redraw picks up the newly cached
    // icons.
    iconCacheTask = null;
    listsAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // A result without an intent, such as the user backing out, is passed to the superclass
    // instead of being handled here.
    if (requestCode == REQUEST_UPDATE_LIST && intent != null) {
      if (resultCode == RESULT_OK) {
        UserList list = (UserList) intent.getSerializableExtra("jp.r246.twicca.LIST");
        if (list != null) {
          ListCache.getInstance().put(list.id, list);
          listsAdapter.replace(list.id, list);
          listView.requestLayout();
          listsAdapter.notifyDataSetChanged();
        }
      }
    } else if (requestCode == REQUEST_LIST_TIMELINE && intent != null) {
      if (resultCode == RESULT_OK) {
        UserList list = (UserList) intent.getSerializableExtra("jp.r246.twicca.LIST");
        String action = intent.getAction();
        // The timeline screen may have deleted or edited the list; both cases update ListCache as
        // well as the adapter so the two stay in step.
        if ("jp.r246.twicca.ACTION_DELETE_LIST".equals(action)) {
          if (list != null) {
            ListCache.getInstance().remove(list.id);
            listsAdapter.remove(list.id);
            listView.requestLayout();
            listsAdapter.notifyDataSetChanged();
          }
        } else if ("jp.r246.twicca.ACTION_UPDATE_LIST".equals(action)) {
          if (list != null) {
            ListCache.getInstance().put(list.id, list);
            listsAdapter.replace(list.id, list);
            listView.requestLayout();
            listsAdapter.notifyDataSetChanged();
          }
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  // OnClickListener
  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      // Confirming a delete shows a spinner that cannot be cancelled and starts a DeleteListTask
      // for the long-pressed list; its result arrives in onListDeleted.
      case DialogInterface.BUTTON_POSITIVE:
        this.deleteConfirmDialog.dismiss();
        deleteProgress.show();
        DeleteListTask task = new DeleteListTask(this, createApiRequest(), this.selectedList);
        task.execute();
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        this.deleteConfirmDialog.dismiss();
        break;
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // One handler serves the read-more row and the four long-press menu buttons, told apart by
    // view id.
    if (id == R.id.ListsFooterReadMore) {
      loadNextPage();
    } else if (id == R.id.DialogListMembers) {
      Intent intent = new Intent(this, ListMembers.class);
      intent.putExtra("jp.r246.twicca.LIST", this.selectedList);
      startActivity(intent);
      this.longTouchDialog.dismiss();
    } else if (id == R.id.DialogListSubscribers) {
      Intent intent = new Intent(this, ListSubscribers.class);
      intent.putExtra("jp.r246.twicca.LIST", this.selectedList);
      startActivity(intent);
      this.longTouchDialog.dismiss();
    } else if (id == R.id.DialogUpdateList) {
      Intent intent = new Intent(this, UpdateLists.class);
      intent.putExtra("jp.r246.twicca.LIST", this.selectedList);
      // The update screen is started for a result so an edited list comes back through
      // onActivityResult under REQUEST_UPDATE_LIST.
      startActivityForResult(intent, REQUEST_UPDATE_LIST);
      this.longTouchDialog.dismiss();
    } else if (id == R.id.DialogDeleteList) {
      // The menu closes before the confirmation opens, so only one dialog is on screen at a time.
      this.longTouchDialog.dismiss();
      this.deleteConfirmDialog.show();
    }
  }

  @Override
  public void onItemClick(AdapterView arg0, View arg1, int index, long id) {
    // Position 0 is the header view, so index - 1 gives the adapter entry; for a list of 5,
    // tapping position 3 opens entry 2.
    if (listsAdapter.getListCount() > 0) {
      UserList list = this.listsAdapter.getList(index - 1);
      Intent intent = new Intent(this, ListTimeline.class);
      intent.putExtra("jp.r246.twicca.LIST", list);
      startActivityForResult(intent, REQUEST_LIST_TIMELINE);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView arg0, View view, int index, long id) {
    // The same header offset applies here; the update and delete buttons are shown only when the
    // list's owner is the signed-in account.
    selectedIndex = index - 1;
    selectedList = this.listsAdapter.getList(selectedIndex);
    if (selectedList.ownerScreenName.equals(getAccountScreenName())) {
      updateListButton.setVisibility(View.VISIBLE);
      deleteListButton.setVisibility(View.VISIBLE);
    } else {
      updateListButton.setVisibility(View.GONE);
      deleteListButton.setVisibility(View.GONE);
    }
    this.longTouchDialog.show();
    return true;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Auto paging needs the activity active, auto paging on and allowed, a positive page size,
    // rows present, and no icon or page task running.
    if (isActive()) {
      if ((useAutoPager) && (canLoadMore)) {
        if ((pageSize > 0) && (totalItemCount > 0)) {
          if ((iconCacheTask == null) && (loadTask == null)) {
            // totalItemCount includes the header and footer. With pageSize 20, and a header, 20
            // lists and a footer giving 22 rows, a first visible row of 12 leaves 10 rows, which
            // meets the threshold of 10 and loads the next page.
            if ((totalItemCount - firstVisibleItem) <= (pageSize / 2)) {
              if (nextCursor != 0) {
                loadNextPage();
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

}
