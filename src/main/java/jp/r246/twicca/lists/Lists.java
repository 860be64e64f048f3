/*
 * Shows a paged list of user lists loaded from the API path a subclass supplies. onStart reads the
 * page size and auto-pager preferences and calls refresh. refresh either shows lists passed in the
 * Intent, redraws the footer, or starts a ListLoadTask, which reports back through onListsLoaded,
 * setNextCursor and the progress callbacks. Icons are then cached by a CacheSaveTask that ends in
 * onIconsLoaded. Loading state is held in loadTask, iconLoader, nextCursor and hasMore, and
 * onScroll checks all of them before fetching another page.
 */
package jp.r246.twicca.lists;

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
import jp.r246.twicca.api.ApiRequest;
import jp.r246.twicca.base.activity.TwiccaAuthenticatedActivity;
import jp.r246.twicca.cache.lists.ListCache;
import jp.r246.twicca.lists.data.ListsAdapter;
import jp.r246.twicca.lists.data.UserList;
import jp.r246.twicca.lists.members.ListMembers;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscribers.ListSubscribers;
import jp.r246.twicca.timelines.cache.CacheListener;
import jp.r246.twicca.timelines.cache.CacheSaveTask;
import jp.r246.twicca.util.KeyUtils;

/**
 * The activity is its own listener for dialog buttons, view clicks, scrolling, item clicks, load
 * results and icon caching, so every callback shares the fields below.
 */
public abstract class Lists extends TwiccaAuthenticatedActivity implements DialogInterface.OnClickListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		ListsLoadCallback, ListsControl, CacheListener {
	/**
	 * Request codes for the timeline and edit screens; onActivityResult passes any other code to
	 * the base class.
	 */
	protected static int REQUEST_TIMELINE = 100001;
	protected static int REQUEST_UPDATE_LIST = 100002;
	
	protected Animation rotateAnimation;
	protected ListView listView;
	protected LinearLayout footerReadMore;
	protected LinearLayout headerLoading, footerLoading;
	protected ImageView headerLoadingIcon, footerLoadingIcon;
	protected ListsAdapter adapter;
	/**
	 * Non-null while a page request runs; onListsLoaded clears it, and onScroll will not start
	 * another page until then.
	 */
	protected ListLoadTask loadTask;
	/**
	 * Non-null while icons are being cached; onIconsLoaded clears it, and auto-paging waits for
	 * that.
	 */
	protected CacheSaveTask iconLoader;
	
	/**
	 * Set in onStart: 20 when timeline.max_download_num is 0, otherwise that value times 50 (2
	 * gives 100). It serves as the count parameter, the trim size after a reload and the
	 * auto-pager threshold.
	 */
	protected int pageSize;
	
	protected boolean autoPager;
	protected boolean autoPagerAlways;
	/**
	 * Allows auto-paging. A failed load or a zero nextCursor clears it, which brings back the
	 * read-more footer in place of automatic loading.
	 */
	protected boolean hasMore = false;
	
	RadioButton updateListButton;
	RadioButton deleteListButton;
	
	/**
	 * The list chosen by the last long press; the option dialog, confirmation and delete task all
	 * act on it.
	 */
	private UserList selectedList;
	private int selectedIndex;
	private AlertDialog longTouchDialog;
	private ProgressDialog deleteProgress;
	private AlertDialog deleteConfirmDialog;
	
	/**
	 * Cursor for the next page, set through setNextCursor. 0 means no further pages, which hides
	 * read-more and stops auto-paging.
	 */
	protected long nextCursor = -1;
	/**
	 * Sent with the initial request; this class never reassigns it from -1.
	 */
	protected long cursor = -1;
	protected int iconResolution;
	
	/**
	 * Mode 1 marks an initial load and 2 a next page; onListsLoaded inserts for 1 and appends for
	 * 2.
	 */
	private ListLoadTask createLoadTask( ApiRequest request, int mode ) {
		return new ListLoadTask( this, request, mode );
	}
	
	protected abstract String getApiPath();
	
	/**
	 * Shows the header spinner and hides the footer parts while the first page loads.
	 */
	private void loadInitialPage() {
		headerLoading.setVisibility( View.VISIBLE );
		headerLoading.requestLayout();
		footerLoading.setVisibility( View.GONE );
		footerReadMore.setVisibility( View.GONE );
		loadTask = createLoadTask( buildInitialRequest(), 1 );
		loadTask.execute( getApiPath() );
		// Resets the window progress bar to zero as the new request begins.
		hideProgress();
	}
	
