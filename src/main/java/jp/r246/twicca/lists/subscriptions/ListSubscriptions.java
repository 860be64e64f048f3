/*
 * Shows the Twitter lists of the screen name passed in the intent, paging through owned lists and
 * then subscribed lists using the base list activity's cursor paging. On the signed-in user's own
 * profile the first page can come from the shared lists holder instead of the network, and the add
 * and refresh buttons are wired up; on other profiles those buttons are hidden. Refresh runs a
 * ListsLoadTask behind a cancelable progress dialog, and its callback replaces both the shared
 * holder and the adapter items, then queues icon downloads. Results from the create-list and
 * list-action screens update the holder and the adapter together so the two match.
 */
package jp.r246.twicca.lists.subscriptions;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.listcache.ListsLoadCallback;
import jp.r246.twicca.listcache.ListsLoadTask;
import jp.r246.twicca.listcache.SharedListsHolder;
import jp.r246.twicca.lists.BaseListsActivity;
import jp.r246.twicca.lists.CreateNewLists;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.image.DownloadTask;

public class ListSubscriptions extends BaseListsActivity implements DialogInterface.OnCancelListener, ListsLoadCallback {
    /**
     * Request code for the CreateNewLists screen, checked in onActivityResult.
     */
    private static int REQUEST_CREATE_LIST = 1;
    private static int MODE_OWNED = 0;
    private static int MODE_SUBSCRIBED = 1;
    private String screenName;
    /**
     * Non-null only while a refresh is running, which blocks a second refresh in onClick; it is
     * cleared on cancel and in onListsLoaded.
     */
    private ListsLoadTask fetchTask;
    /**
     * A new dialog is made for each refresh and dismissed in onListsLoaded.
     */
    private ProgressDialog refreshDialog;
    /**
     * Picks the endpoint in getRequestKey. It starts as owned in onCreate and is changed only by
     * setNextCursor, so under API 1.1 only the owned-lists endpoint is ever used.
     */
    private int mode;
    /**
     * True when the viewed screen name equals the signed-in one; it gates the add and refresh
     * buttons and the result handling.
     */
    private boolean isOwnProfile;

    @Override
    protected final String buildTwitterUrl() {
        return "http://twitter.com/" + this.screenName + "/lists";
    }

