/*
 * Dialog-styled activity for putting one user into, or taking them out of, the account's own
 * lists. The user is named by id or by screen name. onCreate gets the lists from SharedListsHolder
 * or loads them with ListsLoadTask into onListsLoaded. showLists then builds one row per owned
 * public or private list, with its button disabled and its status icon spinning, and calls
 * fetchLists. DialogListsCallback pages through the lists that contain the user and fills
 * checkedState, then enables the rows. A click on a known row starts AddMemberTask or
 * RemoveMemberTask, whose callbacks update the icon and checkedState. itemViews, checkedState and
 * itemsById are all keyed by list id.
 */
package jp.r246.twicca.lists.members;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.listcache.ListsLoadCallback;
import jp.r246.twicca.listcache.ListsLoadTask;
import jp.r246.twicca.listcache.SharedListsHolder;
import jp.r246.twicca.lists.FetchListsTask;
import jp.r246.twicca.lists.ListsCallback;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

public class PostListMembersDialog extends BaseActivity implements View.OnClickListener,
        View.OnLongClickListener, ListsLoadCallback, MemberAddListener, MemberRemoveListener {
    /**
     * When USER_ID is present the screen name is never read, so the tasks receive either {id,
     * null} or {null, screenName}.
     */
    private String userId;
    private String screenName;
    private LinearLayout listsContainer;
    private SharedListsHolder listsCache;
    private ListsLoadTask listsLoader;
    private Animation spinAnimation;
    /**
     * Row layout for each list id. Callbacks use it to find the row's status icon.
     */
    HashMap itemViews = new HashMap();
    /**
     * null means membership is not known yet, TRUE means the user is in the list and FALSE means
     * not. Keys are boxed Long list ids.
     */
    HashMap checkedState = new HashMap();
    /**
     * The TwitterList for each row, passed to the add and remove tasks.
     */
    private HashMap itemsById = new HashMap();
    /**
     * -1 fetches the first page of memberships. DialogListsCallback.setNextCursor updates it, and
     * 0 ends the paging.
     */
    long cursor = -1;

    /**
     * One callback instance serves every membership page.
     */
    private final ListsCallback listener = new DialogListsCallback(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_lists);

        Intent intent = this.getIntent();
        if (intent.hasExtra("jp.r246.twicca.USER_ID")) {
            this.userId = intent.getStringExtra("jp.r246.twicca.USER_ID");
        } else if (intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
            this.screenName = intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
        } else {
            // finish does not return early, so the rest of onCreate still runs with both user
            // fields null.
            this.finish();
        }

        this.listsContainer = (LinearLayout) this.findViewById(R.id.ListsContainer);

        Animation spin = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        ImageView progress = (ImageView) findViewById(R.id.ProgressImage);
        progress.startAnimation(spin);

        listsCache = SharedListsHolder.getInstance();
        // A loaded shared cache is shown at once. Otherwise the lists are loaded, and the result
        // arrives in onListsLoaded.
        if (listsCache.loaded) {
            showLists(listsCache.items);
        } else {
            this.listsLoader = new ListsLoadTask(this, OAuthSigner.create());
            this.listsLoader.execute(new String[]{this.getScreenName()});
        }
    }

    final void fetchLists() {
        OAuthSigner request = OAuthSigner.create();
        if (userId != null) {
            request.addParameter("user_id", userId);
        } else {
            request.addParameter("screen_name", screenName);
        }
        request.addParameter("filter_to_owned_lists", "true");
        // Each page asks for up to 1000 lists owned by the account that contain the user, starting
        // at the current cursor.
        request.addParameter("cursor", String.valueOf(cursor));
        request.addParameter("count", "1000");
        FetchListsTask fetcher = new FetchListsTask(listener, request, 1);
        fetcher.execute(new String[]{TwitterEndpoints.listMembershipsUrl()});
    }

    private void showLists(ArrayList lists) {
        int count = lists.size();

        listsContainer.removeAllViews();

        if (count > 0) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // One Animation instance is shared by every row's status icon and by the click
            // spinners.
            this.spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);

            for (int i = 0; i < count; i++) {
                TwitterList list = (TwitterList) lists.get(i);
                // Show only my lists
                if (!this.getScreenName().equals(list.screenName)) {
                    continue;
                }
                LinearLayout layout = ((LinearLayout) inflater.inflate(R.layout.dialog_lists_item, null));

                RadioButton button = (RadioButton) layout.findViewById(R.id.ButtonList);
                button.setText(list.name);
                // A mode that is neither public nor private skips the row before it is added to
                // any map.
                if (list.mode == TweetParser.modePublic) {
                    button.setButtonDrawable(R.drawable.button_lists);
                } else if (list.mode == TweetParser.modePrivate) {
                    button.setButtonDrawable(R.drawable.button_private_lists);
                } else {
                    continue;
                }
                button.setOnClickListener(this);
                // The button stays disabled and the icon spins until DialogListsCallback resolves
                // the row's membership.
                button.setEnabled(false);
                button.setTag(Long.valueOf(list.id));
                checkedState.put(list.id, null);

                ImageView status = (ImageView) layout.findViewById(R.id.ImageStatus);
                status.setOnClickListener(this);
                status.setClickable(false);
                status.startAnimation(spinAnimation);
                status.setTag(Long.valueOf(list.id));

                this.listsContainer.addView(layout);

                itemViews.put(list.id, layout);
                checkedState.put(list.id, null);
                itemsById.put(list.id, list);
            }
            // The count test covers every list, not just owned ones. If none are owned, the
            // container stays empty and the membership fetch still runs.
            this.findViewById(R.id.LoadingContainer).setVisibility(View.GONE);
            this.listsContainer.setVisibility(View.VISIBLE);

            fetchLists();
        } else {
            // An empty list set closes the dialog as cancelled.
            Toast.makeText(this, this.getString(R.string.LIST_NOT_FOUND), Toast.LENGTH_SHORT).show();
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    public void onListsLoaded(int statusCode, ArrayList lists) {
        listsLoader = null;
        // Only 200 is accepted. The result fills the shared cache and marks it loaded, so later
        // dialogs skip this request.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            this.listsCache.replaceAll(lists);
            this.listsCache.loaded = true;
            showLists(lists);
        } else {
            this.showError(statusCode);
            this.finish();
        }
    }

    @Override
    public void onMemberAdded(int statusCode, TwitterList list) {
        // アニメーションを止める
        ImageView status = (ImageView) ((View) this.itemViews.get(list.id)).findViewById(R.id.ImageStatus);
        status.clearAnimation();

        // Success shows the check mark and records TRUE. Failure hides the icon and leaves the
        // state as it was, so another click tries to add again.
        switch (statusCode) {
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_CREATED:
            // 追加成功
            status.setImageResource(R.drawable.button_ok);
            status.setVisibility(View.VISIBLE);
            this.checkedState.put(list.id, Boolean.TRUE);
            break;

        default:
            // 追加失敗
            status.setImageResource(R.drawable.button_ok);
            status.setVisibility(View.INVISIBLE);
            this.showError(statusCode);
            break;
        }
    }

    @Override
    public void onMemberRemoved(int statusCode, TwitterList list) {
        // アニメーションを止める
        ImageView status = (ImageView) ((View) this.itemViews.get(list.id)).findViewById(R.id.ImageStatus);
        status.clearAnimation();

        switch (statusCode) {
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_CREATED:
        // 404 is treated as removed, meaning the user was not in the list. The state becomes
        // FALSE.
        case HttpURLConnection.HTTP_NOT_FOUND:
            // 削除成功
            status.setImageResource(R.drawable.button_ok);
            status.setVisibility(View.INVISIBLE);
            this.checkedState.put(list.id, Boolean.FALSE);
            break;

        // On failure the check mark stays visible and the state stays TRUE, so another click tries
        // to remove again.
        default:
            // 削除失敗
            status.setImageResource(R.drawable.button_ok);
            status.setVisibility(View.VISIBLE);
            this.showError(statusCode);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // showLists tags both the button and the status icon with the list id, so either view can
        // arrive here.
        long listId = (Long) v.getTag();
        Boolean checked = (Boolean) this.checkedState.get(listId);

        ImageView status = (ImageView) ((View) this.itemViews.get(listId)).findViewById(R.id.ImageStatus);

        // Clicks on a row whose membership is still null do nothing. checkedState changes only
        // when the task's callback runs.
        if (checked != null) {
            // チェックされている
            if (checked.booleanValue()) {
                status.setImageResource(R.drawable.progress_ring);
                status.startAnimation(this.spinAnimation);
                TwitterList list = (TwitterList) this.itemsById.get(listId);
                RemoveMemberTask remover = new RemoveMemberTask(this, OAuthSigner.create(), list);
                // userId is null when the dialog was opened by screen name; the name goes then.
                remover.execute(new String[]{this.userId, this.screenName});

            } else {
                status.setImageResource(R.drawable.progress_ring);
                status.startAnimation(this.spinAnimation);
                TwitterList list = (TwitterList) this.itemsById.get(listId);
                AddMemberTask task = new AddMemberTask(this, OAuthSigner.create(), list);
                task.execute(new String[]{this.userId, this.screenName});
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long clicks are not consumed.
        return false;
    }
}
