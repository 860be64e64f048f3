package jp.r246.twicca.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.listcache.SharedListsHolder;
import jp.r246.twicca.login.ManualLoginInputPIN;
import jp.r246.twicca.profile.accounts.Account;
import jp.r246.twicca.profile.accounts.AccountListAdapter;
import jp.r246.twicca.profile.session.CurrentUser;
import jp.r246.twicca.savedsearches.SavedSearchCache;
import jp.r246.twicca.timelines.model.TweetList;
import jp.r246.twicca.timelines.Home;

/**
 * Account switcher: lists the stored accounts, marks the signed-in one, and makes the tapped one
 * the signed-in account. The last row signs in one more account (SettingsAccount, then the PIN),
 * which becomes the signed-in one.
 */
public class SettingsAccountManage extends BaseActivity implements AdapterView.OnItemClickListener {
    private AccountListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);

        ListView list = new ListView(this);
        TextView add = new TextView(this);
        add.setText(R.string.ADD_ACCOUNT);
        add.setPadding(16, 24, 16, 24);
        // The footer is added before setAdapter, which older Android versions require.
        list.addFooterView(add);
        adapter = new AccountListAdapter(this);
        adapter.selectedId = getAccountId();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header, so the footer's position equals the adapter's count.
        if (position >= adapter.getCount()) {
            // Request code 1 is the token step. Its result leads to the PIN screen, which uses
            // request code 2.
            startActivityForResult(new Intent(this, SettingsAccount.class), 1);
            return;
        }
        activateAccount((Account) adapter.getItem(position));
        restartTimelines();
    }

    /**
     * What was loaded for the account that was active goes, and the timelines start again for the
     * one just made active.
     */
    private void restartTimelines() {
        // Everything loaded for the previous account is dropped before the timelines start again.
        SavedSearchCache.getInstance().clear();
        SharedListsHolder.getInstance().reset();
        CurrentUser.getInstance(this).account = null;
        // The timelines that all screens share (home, mentions, favourites, messages, user).
        for (int type : new int[] { 0, 1, 5, 6, 13 }) {
            TweetList.getInstance(type).tweets.clear();
        }
        Intent home = new Intent(this, Home.class);
        // CLEAR_TASK with NEW_TASK removes every open screen of the task, so none still shows the
        // previous account.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(home);
        finish();
    }

    /**
     * SettingsAccount opened the authorize page and kept the request token: the PIN comes next.
     * Once the PIN screen has saved and activated the new account, the timelines start again for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled step, or any other result, leaves the account list as it is.
        if (resultCode == RESULT_OK && requestCode == 1) {
            startActivityForResult(new Intent(this, ManualLoginInputPIN.class), 2);
        } else if (resultCode == RESULT_OK && requestCode == 2) {
            restartTimelines();
        }
    }
}
