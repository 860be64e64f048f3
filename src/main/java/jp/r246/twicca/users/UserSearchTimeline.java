/*
 * Runs a user search inside the shared timeline screen, with results loaded through
 * UserListTimeline. The query comes from the text field, submitted by the search button or the
 * Enter key, or from EXTRA_TEXT of the starting intent. buildSinceParams starts a new search at
 * page 1 and buildMaxIdParams asks for the next page; both read the query text at the moment the
 * request is built. queryPending is set when a search is submitted and cleared when the field is
 * emptied. It gates loadNewer, loadOlder and forceRefresh, so nothing loads before the first
 * search. page advances after every load callback.
 */
package jp.r246.twicca.users;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;

/**
 * <p>ユーザ検索結果を表示するActivity</p>
 * @see TimelineActivity
 */
public class UserSearchTimeline extends TimelineActivity implements TextWatcher,
                                                                    View.OnClickListener,
                                                                    View.OnKeyListener {
    private EditText queryText;
    private ImageButton searchButton;
    private InputMethodManager inputMethod;

    /**
     * True once a search is submitted, and cleared in onTextChanged when the field becomes empty.
     * Editing the text without resubmitting keeps it true, and later loads then use the edited
     * text.
     */
    private boolean queryPending = false;

    /**
     * The next results page to request. buildSinceParams resets it to 1 and onTimelineLoaded
     * increases it, so after the first search the next older load asks for page 2.
     */
    private int page;

    @Override
    protected final int getLayoutId() {
        return R.layout.timeline_user_search;
    }

    @Override
    protected final int getTimelineType() {
        return 16;
    }

    @Override
    protected final StateStore createScrollState() {
        return new NullStateStore();
    }

    @Override
    protected final View createListHeader() {
        return null;
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * <p>ユーザ検索結果を取得する際に使用される OAuthSigner を構築する</p>
     * @return OAuthSigner
     */
    @Override
    protected final OAuthSigner buildPagingParams(int acctSeq) {
        // The returned signer carries no parameters, and acctSeq is not used.
        return OAuthSigner.create();
    }

    @Override
    protected final OAuthSigner buildMaxIdParams() {
        OAuthSigner params = OAuthSigner.create();
        params.addParameter("per_page", String.valueOf(pageSize));
        params.addParameter("q", queryText.getText().toString());
        // page is the value left by the last onTimelineLoaded: 2 after the first results arrive,
        // then 3 after that load.
        params.addParameter("page", String.valueOf(page));

        return params;
    }

    @Override
    protected final OAuthSigner buildSinceParams() {
        OAuthSigner params = OAuthSigner.create();
        params.addParameter("per_page", String.valueOf(pageSize));
        params.addParameter("q", queryText.getText().toString());

        // A fresh search restarts paging, but the request itself carries no page parameter.
        page = 1;

        return params;
    }

    @Override
    protected final String buildTwitterUrl() {
        if (queryText != null) {
            // Uri.encode escapes the query, so "a b" becomes a%20b. Null is returned until
            // onCreate has found the text field.
            return "http://twitter.com/#!/search/users/" + Uri.encode(queryText.getText().toString());
        } else {
            return null;
        }
    }

    @Override
    protected final String getTimelineUrlPath() {
        return TwitterEndpoints.searchUsersUrl();
    }

    @Override
    protected final boolean isQuickPostEnabled() {
        return false;
    }

    @Override
    protected final void loadNewer() {
        // toString never returns null, so the empty-string check and queryPending decide. An empty
        // field or no submitted search skips the load entirely. loadOlder and forceRefresh use the
        // same guard.
        if (queryText.getText().toString() != null &&
            !queryText.getText().toString().equals("") &&
            queryPending == true) {
            super.loadNewer();
        }
    }

    @Override
    protected final void loadOlder() {
        if (queryText.getText().toString() != null &&
            !queryText.getText().toString().equals("") &&
            queryPending == true) {
            super.loadOlder();
        }
    }

    @Override
    protected final void forceRefresh() {
        if (queryText.getText().toString() != null &&
            !queryText.getText().toString().equals("") &&
            queryPending == true) {
            super.forceRefresh();
        }
    }

    @Override
    public final void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.SearchSendQueryButton) {
            queryPending = true;

            String query = queryText.getText().toString();
            // The read marker is reset and the title shows the query in place of %%query%%, for
            // example "cats" for a submitted query of cats.
            timelineAdapter.setMaxReadId(-1L);
            setTitle(getString(R.string.TWICCA_NAME_RESULTS_FOR_QUERY).replace("%%query%%", query));
            // Old results are cleared before the new request, so none of the previous query's
            // users remain.
            timelineAdapter.clear();
            timelineAdapter.notifyDataSetChanged();

            overlayMenu.setVisibility(View.GONE);
            inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // The guard in loadNewer passes here whenever the field has text, because queryPending
            // was just set.
            loadNewer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * クエリ入力Viewの初期化
         */
        queryText = (EditText) findViewById(R.id.SearchQueryText);
        queryText.addTextChangedListener(this);
        queryText.setOnKeyListener(this);

        /*
         * 検索ボタンの初期化
         */
        searchButton = (ImageButton) findViewById(R.id.SearchSendQueryButton);
        searchButton.setOnClickListener(this);
        
        /*
         * インテントの取得
         */
        Intent intent = getIntent();

        /*
         * クエリの入力
         */
        if (intent.hasExtra(Intent.EXTRA_TEXT) == true) {
            // Setting the text also runs onTextChanged through the watcher added above.
            // queryPending is set after that, so an empty extra still ends with queryPending true,
            // but the empty-text check still blocks loadNewer. No load is started here.
            String query = intent.getStringExtra(Intent.EXTRA_TEXT);
            timelineAdapter.setMaxReadId(-1L);
            setTitle(getString(R.string.TWICCA_NAME_RESULTS_FOR_QUERY).replace("%%query%%", query));
            queryText.setText(query);
            searchButton.setEnabled(true);
            queryPending = true;
        } else {
            searchButton.setEnabled(false);
        }

        inputMethod = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event != null) {
            // Enter starts a search only when the field has text and no refreshTask is running,
            // and only on the key-up event.
            if (queryText.length() > 0 && refreshTask == null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                    event.getAction() == KeyEvent.ACTION_UP) {
                    queryPending = true;

                    String query = queryText.getText().toString();
                    timelineAdapter.setMaxReadId(-1L);
                    setTitle(getString(R.string.TWICCA_NAME_RESULTS_FOR_QUERY).replace("%%query%%", query));
                    timelineAdapter.clear();
                    timelineAdapter.notifyDataSetChanged();

                    overlayMenu.setVisibility(View.GONE);
                    inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    loadNewer();
                }
            }
        }
        // Returning false leaves the key event unconsumed, so the text field still handles it
        // normally.
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            searchButton.setEnabled(true);
        } else {
            // Emptying the field withdraws the submitted search, so loads stay blocked until a new
            // submission.
            queryPending = false;
            searchButton.setEnabled(false);
        }
    }

    @Override
    public final void onTimelineLoaded(int result, ArrayList statusList, int acctSeq) {
        // page is increased before the base handling on every callback, whatever the result, so
        // the next older load asks for the following page.
        page++;

        super.onTimelineLoaded(result, statusList, acctSeq);
    }

    @Override
    public final void reloadTimeline() {
        // The cap writes the inherited pageSize field, so a value of 200 becomes 100 and stays 100
        // for later requests from this screen. The loading indicators and the read-more footer are
        // then hidden before the base reload.
        if (pageSize > 100) {
            pageSize = 100;
        }

        headerLoading.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);
        readMoreFooter.setVisibility(View.GONE);

        super.reloadTimeline();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false without calling super keeps the system search UI from opening on this
        // screen.
        return false;
    }

    @Override
    protected final TimelineLoadTask newLoadTask(OAuthSigner params, int acctSeq, int count) {
        // acctSeq is passed to the retries parameter and count to the tweets parameter, in that
        // order.
        return new UserListTimeline(this, params, acctSeq, count);
    }
}
