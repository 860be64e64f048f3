package jp.r246.twicca.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.profile.accounts.Account;
import jp.r246.twicca.profile.accounts.AccountListAdapter;

/**
 * Account switcher: lists the stored accounts, marks the signed-in one, and makes the tapped one
 * the signed-in account.
 */
public class SettingsAccountManage extends BaseActivity implements AdapterView.OnItemClickListener {
    private AccountListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);

        ListView list = new ListView(this);
        adapter = new AccountListAdapter(this);
        adapter.selectedId = getAccountId();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Account account = (Account) adapter.getItem(position);
        activateAccount(account);
        finish();
    }
}
