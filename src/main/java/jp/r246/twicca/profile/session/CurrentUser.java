/*
 * Process-wide holder for the logged-in user's data, kept as one instance created from the first
 * context passed in.
 */
package jp.r246.twicca.profile.session;

import android.content.Context;
import android.content.SharedPreferences;

import jp.r246.twicca.timelines.model.Tweet;

/**
 * 現在ログインしているアカウントの情報
 */
public final class CurrentUser {
    private static CurrentUser instance;
    public Tweet account;
    private Context context;

    private CurrentUser(Context context) {
        this.context = context;
    }

    public static CurrentUser getInstance(Context context) {
        if (instance == null) instance = new CurrentUser(context);
        return instance;
    }

    public final void setAccount(final Tweet user) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("twicca", Context.MODE_PRIVATE).edit();
        // The screen name is saved under the key AboutTwicca reads to colour the user's own credit
        // entry.
        editor.putString("account.user.screen_name", user.screenName);
        editor.commit();
        this.account = user;
    }

    public final boolean hasAccount() {
        // Reflects only what setAccount stored in memory, so it is false for a new instance until
        // setAccount is called.
        return this.account != null;
    }
}
