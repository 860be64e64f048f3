/*
 * Shows a cursor-paged set of Twitter lists in a ListView and lets the user open, update or delete
 * them. Subclasses supply the layout and the request key. onStart reads the paging preferences and
 * calls loadInitialPage, which either shows lists passed in the intent or starts a FetchListsTask
 * through loadNewer. Results arrive in onListsLoaded, which merges the page into the adapter and
 * starts a DownloadTask for icons. Further pages are requested from onScroll or the read-more
 * footer using nextCursor. loadingTask and iconLoadTask are non-null while work is running, and
 * they block auto-paging until onListsLoaded and onComplete clear them.
 */
package jp.r246.twicca.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.listcache.SharedListsHolder;
import jp.r246.twicca.lists.adapter.ListItemAdapter;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.lists.members.ListMembers;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscribers.ListSubscribers;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.image.ProgressListener;

public abstract class BaseListsActivity
    extends BaseActivity
    implements DialogInterface.OnClickListener,
               View.OnClickListener,
               AbsListView.OnScrollListener,
               AdapterView.OnItemClickListener,
               AdapterView.OnItemLongClickListener,
               ListsCallback,
               ListDeletedCallback,
               ProgressListener
{
    /**
     * Request code for ListTimeline. Its OK result can carry a delete or update action for the
     * tapped list, which onActivityResult applies.
     */
    public static int REQUEST_LIST_ACTIONS = 100001;
    /**
     * Request code for the UpdateLists screen opened from the long-press menu. Its OK result
     * carries the edited list.
     */
    protected static int REQUEST_UPDATE_LIST = 100002;
    //-- Views
    protected ListView             listView;

    /**
     * Spinner row at the top, visible only while a newest-page load is running.
     */
    public    LinearLayout         headerLoadingView;
    public    LinearLayout         footerLoadingView;
    protected ImageView            headerSpinner;
    protected ImageView            footerSpinner;
    /**
     * Tappable footer row that loads the next page. It is hidden when no further pages exist or
     * when auto-paging will fetch them on scroll.
     */
    public    LinearLayout         readMoreView;
    /**
     * One rotate animation shared by the header and footer spinners.
     */
    protected Animation            rotateAnimation;
    //-- Data
    public    ListItemAdapter      adapter;
    /**
     * The running page fetch, or null when idle. onScroll will not start another fetch while it is
     * set.
     */
    protected FetchListsTask       loadingTask;
    //-- Request params
    protected int                  iconResolution;
    /**
     * Items per page, set in onStart. It is the count sent with each request, the size the adapter
     * is trimmed to after a newest-page load, and the basis of the auto-paging threshold.
     */
    protected int                  pageSize;
    //-- Pagenation
    protected boolean              useAutoPager;
    protected boolean              autoPagerAlways;
    /**
     * True while more pages are expected. It is cleared on a failed load or when the cursor
     * reaches 0.
     */
    protected boolean              hasMore = false;
    /**
     * Cursor sent for the next older page. A value of 0 means no more pages and disables both
     * read-more and auto-paging.
     */
    public    long                 nextCursor = -1;
    /**
     * Cursor for the first page. It is never reassigned in this class, so it stays -1.
     */
    protected long                 firstCursor = -1;

    //-- Callbacks
    @Override
    public void setNextCursor(long cursor){
        // The stored cursor is read by buildNextPageParams and by the zero checks in
        // onListsLoaded, onScroll and loadInitialPage.
        nextCursor = cursor;
    }

    //-- In downloading icon
    public DownloadTask iconLoadTask;



    /**
     * Key passed as the only argument to FetchListsTask.execute.
     */
    public abstract String getRequestKey();

    /**
     * Layout given to setContentView in onCreate. It must contain a ListView with id
     * ListsContainer.
     */
    public abstract int getLayoutResId();

    /**
     * Builds a new signer for each request, with count taken from pageSize and cursor taken from
     * firstCursor.
     */
    public OAuthSigner buildFirstPageParams(){
        OAuthSigner params = OAuthSigner.create();

        params.addParameter("count", String.valueOf(pageSize));
		params.addParameter("cursor", String.valueOf(firstCursor));

        return params;
    }

    /**
     * Same as buildFirstPageParams but sends nextCursor, so it asks for the page after the last
     * cursor stored.
     */
    public OAuthSigner buildNextPageParams(){
        OAuthSigner params = OAuthSigner.create();

        params.addParameter("count", String.valueOf(pageSize));
		params.addParameter("cursor", String.valueOf(nextCursor));

        return params;
    }

    private FetchListsTask newLoadTask(OAuthSigner params, int loadType){
        return new FetchListsTask(this, params, loadType);
    }

    /**
     * Shows only the header spinner, then fetches the first page as load type 1. onListsLoaded
     * inserts that result at the top.
     */
    private void loadNewer(){
        headerLoadingView.setVisibility(View.VISIBLE);
        headerLoadingView.requestLayout();
        footerLoadingView.setVisibility(View.GONE);
        readMoreView.setVisibility(View.GONE);

        // Load type 1: newest page
        loadingTask = newLoadTask(buildFirstPageParams(), 1);
        loadingTask.execute(getRequestKey());

        // Resets the window progress bar to 0 for the new request.
        hideProgress();
    }

    /**
     * Shows only the footer spinner and fetches the page after nextCursor as load type 2.
     * onListsLoaded appends that result.
     */
    private void loadOlder(){
        headerLoadingView.setVisibility(View.GONE);
        footerLoadingView.setVisibility(View.VISIBLE);
        footerLoadingView.requestLayout();
        readMoreView.setVisibility(View.GONE);
        listView.requestLayout();

        // Load type 2: next (older) page
        loadingTask = newLoadTask(buildNextPageParams(), 2);
        loadingTask.execute(getRequestKey());

        hideProgress();
    }

    private void hideProgress(){
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 0);
    }

    //-- ProgressListener implements
    @Override
    public final void setProgressComplete(){
        // 10000 is the window progress maximum, so this fills the bar.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 10000);
    }

    @Override
    public final void setProgressLevel(int level){
        // The level uses the same 0 to 10000 window progress scale.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, level);
    }

    @Override
    public final void onProgress(){ }

    @Override
    public final void onComplete(){
        // Clearing the task lets onScroll auto-page again. The refresh redraws rows with the
        // downloaded icons.
        iconLoadTask = null;
        adapter.notifyDataSetChanged();
    }

    //-- ListsCallback implements
    @Override
    public final void onListsLoaded(int statusCode, ArrayList<TwitterList> lists, int loadType){
        // Cleared first, so that onScroll and the footer can request another page once this
        // returns.
        loadingTask = null;

        // Maps icon URLs to cache file names. A URL shared by several lists is a single key, so it
        // is downloaded once.
        HashMap<String, String> map = new HashMap<String, String>();

        if(statusCode == 200){
           int size = lists.size();

           switch(loadType){
              // Newest page (1) or reload (3)
              case 1:
              case 3:
              {
                 if(loadType == 3){
                     // A reload drops the current items so that the page replaces them.
                     adapter.items.items.clear();
                 }

                 for(short i = 0;i < size; i++){
                    final TwitterList list = lists.get(i);

                    // Inserting at index i keeps the page in server order, above any items already
                    // present.
                    adapter.insertItem(i, list);
                    adapter.notifyDataSetChanged();

                    final String imageUrl = list.profileImageUrl;
                    map.put(imageUrl, TweetParser.toFileSafeName(imageUrl));
                 }

				 int listSize = adapter.items.items.size();
				 // Trims to one page. Each pass removes the element at index pageSize, so with
				 // pageSize 20 and 35 items, 15 passes leave the first 20.
				 if(listSize > 0 && size > 0 && listSize > pageSize){
					for(int i = pageSize; i < listSize; i++){
						adapter.items.items.remove(pageSize);
					}
				 }

                 // A successful first page assumes more will follow. The cursor check below clears
                 // this flag when nextCursor is 0.
                 hasMore = true;

                 listView.clearChoices();
                 adapter.notifyDataSetChanged();
                 listView.setSelection(0);

                 break;
              }
              // Older page
              case 2:
              {
                 for(short i = 0;i < size; i++){
                    final TwitterList list = lists.get(i);

                    // Older pages are appended after the existing items.
                    adapter.addItem(list);
                    adapter.notifyDataSetChanged();

                    final String imageUrl = list.profileImageUrl;
                    map.put(imageUrl, TweetParser.toFileSafeName(imageUrl));
                 }

                 break;
              }
           }

           //-- Download icons
           if(map.size() > 0){
              // If there is no cache directory, no icons are downloaded for this page.
              File cacheDir = TwiccaApplication.getCacheDirectory();
              if(cacheDir != null){
                 iconLoadTask = new DownloadTask(this, cacheDir);
                 iconLoadTask.execute(map);
              }
           }
        }
        else{
            // A failed load stops auto-paging. With a non-zero cursor, the read-more row is then
            // shown below so the user can try again.
            hasMore = false;
            showError(statusCode);
        }

        // Both spinners are hidden whatever the outcome.
        headerLoadingView.setVisibility(View.GONE);
        footerLoadingView.setVisibility(View.GONE);

        // Read-more appears only when more pages exist and auto-paging won't fetch them. With
        // auto-pager off and any non-zero cursor it is visible; a cursor of 0 hides it.
        if(nextCursor != 0){
            if(useAutoPager & hasMore){
                readMoreView.setVisibility(View.GONE);
            }
            else{
                readMoreView.setVisibility(View.VISIBLE);
            }
        }
        else{
            readMoreView.setVisibility(View.GONE);
            hasMore = false;
        }
    }

    //-- OnClickListener implements
    @Override
    public void onClick(View v){
        int viewId = v.getId();
        // The read-more footer row.
        if(viewId == R.id.ListsFooterReadMore){
            loadOlder();
        }
        else if(viewId == R.id.DialogListMembers){
            final Intent intent = new Intent(this, ListMembers.class);
            // Passes the long-pressed list to the chosen screen. Each choice closes the menu.
            intent.putExtra("jp.r246.twicca.LIST", selectedList);
            startActivity(intent);

            listMenuDialog.dismiss();
        }
        else if(viewId == R.id.DialogListSubscribers){
            final Intent intent = new Intent(this, ListSubscribers.class);
            intent.putExtra("jp.r246.twicca.LIST", selectedList);
            startActivity(intent);

            listMenuDialog.dismiss();
        }
        else if(viewId == R.id.DialogUpdateList){
            final Intent intent = new Intent(this, UpdateLists.class);
            intent.putExtra("jp.r246.twicca.LIST", selectedList);
            // Started for a result so that onActivityResult can apply the edited list.
            startActivityForResult(intent, REQUEST_UPDATE_LIST);
            listMenuDialog.dismiss();
        }
        else if(viewId == R.id.DialogDeleteList){
            // Delete goes through a confirmation first. The request itself starts in
            // onClick(DialogInterface, int).
            listMenuDialog.dismiss();
            deleteConfirmDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with null data skips both branches and goes to the superclass.
        if(requestCode == REQUEST_UPDATE_LIST && data != null){
            if(resultCode == Activity.RESULT_OK){
                final TwitterList list = (TwitterList)data.getSerializableExtra("jp.r246.twicca.LIST");
                if(list != null){
                    // Updates the shared list holder and this adapter by id so the two stay in
                    // step.
                    SharedListsHolder.getInstance().replaceById(list.id, list);
                    adapter.replaceItemById(list.id, list);
                    listView.requestLayout();
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if(requestCode == REQUEST_LIST_ACTIONS && data != null){
            if(resultCode == Activity.RESULT_OK){
                final TwitterList list = (TwitterList)data.getSerializableExtra("jp.r246.twicca.LIST");
                // ListTimeline reports through the result action. A delete action removes the list
                // by id, and an update action replaces it.
                if("jp.r246.twicca.ACTION_DELETE_LIST".equals(data.getAction())){
                    if(list != null){
                        SharedListsHolder.getInstance().removeById(list.id);
                        adapter.removeItemById(list.id);
                        listView.requestLayout();
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("jp.r246.twicca.ACTION_UPDATE_LIST".equals(data.getAction())){
                    if(list != null){
                        SharedListsHolder.getInstance().replaceById(list.id, list);
                        adapter.replaceItemById(list.id, list);
                        listView.requestLayout();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //-----------------------------
    // Item click (DIALOG)
    //-----------------------------
    private AlertDialog listMenuDialog;
    private AlertDialog deleteConfirmDialog;
    private ProgressDialog progressDialog;
    private int selectedPosition;
    private TwitterList selectedList;
    RadioButton updateButton;
    RadioButton deleteButton;

    //-- OnItemClickListener implements
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id){
        // Taps are ignored while the adapter is empty.
        if(adapter.items.items.size() > 0){
            // Subtracts the two header views added in onCreate, so the first list row, at position
            // 2, maps to adapter index 0.
            final TwitterList list = adapter.getListItem(position - listView.getHeaderViewsCount());
            final Intent intent = new Intent(this, ListTimeline.class);
            intent.putExtra("jp.r246.twicca.LIST", list);
            startActivityForResult(intent, REQUEST_LIST_ACTIONS);
        }
    }

    //-- OnItemLongClickListener implements
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id){
        // Stored for the menu and delete handlers, which act on selectedList.
        selectedPosition = position - listView.getHeaderViewsCount();
        selectedList = adapter.getListItem(selectedPosition);

        // Only the owner may update or delete the list
        if(selectedList.screenName.equals(getScreenName())){
            updateButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
        else{
            updateButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        listMenuDialog.show();

        // Returning true consumes the press so no normal item click follows.
        return true;
    }

    //-- DialogInterface.OnClickListener implements
    @Override
    public void onClick(DialogInterface dialog, int which){
        switch(which){
            // Delete OK
            case DialogInterface.BUTTON_POSITIVE:
                // The progress dialog cannot be cancelled. It stays up until onListDeleted
                // dismisses it.
                deleteConfirmDialog.dismiss();
                progressDialog.show();
                // A new signer is used because the task adds the owner and slug parameters to it.
                new DeleteListTask(this, OAuthSigner.create(), selectedList).execute();
            break;
            // Cancel
            case DialogInterface.BUTTON_NEGATIVE:
                deleteConfirmDialog.dismiss();
            break;
        }
    }

    //-- ListDeletedCallback implements
    @Override
    public final void onListDeleted(int statusCode, TwitterList list){
        // A 404 is treated like success, so a list the server no longer has is removed here too.
        // For non-success codes DeleteListTask hands back the list it was given, so its id is
        // still available.
        if(statusCode == 200 || statusCode == 201 || statusCode == 404){
            SharedListsHolder.getInstance().removeById(list.id);
            adapter.removeItemById(list.id);
            adapter.notifyDataSetChanged();
        }
        else{
            // On failure the list stays in the adapter and the cache.
            Toast.makeText(this, getString(R.string.FAILED_TO_DELETE_LIST), android.widget.Toast.LENGTH_SHORT).show();
        }

        progressDialog.dismiss();
    }

    //-- OnScrollListener implements
    @Override
    public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No paging happens while the activity is not active.
        if(!isActive()){
            return;
        }
        // Auto-pages only when it is enabled, more pages are expected and both sizes are positive.
        if(useAutoPager && hasMore && pageSize > 0 && totalItemCount > 0){
           // Waits for both the page fetch and the icon download to finish, so only one of them
           // runs at a time.
           if(iconLoadTask == null && loadingTask == null){
              // Loads when at most half a page of rows remains from the first visible one. For
              // example, with pageSize 20 and 50 rows including header and footer, reaching row 40
              // leaves 10 rows and triggers loadOlder.
              if((totalItemCount - firstVisibleItem) <= pageSize / 2){
                 if(nextCursor != 0){
                    loadOlder();
                 }
              }
           }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState){ }



    //---------------
    // Create
    //---------------
    @Override
    public void onCreate(Bundle savedInstanceState){
        // applyTheme runs before super.onCreate so the window is built with the theme.
        applyTheme();
        super.onCreate(savedInstanceState);

        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        // This must come before setContentView, because window features can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        //-- Layout
        setContentView(getLayoutResId());

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //-------------
        // Animation
        //-------------
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);

        //-------------
        // Static Views
        //-------------
        final View dummy = inflater.inflate(R.layout.header_blank, null);
        final View header = inflater.inflate(R.layout.lists_header, null);
        headerLoadingView = (LinearLayout)header.findViewById(R.id.ListsHeaderLoading);
        headerSpinner = (ImageView)header.findViewWithTag("loading");
        headerSpinner.startAnimation(rotateAnimation);

        final View footer = inflater.inflate(R.layout.lists_footer, null);
        footerLoadingView = (LinearLayout)footer.findViewById(R.id.ListsFooterLoading);

        readMoreView = (LinearLayout)footer.findViewById(R.id.ListsFooterReadMore);
        readMoreView.setOnClickListener(this);

        footerSpinner = (ImageView)footer.findViewWithTag("loading");
        footerSpinner.startAnimation(rotateAnimation);

        //-------------
        // Dynamic Views
        //-------------
        listView = (ListView)findViewById(R.id.ListsContainer);
        adapter = new ListItemAdapter(this);

        // The headers and footer are added before setAdapter, as older Android versions require.
        // They are non-selectable, so they aren't treated as list items.
        listView.addHeaderView(dummy, null, false);
        listView.addHeaderView(header, null, false);
        listView.addFooterView(footer, null, false);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnScrollListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        useAutoPager = prefs.getBoolean("timeline.use_auto_pager", true);
        // Auto-paging starts enabled only if the preference allows it.
        hasMore = useAutoPager;

        //-------------
        // Choice dialog
        //-------------
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout choiceView = (LinearLayout)inflater.inflate(R.layout.dialog_list_longtouch, null);

        RadioButton radio = (RadioButton)choiceView.findViewById(R.id.DialogListMembers);
        radio.setOnClickListener(this);
        radio = (RadioButton)choiceView.findViewById(R.id.DialogListSubscribers);
        radio.setOnClickListener(this);
        // Kept as fields so onItemLongClick can hide update and delete for lists whose screenName
        // differs from the account's.
        updateButton = (RadioButton)choiceView.findViewById(R.id.DialogUpdateList);
        updateButton.setOnClickListener(this);
        deleteButton = (RadioButton)choiceView.findViewById(R.id.DialogDeleteList);
        deleteButton.setOnClickListener(this);

        builder.setView(choiceView);
        listMenuDialog = builder.create();

        //-------------
        // Progress dialog
        //-------------
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.DELETING_));
        // Cannot be cancelled, so the user can't dismiss it while a delete is running.
        progressDialog.setCancelable(false);

        //-------------
        // Confirm dialog
        //-------------
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        confirmBuilder.setTitle(R.string.DELETE_CONFIRMATION);
        confirmBuilder.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THIS_LIST_);
        // Both buttons are handled by onClick(DialogInterface, int).
        confirmBuilder.setPositiveButton(R.string.DELETE, this);
        confirmBuilder.setNegativeButton(R.string.CANCEL, this);
        confirmBuilder.setCancelable(true);
        deleteConfirmDialog = confirmBuilder.create();
    }

    @Override
    public void onStart(){
        super.onStart();

        // A stored 0 gives the default of 20 per page. Any other value n gives n times 50, so 2
        // gives 100.
        final int maxDownloadNum = prefs.getInt("timeline.max_download_num", 0);
        switch(maxDownloadNum){
            case 0:{
                pageSize = 20;
                break;
            }
            default:{
                pageSize = (maxDownloadNum * 50);
                break;
            }
        }

        useAutoPager = prefs.getBoolean("timeline.use_auto_pager", true);
        autoPagerAlways = prefs.getBoolean("timeline.use_auto_pager.always", false);
        iconResolution = prefs.getInt("timeline.icon.resolution", 1);

        // Runs on every start. When the adapter already holds items it only restores the footer
        // state and does not fetch again.
        loadInitialPage();
    }

    public void loadInitialPage(){
       if(adapter.items.items.size() > 0){
          listView.requestLayout();
          headerLoadingView.setVisibility(View.GONE);
          footerLoadingView.setVisibility(View.GONE);

          // Restores read-more the same way onListsLoaded does: hidden at cursor 0, or when
          // auto-paging will fetch on scroll.
          if(nextCursor == 0){
             readMoreView.setVisibility(View.GONE);
          }
          else{
              if(useAutoPager && hasMore){
                 readMoreView.setVisibility(View.GONE);
              }
              else{
                 readMoreView.setVisibility(View.VISIBLE);
              }
          }
       }
       else{
          //-------------
          // Load initial list from intent
          //-------------
          final Intent i = getIntent();
          // Lists handed in through the intent are shown as they are, without a network fetch.
          if(i.hasExtra("jp.r246.twicca.LISTS")){
              ArrayList<TwitterList> lists = (ArrayList<TwitterList>)i.getSerializableExtra("jp.r246.twicca.LISTS");

             final int size = lists.size();
             if(size > 0){
                headerLoadingView.setVisibility(View.GONE);
                footerLoadingView.setVisibility(View.GONE);
                readMoreView.setVisibility(View.GONE);
                // Cursor 0 disables read-more and auto-paging, so only the passed lists are shown.
                nextCursor = 0;

                HashMap<String, String> urlMap = new HashMap<String, String>();

                for(int j = 0; j < size; j++){
                   final TwitterList list = lists.get(j);

                   adapter.addItem(list);

                   final String imageUrl = list.profileImageUrl;
                   urlMap.put(imageUrl, TweetParser.toFileSafeName(imageUrl));
                }

                // One refresh is done after all items are added, rather than one per item as
                // onListsLoaded does.
                adapter.notifyDataSetChanged();

                //-- Download icons
                if(urlMap.size() > 0){
                   File cacheDir = TwiccaApplication.getCacheDirectory();
                   if(cacheDir != null){
                      this.iconLoadTask = new DownloadTask(this, cacheDir);
                      this.iconLoadTask.execute(urlMap);
                   }
                }

             }
             else{
                // An empty list in the intent falls back to a network fetch.
                loadNewer();
             }
          }
          else{
             loadNewer();
          }
       }
    }
}
