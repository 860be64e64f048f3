/*
 * Checks the supporters features. The Shopping screen either offers a purchase or shows the
 * membership's expiry, and a membership stops counting once another account is picked. A store
 * purchase counts only after the billing backend verifies it, and a screen built on
 * TwiccaSupportedActivity finishes and opens Shopping unless a membership is running. Each test
 * signs in a new user after giving the package a signature. Where the backend is made unreachable,
 * that happens inside a try whose finally makes it reachable again.
 */
package jp.r246.twicca.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.base.activity.TwiccaSupportedActivity;
import jp.r246.twicca.billing.license.LicenseChecker;
import jp.r246.twicca.billing.status.ExpiryDate;
import jp.r246.twicca.profile.accounts.AccountStore;
import jp.r246.twicca.settings.AccountsTest;
import jp.r246.twicca.timelines.Home;
import stubs.api.BillingBackend;
import stubs.api.Store;
import stubs.store.StoreBilling;

@RunWith(TryRunner.class)
public class SupportersTest {
    /**
     * Milliseconds in one day, used to place a membership's end one or thirty days before or after
     * now.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final BillingBackend backend = Tries.billing();
    private Store.User me;

    /** A screen on the app's supporters-only base, which nothing in the app extends yet. */
    public static class SupportersOnly extends TwiccaSupportedActivity {
    }

    @Before
    public void signIn() {
        // Installed apps are signed; the status check hashes the signature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[] { new Signature("0123456789abcdef") };
        me = Tries.newUser("supporter");
        Tries.signIn(me);
    }

    /** Opens the screen and waits until the status check and the store have answered. */
    private static Shopping open(Intent intent) {
        Shopping shopping = Robolectric.buildActivity(Shopping.class, intent).setup().get();
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order. When this countdown runs,
        // every task the screen queued during setup has therefore already run.
        CountDownLatch tasks = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
        Tries.waitFor(() -> tasks.getCount() == 0);
        // One more idle runs the main-thread work those tasks posted, so the views show their
        // results before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shopping;
    }

    private static boolean offers(Shopping shopping) {
        return shopping.findViewById(R.id.ButtonBuy).getVisibility() == View.VISIBLE
                && shopping.findViewById(R.id.TextExpiry).getVisibility() == View.GONE;
    }

    @Test
    public void theTimelineMenuOpensTheOfferOrTheMembershipsExpiry() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(18);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Shopping.class.getName(), intent.getComponent().getClassName());
        assertTrue(offers(open(intent)));

        // The membership exists, but the backend cannot be reached, so the screen cannot confirm
        // it and still offers the purchase.
        backend.setMembership(me, System.currentTimeMillis() + 30 * DAY);
        backend.setReachable(false);
        try {
            assertTrue(offers(open(intent)));
        } finally {
            backend.setReachable(true);
        }

        // With the backend reachable again, the same intent now shows the expiry as ExpiryDate
        // formats it and hides the buy button.
        Shopping shopping = open(intent);
        String expiry = ExpiryDate.formatExpiry(shopping.getResources());
        assertNotNull(expiry);
        assertEquals(expiry, ((TextView) shopping.findViewById(R.id.TextExpiry)).getText().toString());
        assertEquals(View.GONE, shopping.findViewById(R.id.ButtonBuy).getVisibility());
    }

    @Test
    public void aMembershipEndsWhenTheAccountsScreenSwitchesToAnotherAccount() {
        Store.User other = Tries.newUser("other");
        Tries.signIn(other);
        Tries.signIn(me);
        backend.setMembership(me, System.currentTimeMillis() + 30 * DAY);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(18);
        open(shadowOf(home).getNextStartedActivity());
        // The screen's status check has marked the signed-in account as licensed.
        assertTrue(LicenseChecker.isLicensed());

        // Both users were signed in and stored. The test does not fix their order in AccountStore,
        // so the other account's row is found by comparing the first row's id.
        AccountsTest.pick(home, AccountStore.getInstance(home).getAt(0).id == other.id ? 0 : 1);
        assertEquals(other.id, Tries.prefs().getLong("account.user.id", 0));
        assertFalse(LicenseChecker.isLicensed());
    }

    @Test
    public void aPurchaseGoesThroughTheStoreAndIsVerifiedByTheBackend() {
        Shopping shopping = open(null);
        shopping.findViewById(R.id.ButtonBuy).performClick();
        // Nothing has been paid in the store yet, so the first click only shows the can't-purchase
        // toast.
        assertEquals(shopping.getString(R.string.CAN_T_MAKE_PURCHASES), ShadowToast.getTextOfLatestToast());

        // Paid in the store, but the backend is down: the purchase is not verified.
        StoreBilling.current().pay("supporters_1month");
        backend.setReachable(false);
        try {
            shopping.findViewById(R.id.ButtonBuy).performClick();
            StoreBilling.current().checkout(shopping);
            // This waits for the test's second toast; the first came from the click before
            // anything was paid.
            Tries.waitFor(() -> ShadowToast.shownToastCount() == 2);
        } finally {
            backend.setReachable(true);
        }
        assertEquals(shopping.getString(R.string.CAN_T_MAKE_PURCHASES), ShadowToast.getTextOfLatestToast());
        assertTrue(shopping.findViewById(R.id.ButtonBuy).isEnabled());

        // The store still holds the purchase; the screen sends it again when it opens.
        backend.acceptPurchasesOf(me);
        // The store still holds the payment, so a newly opened screen sends it again. The third
        // toast is the thanks message.
        open(null);
        Tries.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(shopping.getString(R.string.THANK_YOU_FOR_YOUR_PURCHASE_YOU_BECAME_A_MEMBER_OF_TWICCA_SUPPORTERS_YOUR_TWITTER_NAME_WILL_NOW_APPEAR_IN_ABOUT_TWICCA_CHECK_IT_OUT_),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSupportersOnlyScreenOpensOnlyWithAMembershipThatRuns() {
        SupportersOnly screen = Robolectric.buildActivity(SupportersOnly.class).setup().get();
        // With no membership, the screen finishes at once and starts Shopping in its place.
        assertTrue(screen.isFinishing());
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Shopping.class.getName(), intent.getComponent().getClassName());

        // A membership that ended a day ago counts as none: Shopping offers the purchase, and the
        // supporters-only screen still closes.
        backend.setMembership(me, System.currentTimeMillis() - DAY);
        assertTrue(offers(open(intent)));
        assertTrue(Robolectric.buildActivity(SupportersOnly.class).setup().get().isFinishing());

        backend.setMembership(me, System.currentTimeMillis() + DAY);
        assertFalse(offers(open(intent)));
        assertFalse(Robolectric.buildActivity(SupportersOnly.class).setup().get().isFinishing());
    }
}
