/*
 * Walks through adding a second account and switching between accounts. Multi-account is first
 * switched on in Experimental features, after the caution dialog is accepted. The switcher's last
 * row then starts a sign-in, and its result leads to a PIN screen that registers the new account
 * and makes it the active one. Results between these separately built activities are passed by
 * hand with receiveResult. Each switch finishes the manage screen and restarts Home with
 * FLAG_ACTIVITY_CLEAR_TASK, and the test checks the stored account id, the first tweet and the
 * account button.
 */
package jp.r246.twicca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.bonus.ExperimentalFeatures;
import jp.r246.twicca.login.ManualLoginInputPIN;
import jp.r246.twicca.profile.accounts.AccountStore;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class AccountsTest {
    private static Home showHome(Intent intent) {
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        // Waits until the first load has finished and there is at least one row, so that callers
        // can read row 0.
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);
        return home;
    }

    private static String firstTweet(Home home) {
        View row = home.timelineAdapter.getView(0, null, home.timelineList);
        return ((TextView) row.findViewById(R.id.TextTweet)).getText().toString();
    }

    /** Picks a row of the account switcher opened from the timeline's settings. */
    public static SettingsAccountManage pick(Home home, int row) {
        SettingsAccountManage manage = Hub.open(home, "Accounts", SettingsAccountManage.class);
        // The switcher's list is taken as the first child of the content view, so this breaks if
        // the layout gains a wrapper.
        ListView list = (ListView) ((ViewGroup) manage.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(row);
        return manage;
    }

    private static Store.User userWithTimeline(String name) {
        Store.User user = Tries.newUser(name);
        // Two tweets per user let the test check both the order, newest first, and that only this
        // user's two tweets are shown.
        Tries.server().post(user, "older by " + user.screenName);
        Tries.server().post(user, "newer by " + user.screenName);
        return user;
    }

    @Test
    public void aSecondAccountIsAddedBySignInAndTheTimelineFollowsTheSwitch() {
        Store.User first = userWithTimeline("first");
        Tries.signIn(first);
        Home home = showHome(new Intent());
        ExperimentalFeatures experiments = Hub.open(home, "Experimental features", ExperimentalFeatures.class);
        // The caution dialog is accepted before the checkbox is touched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBox) experiments.findViewById(R.id.CheckMultiAccount)).setChecked(true);
        experiments.findViewById(R.id.SettingsSave).performClick();

        // The last row signs in one more account: the authorize page, then the PIN.
        SettingsAccountManage manage = pick(home, 1);
        Intent signIn = shadowOf(manage).getNextStartedActivityForResult().intent;
        SettingsAccount account = Robolectric.buildActivity(SettingsAccount.class, signIn).setup().get();
        account.findViewById(R.id.ButtonSignIn).performClick();
        Tries.waitFor(account::isFinishing);
        // The sign-in screen's result code alone is passed on, with no data intent.
        shadowOf(manage).receiveResult(signIn, shadowOf(account).getResultCode(), null);
        Intent pinIntent = shadowOf(manage).getNextStartedActivityForResult().intent;
        ManualLoginInputPIN pin = Robolectric.buildActivity(ManualLoginInputPIN.class, pinIntent).setup().get();
        ((EditText) pin.findViewById(R.id.TextPIN)).setText("1234567");
        pin.findViewById(R.id.ButtonRegist).performClick();
        Tries.waitFor(pin::isFinishing);
        // The count is read after the PIN screen finishes, so it includes the newly registered
        // account.
        assertEquals(2, AccountStore.getInstance(pin).count());
        // The PIN screen made the new account the active one.
        Store.User second = Tries.server().userByScreenName(Tries.prefs().getString("account.user.screen_name", null));
        Tries.server().post(second, "older by " + second.screenName);
        Tries.server().post(second, "newer by " + second.screenName);

        // The new account's Home holds its own tweets only, also after a refresh.
        shadowOf(manage).receiveResult(pinIntent, shadowOf(pin).getResultCode(), null);
        // Receiving the PIN result is expected to finish the manage screen right away.
        assertTrue(manage.isFinishing());
        Home added = showHome(shadowOf(manage).getNextStartedActivity());
        assertEquals("newer by " + second.screenName, firstTweet(added));
        // Two rows mean that tweets from the first account are not mixed in.
        assertEquals(2, added.timelineAdapter.getCount());
        added.findViewById(R.id.MenuRefreshButton).performClick();
        Tries.waitFor(() -> added.refreshTask == null);
        // The count is still 2 after a refresh, so refreshing does not pull in the other account's
        // tweets.
        assertEquals(2, added.timelineAdapter.getCount());

        // Each switch starts the timelines again for the chosen account.
        for (Store.User user : new Store.User[] { first, second }) {
            // The switcher's rows follow AccountStore order, so the row is chosen by comparing the
            // stored first account's id with this user's id.
            int row = AccountStore.getInstance(home).getAt(0).id == user.id ? 0 : 1;
            manage = pick(home, row);
            assertTrue(manage.isFinishing());
            Intent restart = shadowOf(manage).getNextStartedActivity();
            // The clear-task flag is what lets Home start again for the chosen account.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            home = showHome(restart);
            assertEquals(user.id, Tries.prefs().getLong("account.user.id", 0));
            assertEquals("newer by " + user.screenName, firstTweet(home));
            assertEquals("@" + user.screenName, ((TextView) home.findViewById(R.id.ButtonAccount)).getText().toString());
        }
    }
}
