/*
 * Exercises first sign-in through the OAuth PIN flow against the stub server. openSettingsAccount
 * marks the agreement as accepted so a bare Home starts SettingsAccount, and keeps Home's
 * controller in the home field for later lifecycle steps. Sign In either ends with a refusal toast
 * when the package signature is unknown, or finishes with an authorize URL opened by an
 * ACTION_VIEW intent. Resuming Home then starts ManualLoginInputPIN, whose result stores the
 * account. One test follows a PIN to a loaded home timeline, another an empty PIN to a refusal.
 */
package jp.r246.twicca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import jp.r246.twicca.TryRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.login.ManualLoginInputPIN;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.profile.accounts.AccountStore;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class SignInTest {
    /**
     * Set by openSettingsAccount; the tests drive Home's lifecycle through it, because resuming
     * Home is what moves the flow on to the PIN screen.
     */
    private ActivityController<Home> home;

    /** Home after an accepted agreement: the gate opens SettingsAccount. */
    private SettingsAccount openSettingsAccount() {
        // Called only for its side effect, before Home starts.
        Tries.server();
        // With eula.version at 1 Home skips the agreement, and the screen it starts first must be
        // SettingsAccount.
        Tries.prefs().edit().putInt("eula.version", 1).commit();
        home = Robolectric.buildActivity(Home.class).setup();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SettingsAccount.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsAccount.class, next).setup().get();
    }

    @Test
    public void theKeyServerRefusesThisBuildAndTheScreenSaysSo() {
        // Installed apps are signed; this build's signature is not one the key server knows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[] { new Signature("0123456789abcdef") };
        SettingsAccount account = openSettingsAccount();
        account.findViewById(R.id.ButtonSignIn).performClick();

        Tries.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The refusal leaves the account store empty.
        assertEquals(account.getString(R.string.THIS_BUILD_CAN_NOT_SIGN_IN), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountStore.getInstance(account).count());
    }

    @Test
    public void signsInWithAPinAndShowsTheUsersHomeTimeline() {
        // Both PIN tests set the consumer secret from Tries before Sign In is clicked.
        OAuthSigner.setConsumerSecret(Tries.CONSUMER_SECRET);
        SettingsAccount account = openSettingsAccount();
        account.findViewById(R.id.ButtonSignIn).performClick();
        Tries.waitFor(account::isFinishing);

        // SettingsAccount finishes with RESULT_OK and leaves a browser intent to the authorize
        // page carrying the request token.
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        Intent authorize = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, authorize.getAction());
        assertTrue(authorize.getDataString().startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));

        // Pausing and resuming Home, as a return from the browser would, is what makes it start
        // the PIN screen.
        home.pause().resume();
        Intent pinIntent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ManualLoginInputPIN.class.getName(), pinIntent.getComponent().getClassName());
        ManualLoginInputPIN pin = Robolectric.buildActivity(ManualLoginInputPIN.class, pinIntent).setup().get();
        ((EditText) pin.findViewById(R.id.TextPIN)).setText("1234567");
        pin.findViewById(R.id.ButtonRegist).performClick();
        Tries.waitFor(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // The signed-in screen name is read from preferences and must match the first stored
        // account. The friend and posts are created only after sign-in, for the account the server
        // now knows.
        String screenName = Tries.prefs().getString("account.user.screen_name", null);
        assertEquals(screenName, AccountStore.getInstance(pin).getAt(0).screenName);
        Store.User user = Tries.server().userByScreenName(screenName);
        Store.User friend = Tries.newUser("friend");
        Tries.server().follow(user, friend);
        Tries.server().post(friend, "hello");
        Tries.server().post(friend, "hello again");

        // A full stop and restart makes Home load the new account's timeline.
        home.pause().stop().restart().start().resume();
        Tries.waitFor(() -> home.get().timelineAdapter.getCount() > 0);
        // The newest tweet is on top.
        View row = home.get().timelineAdapter.getView(0, null, home.get().timelineList);
        assertEquals("hello again", ((TextView) row.findViewById(R.id.TextTweet)).getText().toString());
    }

    @Test
    public void anEmptyPinIsRefused() {
        OAuthSigner.setConsumerSecret(Tries.CONSUMER_SECRET);
        SettingsAccount account = openSettingsAccount();
        account.findViewById(R.id.ButtonSignIn).performClick();
        Tries.waitFor(account::isFinishing);

        home.pause().resume();
        ManualLoginInputPIN pin = Robolectric.buildActivity(ManualLoginInputPIN.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        // Register is clicked without typing anything, so the PIN field is empty.
        pin.findViewById(R.id.ButtonRegist).performClick();
        Tries.waitFor(pin::isFinishing);

        assertEquals(pin.getString(R.string.INVALID_PIN_CODE), ShadowToast.getTextOfLatestToast());
        // The application context is used because pin is finishing; a count of 0 shows no account
        // was saved.
        assertEquals(0, AccountStore.getInstance(RuntimeEnvironment.getApplication()).count());
    }
}