	private void loadNextPage() {
		headerLoading.setVisibility( View.GONE );
		footerLoading.setVisibility( View.VISIBLE );
		footerLoading.requestLayout();
		footerReadMore.setVisibility( View.GONE );
		listView.requestLayout();
		loadTask = createLoadTask( buildNextRequest(), 2 );
		loadTask.execute( getApiPath() );
		hideProgress();
	}
	
	private void hideProgress() {
		getWindow().setFeatureInt( Window.FEATURE_PROGRESS, 0 );
	}
	
	/**
	 * With rows already present, only the spinners and read-more footer are recomputed. Read-more
	 * shows when nextCursor is not 0, unless auto-paging is on and still allowed.
	 */
	public void refresh() {
		if ( adapter.getListCount() > 0 ) {
			listView.requestLayout();
			headerLoading.setVisibility( View.GONE );
			footerLoading.setVisibility( View.GONE );
			
			if ( nextCursor != 0 ) {
				if ( autoPager && hasMore ) {
					footerReadMore.setVisibility( View.GONE );
				} else {
					footerReadMore.setVisibility( View.VISIBLE );
				}
			} else {
				footerReadMore.setVisibility( View.GONE );
			}
			
		} else {
			// 一覧が空なら、Intentで渡されたリストを表示するか、最初のページを取得
			Intent intent = getIntent();
			// Lists passed by the caller are shown as given, with nextCursor set to 0 so no paging
			// occurs. An absent or empty extra falls through to a network load.
			if ( intent.hasExtra( "jp.r246.twicca.LISTS" ) ) {
				ArrayList<UserList> lists = (ArrayList<UserList>)intent.getSerializableExtra( "jp.r246.twicca.LISTS" );
				int c = lists.size();
				
				if ( c > 0 ) {
					headerLoading.setVisibility( View.GONE );
					footerLoading.setVisibility( View.GONE );
					footerReadMore.setVisibility( View.GONE );
					
					nextCursor = 0;
					
					HashMap<String, String> icons = new HashMap<String, String>();
					UserList list;
					
					for ( int i = 0; i < c; i++ ) {
						list = lists.get(i);
						adapter.addList( list );
						
						String url = list.iconUrl;
						// Icons are keyed by URL, so lists sharing an icon URL cache it once.
						icons.put( url, KeyUtils.toCacheKey( url ) );
					}
					
					adapter.notifyDataSetChanged();
					
					if ( icons.size() > 0 ) {
						File cache = getIconCacheDir();
						if ( cache != null ) {
							iconLoader = new CacheSaveTask( this, cache );
							iconLoader.execute( icons );
						}
					}
					
					return;
				}
			}
			loadInitialPage();
		}
	}
	
	@Override
	public final void onListsLoaded( int code, ArrayList result, int mode ) {
		// Cleared first, so onScroll may start another request once this one has been handled.
		loadTask = null;
		
		if ( code == 200 ) {
			HashMap<String, String> icons = new HashMap<String, String>();
			int c = result.size();
			
			// 1: 初回取得、3: 一覧を入れ替えて取得
			if ( mode == 1 || mode == 3 ) {
				if ( mode == 3 ) {
					adapter.clearLists();
				}
				
				for ( short i = 0; i < c; i++ ) {
					UserList list = (UserList)result.get(i);
					// Inserting at index i places the results, in order, ahead of any rows already
					// shown.
					adapter.insertList( i, list );
					adapter.notifyDataSetChanged();
					
					String url = list.iconUrl;
					icons.put( url, KeyUtils.toCacheKey( url ) );
				}
				
				int count = adapter.getListCount();
				
				// Trims the adapter back to pageSize rows after a reload. With pageSize 20 and 25
				// rows, it removes index 20 five times.
				if ( count > 0 && c > 0 && count > pageSize ) {
					for ( int i = pageSize; i < count; i++ ) {
						adapter.removeListAt( pageSize );
					}
				}
				
				hasMore = true;
				listView.clearChoices();
				adapter.notifyDataSetChanged();
				// Scrolls back to the top because the first rows were just replaced.
				listView.setSelection( 0 );
				
			} else if ( mode == 2 ) {
				UserList list;
				for ( short i = 0; i < c; i++ ) {
					list = (UserList)result.get(i);
					adapter.addList( list );
					adapter.notifyDataSetChanged();
					
					String url = list.iconUrl;
					icons.put( url, KeyUtils.toCacheKey( url ) );
				}
			}
			if ( icons.size() > 0 ) {
				File cache = getIconCacheDir();
				if ( cache != null ) {
					iconLoader = new CacheSaveTask( this, cache );
					iconLoader.execute( icons );
				}
			}
		} else {
			// On failure the cursor is kept, so the read more footer retries the same page.
			hasMore = false;
		}
		
		headerLoading.setVisibility( View.GONE );
		footerLoading.setVisibility( View.GONE );
		
		// Footer rule matches refresh. A zero nextCursor also clears hasMore, so auto-paging stops
		// at the last page.
		if ( nextCursor != 0 ) {
			if ( autoPager & hasMore ) {
				footerReadMore.setVisibility( View.GONE );
			} else {
				footerReadMore.setVisibility( View.VISIBLE );
			}
		} else {
			footerReadMore.setVisibility( View.GONE );
			hasMore = false;
		}
	}
	
