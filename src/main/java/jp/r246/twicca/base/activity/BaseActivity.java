package jp.r246.twicca.base.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.billing.status.ExpiryDate;
import jp.r246.twicca.nfc.NfcPusher;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.profile.accounts.Account;
import jp.r246.twicca.widgets.MenuWidget;

/**
 * Base of every screen: the app's own preferences, the theme, the signed-in account and the
 * shared error and launch helpers.
 */
public abstract class BaseActivity extends Activity {
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    protected int hardKeyboardHidden;
    private boolean active = false;
    private NfcPusher nfcPusher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("twicca", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        hardKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    /** Must run before super.onCreate so the window is built with the app's theme. */
    protected void applyTheme() {
        setTheme(R.style.Theme_Twicca);
    }

    public final boolean isActive() {
        return active;
    }

    public final String getScreenName() {
        return prefs.getString("account.user.screen_name", null);
    }

    public final long getAccountId() {
        return prefs.getLong("account.user.id", -1);
    }

    public final String getAccessToken() {
        return prefs.getString("account.oauth.token", null);
    }

    public final String getAccessTokenSecret() {
        return prefs.getString("account.oauth.token_secret", null);
    }

    public final boolean isEulaAccepted() {
        return prefs.getInt("eula.version", 0) >= 1;
    }

    public final boolean needsPinInput() {
        return prefs.getString("account.oauth.temp.token", null) != null
                && prefs.getString("account.oauth.temp.token_secret", null) != null;
    }

    public final boolean hasAccount() {
        return getAccessToken() != null && getAccessTokenSecret() != null;
    }

    public final boolean isLoggedIn() {
        return isEulaAccepted() && hasAccount();
    }

    /** Makes the account the one every request is signed for. */
    public final void activateAccount(Account account) {
        prefsEditor.putString("account.oauth.token", account.accessToken);
        prefsEditor.putString("account.oauth.token_secret", account.accessTokenSecret);
        prefsEditor.putLong("account.user.id", account.id);
        prefsEditor.putString("account.user.screen_name", account.screenName);
        prefsEditor.commit();
        OAuthSigner.setAccessToken(account.accessToken);
        OAuthSigner.setAccessTokenSecret(account.accessTokenSecret);
        // A membership belongs to the account it was reported for.
        ExpiryDate.clear();
    }

    protected String buildTwitterUrl() {
        return "http://twitter.com/";
    }

    /** The URL this screen shows, for screens that preview one; null elsewhere. */
    protected String getPreviewUri() {
        return null;
    }

    /** Starts an activity of another app; says so when none can take the intent. */
    public void startExternalActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.ACTIVITY_NOT_FOUND, Toast.LENGTH_SHORT).show();
        }
    }

    /** Tells the user why a request to Twitter failed, by its HTTP status. */
    public void showError(int httpStatus) {
        int message;
        switch (httpStatus) {
            case 404:
                message = R.string.TWEET_NOT_FOUND;
                break;
            case 500:
            case 502:
            case 503:
                message = R.string.TWITTER_IS_CURRENTLY_UNAVAILABLE_PLEASE_TRY_AGAIN_LATER;
                break;
            case 999:
                message = R.string.CONNECTION_TIMEOUT;
                break;
            default:
                message = R.string.OOPS_SOMETHING_WENT_WRONG_TRY_AGAIN_IN_A_MINUTE;
                break;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Refreshes what shows the unread state after notification.status changed. */
    public void clearNotifications(Context context) {
        MenuWidget.updateWidget(context);
    }

    public final File getCacheRoot() {
        return TwiccaApplication.getCacheDirectory();
    }

    /** True where Android Beam can send this screen's twitter.com page (the device has NFC). */
    public final boolean isWebUrlEnabled() {
        return NfcAdapter.getDefaultAdapter(this) != null;
    }

    /** Makes Android Beam send the given twitter.com page for this screen. */
    public final void openUrl(String url) {
        if (nfcPusher == null) {
            nfcPusher = new NfcPusher(this);
        }
        nfcPusher.setUrl(url);
    }

    /** What Android Beam sends for this screen (its url is the page openUrl set); null before. */
    protected final NfcPusher getNfcPusher() {
        return nfcPusher;
    }
}