    @Override
    public final String getRequestKey() {
        // Read on every page request, so the switch to subscribed mode in setNextCursor moves
        // later pages to the other endpoint.
        if (mode == MODE_OWNED) {
            return TwitterEndpoints.listsUrl();
        } else {
            return TwitterEndpoints.listSubscriptionsUrl();
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.lists_subscriptions;
    }

    @Override
    public final OAuthSigner buildFirstPageParams() {
        OAuthSigner oAuthSigner = super.buildFirstPageParams();
        // Every page request carries the viewed user's screen name on top of the base parameters.
        oAuthSigner.addParameter("screen_name", screenName);
        return oAuthSigner;
    }

    @Override
    public final OAuthSigner buildNextPageParams() {
        OAuthSigner oAuthSigner = super.buildNextPageParams();
        oAuthSigner.addParameter("screen_name", screenName);
        return oAuthSigner;
    }

    @Override
    public final void setNextCursor(long value) {
        // On API 1 the owned lists end with cursor 0; that switches to subscribed
        // lists and restarts paging at cursor -1, so the next page request goes to the
        // subscriptions endpoint.
        if ((!TwitterEndpoints.usesApi11()) && mode == MODE_OWNED) {
            if (value == 0) {
                mode = MODE_SUBSCRIBED;
                nextCursor = -1;
            } else {
                nextCursor = value;
            }
        } else {
            // On API 1.1, or once subscribed lists are being read, the cursor is stored exactly as
            // given.
            nextCursor = value;
        }
    }

    @Override
    public final void loadInitialPage() {
        // 起動直後のみ
        if (adapter.items.items.size() <= 0 && (screenName.equals(getScreenName()))) {
            // The holder is shared, so lists fetched by a refresh can be shown again without a new
            // request.
            SharedListsHolder lists = SharedListsHolder.getInstance();
            if (lists.loaded) {
                ArrayList<TwitterList> ls = lists.items;
                int size = ls.size();
                // Hides the loading and read-more views and sets the cursor to 0, since every item
                // comes from the holder.
                headerLoadingView.setVisibility(View.GONE);
                footerLoadingView.setVisibility(View.GONE);
                readMoreView.setVisibility(View.GONE);
                nextCursor = 0;
                TwitterList l;
                // Keyed by icon URL, so lists that share an icon produce a single download entry;
                // each value is the file-safe cache file name.
                HashMap<String, String> image_target_map = new HashMap<String, String>();
                for (int i = 0; i < size; i++) {
                    l = ls.get(i);
                    adapter.addItem(l);
                    image_target_map.put(l.profileImageUrl, TweetParser.toFileSafeName(l.profileImageUrl));
                }
                adapter.notifyDataSetChanged();
                if (image_target_map.size() > 0) {
                    File cache_dir = TwiccaApplication.getCacheDirectory();
                    // Without a cache directory the icons are simply not downloaded.
                    if (cache_dir != null) {
                        this.iconLoadTask = new DownloadTask(this, cache_dir);
                        this.iconLoadTask.execute(image_target_map);
                    }
                }
                // Returning here skips the network load done by the base class.
                return;
            }
        }
        super.loadInitialPage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CREATE_LIST) {
            if (resultCode == RESULT_OK && isOwnProfile) {
                // The new list is put first in both the holder and the adapter, keeping their
                // order the same.
                TwitterList l = (TwitterList) data.getSerializableExtra("jp.r246.twicca.LIST");
                SharedListsHolder lists = SharedListsHolder.getInstance();
                lists.insert(0, l);
                adapter.insertItem(0, l);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_LIST_ACTIONS) {
            if (resultCode == RESULT_OK && isOwnProfile) {
                // List actions can change the holder, so the adapter is cleared and rebuilt from
                // it rather than patched.
                adapter.items.reset();
                if (isOwnProfile) {
                    SharedListsHolder lists = SharedListsHolder.getInstance();
                    int size = lists.items.size();
                    for (int i = 0; i < size; i++) {
                        adapter.addItem(lists.get(i));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.fetchTask != null) {
            this.fetchTask.cancel(true);
            // Clearing the field lets the refresh button start a new task.
            this.fetchTask = null;
        }
    }

    @Override
    public final void onListsLoaded(int responseCode, ArrayList lists) {
        // Cleared before anything else, so refresh works again whatever the response code is.
        fetchTask = null;
        if (responseCode == 200) {
            SharedListsHolder store = SharedListsHolder.getInstance();
            store.replaceAll(lists);
            // Set after replacing the items, so a later loadInitialPage reuses this set instead of
            // fetching it.
            store.loaded = true;
            // Cleared before re-adding so the items are not listed twice.
            adapter.items.reset();
            HashMap<String, String> image_target_map = new HashMap<String, String>();
            int size = store.items.size();
            TwitterList l;
            for (int i = 0; i < size; i++) {
                l = store.get(i);
                adapter.addItem(l);
                image_target_map.put(l.profileImageUrl, TweetParser.toFileSafeName(l.profileImageUrl));
            }
            adapter.notifyDataSetChanged();
            if (image_target_map.size() > 0) {
                File cache_dir = TwiccaApplication.getCacheDirectory();
                if (cache_dir != null) {
                    this.iconLoadTask = new DownloadTask(this, cache_dir);
                    this.iconLoadTask.execute(image_target_map);
                }
            }
        } else {
            showError(responseCode);
        }
        // Dismissed on both success and error.
        refreshDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.MenuAddList:
                startActivityForResult(new Intent(this, CreateNewLists.class), REQUEST_CREATE_LIST);
                break;
            case R.id.MenuRefreshButton:
                if (fetchTask == null) {
                    refreshDialog = new ProgressDialog(this);
                    refreshDialog.setIndeterminate(true);
                    refreshDialog.setMessage(getString(R.string.LOADING_));
                    refreshDialog.setCancelable(true);
                    refreshDialog.setOnCancelListener(this);
                    refreshDialog.show();
                    fetchTask = new ListsLoadTask(this, OAuthSigner.create());
                    // Fetches for the signed-in user; this button is wired only when that user is
                    // the one being viewed.
                    fetchTask.execute(getScreenName());
                }
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate, so screenName is already set if the base class calls
        // overrides such as loadInitialPage, which dereferences it.
        final Intent intent = getIntent();
        if (intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
            this.screenName = intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
        }

        super.onCreate(savedInstanceState);

        this.mode = ListSubscriptions.MODE_OWNED;
        if (!intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
            // finish() does not end onCreate, so the return does: without a screen name there is
            // nothing to list.
            this.finish();
            return;
        }

        // The placeholder is replaced with the name prefixed by @, for example @alice.
        setTitle(getString(R.string.TWICCA_LISTS_SCREEN_NAME_FOLLOWS).replace("%%screen_name%%", "@" + this.screenName));

        ImageButton button = (ImageButton) findViewById(R.id.MenuAddList);
        ImageButton button2 = (ImageButton) findViewById(R.id.MenuRefreshButton);

        if (this.screenName.equals(getScreenName())) {
            this.isOwnProfile = true;
            button.setOnClickListener(this);
            button2.setOnClickListener(this);
        } else {
            this.isOwnProfile = false;
            button.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
        }
    }
}