	@Override
	public final void onListDeleted( int code, UserList list ) {
		// 200, 201 and 404 all count as removed, so a list already gone from the server also
		// leaves the cache and the adapter.
		if ( code == 200 || code == 201 || code == 404 ) {
			ListCache.getInstance().remove( list.id );
			adapter.removeList( list.id );
			adapter.notifyDataSetChanged();
		} else {
			// エラー
			Toast.makeText( this, getString( R.string.FAILED_TO_DELETE_LIST ), Toast.LENGTH_SHORT ).show();
		}
		
		// Dismissed on both outcomes, since the non-cancelable progress dialog would otherwise
		// stay up.
		deleteProgress.dismiss();
	}
	
	@Override
	public void setNextCursor( long cursor ) {
		this.nextCursor = cursor;
	}
	
	@Override
	public final void onIdle() {
	}
	
	@Override
	public final void updateProgress( int val ) {
		getWindow().setFeatureInt( Window.FEATURE_PROGRESS, val );
	}
	
	@Override
	public final void setProgressMax() {
		getWindow().setFeatureInt( Window.FEATURE_PROGRESS, Window.PROGRESS_END );
	}
	
	@Override
	public final void onIconsLoaded() {
		// Clearing iconLoader lets onScroll page again, and the rows are redrawn now that caching
		// has finished.
		iconLoader = null;
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// An edited list from UpdateLists replaces its entry in both the cache and the adapter. A
		// null data intent skips this branch and goes to the base handler.
		if ( requestCode == REQUEST_UPDATE_LIST && data != null ) {
			
			if ( resultCode == RESULT_OK ) {
				UserList list = (UserList)data.getSerializableExtra( "jp.r246.twicca.LIST" );
				if ( list != null ) {
					ListCache.getInstance().put( list.id, list );
					adapter.replaceList( list.id, list );
					listView.requestLayout();
					adapter.notifyDataSetChanged();
				}
			}
		} else if ( requestCode == REQUEST_TIMELINE && data != null ) {
			
			if ( resultCode == RESULT_OK ) {
				UserList tmp = (UserList)data.getSerializableExtra( "jp.r246.twicca.LIST" );
				// The timeline screen reports a deletion or an edit through the result intent's
				// action.
				if ( "jp.r246.twicca.ACTION_DELETE_LIST".equals( data.getAction() ) ) {
					if ( tmp != null ) {
						ListCache.getInstance().remove( tmp.id );
						adapter.removeList( tmp.id );
						listView.requestLayout();
						adapter.notifyDataSetChanged();
					}
				} else if ( "jp.r246.twicca.ACTION_UPDATE_LIST".equals( data.getAction() ) ) {
					if ( tmp != null ) {
						UserList list = tmp;
						ListCache.getInstance().put( list.id, list );
						adapter.replaceList( list.id, list );
						listView.requestLayout();
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else {
			// Other codes, including the agreement and account screens the base class opens, go to
			// the base handler.
			super.onActivityResult( requestCode, resultCode, data );
		}
	}
	
	@Override
	public void onClick( DialogInterface dialog, int which ) {
		// Answers the delete confirmation. The positive button shows the progress dialog and runs
		// DeleteListTask for selectedList, which reports back through onListDeleted.
		switch ( which ) {
		case DialogInterface.BUTTON_POSITIVE:
			deleteConfirmDialog.dismiss();
			deleteProgress.show();
			new DeleteListTask( this, getApiRequest(), selectedList ).execute();
			break;
		
		case DialogInterface.BUTTON_NEGATIVE:
			deleteConfirmDialog.dismiss();
			break;
		}
	}
	
	@Override
	public void onClick( View v ) {
		// One handler serves the read-more footer and the four long-press dialog buttons, told
		// apart by view id.
		int id = v.getId();
		
		if ( id == R.id.ListsFooterReadMore ) {
			loadNextPage();
		} else if ( id == R.id.DialogListMembers ) {
			Intent intent = new Intent( this, ListMembers.class );
			intent.putExtra( "jp.r246.twicca.LIST", selectedList );
			startActivity( intent );
			longTouchDialog.dismiss();
		} else if ( id == R.id.DialogListSubscribers ) {
			Intent intent = new Intent( this, ListSubscribers.class );
			intent.putExtra( "jp.r246.twicca.LIST", selectedList );
			startActivity( intent );
			longTouchDialog.dismiss();
		} else if ( id == R.id.DialogUpdateList ) {
			Intent intent = new Intent( this, UpdateLists.class );
			intent.putExtra( "jp.r246.twicca.LIST", selectedList );
			startActivityForResult( intent, REQUEST_UPDATE_LIST );
			longTouchDialog.dismiss();
		} else if ( id == R.id.DialogDeleteList ) {
			longTouchDialog.dismiss();
			deleteConfirmDialog.show();
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// beforeCreate runs ahead of super.onCreate.
		beforeCreate();
		super.onCreate( savedInstanceState );
		
		setDefaultKeyMode( DEFAULT_KEYS_SEARCH_LOCAL );
		// Window features must be requested before setContentView, or Android rejects the request.
		requestWindowFeature( Window.FEATURE_PROGRESS );
		
		setContentView( getContentLayout() );
		
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		rotateAnimation = AnimationUtils.loadAnimation( this, R.anim.rotate_progress );
		
		View blank = inflater.inflate( R.layout.header_blank, null );
		View dummyHeader = inflater.inflate( R.layout.lists_header, null );
		headerLoading = (LinearLayout)dummyHeader.findViewById( R.id.ListsHeaderLoading );
		headerLoadingIcon = (ImageView)dummyHeader.findViewWithTag( "loading" );
		// Both spinner icons share one rotate animation.
		headerLoadingIcon.startAnimation( rotateAnimation );
		
		View dummyFooter = inflater.inflate( R.layout.lists_footer, null );
		footerLoading = (LinearLayout)dummyFooter.findViewById( R.id.ListsFooterLoading );
		footerReadMore = (LinearLayout)dummyFooter.findViewById( R.id.ListsFooterReadMore );
		footerReadMore.setOnClickListener( this );
		footerLoadingIcon = (ImageView)dummyFooter.findViewWithTag( "loading" );
		footerLoadingIcon.startAnimation( rotateAnimation );
		
		listView = (ListView)findViewById( R.id.ListsContainer );
		
		adapter = new ListsAdapter( this );
		// Two headers sit above the rows, so click handlers subtract getHeaderViewsCount before
		// indexing the adapter.
		listView.addHeaderView( blank, null, false );
		listView.addHeaderView( dummyHeader, null, false );
		listView.addFooterView( dummyFooter, null, false );
		listView.setAdapter( adapter );
		
		listView.setChoiceMode( ListView.CHOICE_MODE_NONE );
		listView.setOnScrollListener( this );
		listView.setOnItemLongClickListener( this );
		listView.setOnItemClickListener( this );
		
		// hasMore starts equal to autoPager, so auto-paging can fire before any load has
		// completed.
		autoPager = prefs.getBoolean( "timeline.use_auto_pager", true );
		hasMore = autoPager;
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		LinearLayout dialogContent = (LinearLayout)inflater.inflate( R.layout.dialog_list_longtouch, null );
		
		RadioButton buttonAtTimeline = (RadioButton)dialogContent.findViewById( R.id.DialogListMembers );
		buttonAtTimeline.setOnClickListener( this );
		
		RadioButton buttonReplyTo = (RadioButton)dialogContent.findViewById( R.id.DialogListSubscribers );
		buttonReplyTo.setOnClickListener( this );
		
		updateListButton = (RadioButton)dialogContent.findViewById( R.id.DialogUpdateList );
		updateListButton.setOnClickListener( this );
		
		deleteListButton = (RadioButton)dialogContent.findViewById( R.id.DialogDeleteList );
		deleteListButton.setOnClickListener( this );
		
		builder.setView( dialogContent );
		
		longTouchDialog = builder.create();
		
		deleteProgress = new ProgressDialog( this );
		deleteProgress.setIndeterminate( true );
		deleteProgress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		deleteProgress.setMessage( getString( R.string.DELETING_ ) );
		// Not cancelable, so the dialog stays until onListDeleted dismisses it.
		deleteProgress.setCancelable( false );
		
		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder( this );
		confirmBuilder.setTitle( R.string.DELETE_CONFIRMATION );
		confirmBuilder.setMessage( R.string.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THIS_LIST_ );
		confirmBuilder.setPositiveButton( R.string.DELETE, this );
		confirmBuilder.setNegativeButton( R.string.CANCEL, this );
		confirmBuilder.setCancelable( true );
		
		deleteConfirmDialog = confirmBuilder.create();
		
	}
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		// Taps are ignored while the adapter is empty. With two headers, position 2 maps to
		// adapter index 0.
		if ( adapter.getListCount() > 0 ) {
			position -= listView.getHeaderViewsCount();
			UserList data = adapter.getList(position);
			Intent intent = new Intent( this, ListTimeline.class );
			intent.putExtra( "jp.r246.twicca.LIST", data );
			this.startActivityForResult( intent, REQUEST_TIMELINE );
		}
	}
	
	protected abstract int getContentLayout();
	
	@Override
	public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {
		position -= listView.getHeaderViewsCount();
		selectedIndex = position;
		selectedList = adapter.getList(selectedIndex);
		
		// Edit and delete are shown only for lists owned by the current account.
		if ( selectedList.ownerId.equals( getAccountId() ) ) {
			updateListButton.setVisibility( View.VISIBLE );
			deleteListButton.setVisibility( View.VISIBLE );
		} else {
			updateListButton.setVisibility( View.GONE );
			deleteListButton.setVisibility( View.GONE );
		}
		
		longTouchDialog.show();
		// Returning true consumes the long press so the normal click handling does not run.
		return true;
	}
	
	@Override
	public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
		// Loads the next page once the rows still below the first visible item are within half a
		// page. For example, pageSize 20, totalItemCount 43 and firstVisibleItem 33 give 10, which
		// is at most 10. Nothing fires while a page or icon task runs, after a failure, or when
		// nextCursor is 0.
		if ( !hasAccount() ) return;
		
		if ( autoPager && hasMore && pageSize > 0 ) {
			if ( totalItemCount > 0 && iconLoader == null && loadTask == null ) {
				if ( totalItemCount - firstVisibleItem <= pageSize / 2 ) {
					if ( nextCursor != 0 ) {
						// autoPager
						loadNextPage();
					}
				}
			}
		}
	}
	
	@Override
	public void onScrollStateChanged( AbsListView view, int scrollState ) {
		// this method is OnScrollListener method.
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Preferences are reread on every start, so changes from the settings screen apply when
		// the user returns.
		int pageNum = prefs.getInt( "timeline.max_download_num", 0 );
		if ( pageNum == 0 ) {
			pageSize = 20;
		} else {
			pageSize = pageNum * 50;
		}
		
		// PreferencesからAutoPagerを使うかどうかをここで決定
		autoPager = prefs.getBoolean( "timeline.use_auto_pager", true );
		autoPagerAlways = prefs.getBoolean( "timeline.use_auto_pager.always", false );
		iconResolution = prefs.getInt( "timeline.icon.resolution", 1 );
		
		// Runs on every start, so returning to the screen either redraws the footer or reloads
		// when empty.
		refresh();
	}
	
	/**
	 * 初回更新用のApiRequestオブジェクトを返す。
	 */
	protected ApiRequest buildInitialRequest() {
		ApiRequest request = getApiRequest();
		request.addParameter( "count", String.valueOf( pageSize ) );
		request.addParameter( "cursor", String.valueOf( cursor ) );
		return request;
	}
	
	/**
	 * 次ページ用のApiRequestオブジェクトを返す。
	 */
	protected ApiRequest buildNextRequest() {
		ApiRequest request = getApiRequest();
		request.addParameter( "count", String.valueOf( pageSize ) );
		// nextCursor comes from the previous page's setNextCursor call.
		request.addParameter( "cursor", String.valueOf( nextCursor ) );
		return request;
	}
}
