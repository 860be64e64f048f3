/*
 * Keeps accounts in the private "accounts" preferences file, one entry per account under
 * "account.<id>". Each value is a single comma-joined string of seven fields. A single instance is
 * shared, and save writes through a shared editor and commits synchronously. Positional access
 * walks the map from getAll, so an index follows that map's iteration order.
 */
package jp.r246.twicca.profile.accounts;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccountStore {
    private static String prefsName = "accounts";
    public static String keyPrefix = "account.";
    private static AccountStore instance = null;
    private SharedPreferences prefs;
    /**
     * One editor is kept for the store's lifetime, and save commits through it after each put.
     */
    public SharedPreferences.Editor editor;

    private AccountStore(Context context) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    // 文字列で保存された値からAccountに変換
    private static Account parse(String value) {
        // A value needs exactly seven fields, so no field may contain a comma. Any other count
        // throws IllegalArgumentException, and a non-numeric id throws NumberFormatException.
        String[] attr = value.split(",");

        if (attr.length != 7) throw new IllegalArgumentException();

        Account account = new Account();
        account.id = Long.parseLong(attr[0]);
        account.screenName = attr[1];
        account.accessToken = attr[2];
        account.accessTokenSecret = attr[3];
        // Only "1" reads as true, and any other text reads as false.
        account.flagOne = attr[4].equals("1");
        account.flagTwo = attr[5].equals("1");
        account.flagThree = attr[6].equals("1");

        return account;
    }

    public static AccountStore getInstance(Context context) {
        // The first caller's context creates the instance, and later contexts are ignored.
        if (instance == null) instance = new AccountStore(context);
        return instance;
    }

    public final int count() {
        return this.prefs.getAll().size();
    }

    public final Account getAt(int idx) {
        Account account = null;
        int i = 0;
        // Returns null when idx is negative or at least the number of entries.
        for (String key : this.prefs.getAll().keySet()) {
            if (i == idx) {
                account = AccountStore.parse(this.prefs.getString(key, null));
                break;
            }
            i++;
        }
        return account;
    }

    public final Account getById(long id) {
        Account account = null;
        String key = AccountStore.keyPrefix + String.valueOf(id);
        // Returns null when no entry exists for the id.
        if (this.prefs.contains(key)) account = AccountStore.parse(this.prefs.getString(key, ""));
        return account;
    }

    public final void save(Account account) {
        String key = AccountStore.keyPrefix + String.valueOf(account.id);
        // For example, id 42, screen name "bob", tokens "t" and "s" and flags true, false, false
        // are stored as "42,bob,t,s,1,0,0" under "account.42".
        this.editor.putString(key,
                new StringBuffer()
                .append(String.valueOf(account.id)).append(",")
                .append(account.screenName).append(",")
                .append(account.accessToken).append(",")
                .append(account.accessTokenSecret).append(",")
                .append(account.flagOne?"1":"0").append(",")
                .append(account.flagTwo?"1":"0").append(",")
                .append(account.flagThree?"1":"0")
                .toString()
        );
        this.editor.commit();
    }
}
