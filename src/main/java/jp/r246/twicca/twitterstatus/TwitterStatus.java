/*
 * Shows the entries of a status feed in a list, lets the user switch between two feed languages,
 * and opens or shares entry links. onStart reads the saved language and picks the matching feed
 * and web URLs from two string arrays. It loads the feed when the shared store is empty.
 * reloadFeed empties the list and starts a FeedLoader, and its onFeedLoaded callback refills the
 * store on status 200. feedLoader doubles as an in-flight flag, so only one load is started at a
 * time. A long press stores the entry link in selectedUrl, which the dialog's open and share
 * actions read.
 */
package jp.r246.twicca.twitterstatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;

/**
 * Twitter Status Page Viewer Activity
 */
public class TwitterStatus extends BaseActivity implements
                                                View.OnClickListener,
                                                AdapterView.OnItemClickListener,
                                                AdapterView.OnItemLongClickListener,
                                                RadioGroup.OnCheckedChangeListener,
                                                FeedListener {
    private ListView feedList;
    private FeedAdapter feedAdapter;
    private String feedUrl;
    private String linkUrl;

    private FeedLoader feedLoader;
    private AlertDialog urlActionDialog;
    private AlertDialog languageDialog;
    private String selectedUrl;

    private RadioGroup languageGroup;

    /**
     * サーバからフィードを取得する
     * （リフレッシュ）
     */
    private void reloadFeed() {
        // The feedLoader check makes this a no-op while a load is running. The list is emptied and
        // redrawn before the request starts, so the old entries disappear even if the load then
        // fails.
        if (feedLoader == null) {
            feedAdapter.store.items.clear();
            feedAdapter.notifyDataSetChanged();
            feedLoader = new FeedLoader(this, feedUrl);
            feedLoader.execute();
        }
    }

    @Override
    public final void onFeedLoaded(int statusCode, ArrayList statusList) {
        // Clearing feedLoader first allows the next reloadFeed call, whatever the result.
        feedLoader = null;
        // Only a status of exactly 200 replaces the store's contents. Any other status, including
        // 999 from an exception, leaves the list empty, as reloadFeed left it.
        if (statusCode == 200) {
            feedAdapter.store.items.clear();
            for (FeedItem feedItem : (ArrayList<FeedItem>) statusList) {
                feedAdapter.store.items.add(feedItem);
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than RadioJapanese maps to index 0: RadioEnglish gives 0 and
        // RadioJapanese gives 1. The index selects the same position in both URL arrays.
        int language = 0;
        switch (checkedId) {
            case R.id.RadioJapanese:
                language = 1;
                break;
        }

        String[] feedUrls = getResources().getStringArray(R.array.TWITTER_STATUS_FEED_URL);
        String[] linkUrls = getResources().getStringArray(R.array.TWITTER_STATUS_URL);

        feedUrl = feedUrls[language];
        linkUrl = linkUrls[language];

        // The choice is saved under the key that onStart reads, so it is restored on the next
        // start.
        prefsEditor.putInt("language.twitter_status", language);
        prefsEditor.commit();

        reloadFeed();
        languageDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.ButtonChangeLanguage) {
            languageDialog.show();
        }
        else if (id == R.id.ButtonOpenLink) {
            Uri uri = Uri.parse(linkUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(i);
            urlActionDialog.dismiss();
        }
        else if (id == R.id.MenuRefreshButton) {
            reloadFeed();
        }

        // This second chain handles the radio buttons of the URL action dialog, which act on the
        // link remembered by onItemLongClick.
        if (id == R.id.DialogUrlActionOpen) {
            Uri uri = Uri.parse(selectedUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(i);
            urlActionDialog.dismiss();
        }
        else if (id == R.id.DialogUrlActionShareThisUrl) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, selectedUrl);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setType("text/plain");
            startActivity(i);
            urlActionDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_status);

        feedList = (ListView) findViewById(R.id.ListFeed);
        feedList.setOnItemClickListener(this);
        feedList.setOnItemLongClickListener(this);

        ((ImageButton) findViewById(R.id.ButtonOpenLink)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.MenuRefreshButton)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.ButtonChangeLanguage)).setOnClickListener(this);

        feedAdapter = new FeedAdapter(this);
        feedList.setAdapter(feedAdapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder;
        LinearLayout layout;

        builder = new AlertDialog.Builder(this);
        // The URL action dialog uses this activity as the click listener for its open and share
        // buttons, and its expand option is hidden.
        layout = (LinearLayout) inflater.inflate(R.layout.dialog_url_action, null);
        builder.setView(layout);
        urlActionDialog = builder.create();

        ((RadioButton) layout.findViewById(R.id.DialogUrlActionOpen)).setOnClickListener(this);
        ((RadioButton) layout.findViewById(R.id.DialogUrlActionShareThisUrl)).setOnClickListener(this);
        ((RadioButton) layout.findViewById(R.id.DialogUrlActionExpandThisUrl)).setVisibility(View.GONE);

        // 言語選択ダイアログ
        builder = new AlertDialog.Builder(this);
        layout = (LinearLayout) inflater.inflate(R.layout.dialog_language, null);
        builder.setView(layout);
        languageDialog = builder.create();

        // Checking a radio button in this group runs onCheckedChanged, which switches feeds and
        // closes the language dialog.
        languageGroup = ((RadioGroup) layout.findViewById(R.id.RadioLanguage));
        languageGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        FeedItem item = (FeedItem) feedAdapter.getItemAt(pos);
        Uri uri = Uri.parse(item.link);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(i);
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
        FeedItem item = (FeedItem) feedAdapter.getItemAt(pos);
        // The link is kept in selectedUrl for the dialog's open and share actions in onClick.
        selectedUrl = item.link;
        urlActionDialog.show();
        // Returning true consumes the long press, so onItemClick does not also open the link.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The saved language falls back to the resource default when none has been stored.
        int language = prefs.getInt(
                "language.twitter_status",
                getResources().getInteger(R.integer.TWITTER_STATUS_LANGUAGE_DEFAULT)
        );

        // check fires onCheckedChanged when it changes the selection, and that handler saves the
        // language and already starts a reload. Values other than 0 or 1 leave the group
        // unchanged.
        switch(language) {
            case 0:
                languageGroup.check(R.id.RadioEnglish);
                break;
            case 1:
                languageGroup.check(R.id.RadioJapanese);
                break;
        }

        String[] feedUrls = getResources().getStringArray(R.array.TWITTER_STATUS_FEED_URL);
        String[] linkUrls = getResources().getStringArray(R.array.TWITTER_STATUS_URL);

        // language must be a valid index into both arrays.
        feedUrl = feedUrls[language];
        linkUrl = linkUrls[language];

        // When the check above has already started a load, the list is empty but reloadFeed sees
        // feedLoader set and does nothing, so only one request is made. A store kept from an
        // earlier screen is shown without fetching it again.
        if (feedAdapter.getCount() == 0) {
            reloadFeed();
        }
    }
}
