/*
 * Checks that the About screen, opened from the home timeline's menu, shows the version and the
 * credits that a background load fetches from the app backend, and shows a toast instead when that
 * backend is set down. The after-hook turns the backend back on, so a test that fails while it is
 * down cannot leave it down for the next test.
 */
package jp.r246.twicca.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.timelines.Home;
import stubs.backend.AppBackend;

@RunWith(TryRunner.class)
public class AboutTest {
    /**
     * Signs in a fresh user and clicks menu item 17 on Home. The assertion ties that item to
     * AboutTwicca, and the screen is then built from the captured intent so that it gets Home's
     * extras.
     */
    private static AboutTwicca openAbout() {
        Tries.signIn(Tries.newUser("me"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(17);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutTwicca.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AboutTwicca.class, next).setup().get();
    }

    private static String text(AboutTwicca about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @After
    public void backendUp() {
        AppBackend.get().setDown(false);
    }

    @Test
    public void showsTheVersionAndTheCreditsFromTheBackend() {
        AppBackend.get().addCredit("alice", "HIGH");
        AppBackend.get().addCredit("bob", "THANKS");
        AboutTwicca about = openAbout();
        // The credits container turns visible only once the credit load has finished, so the text
        // views are read after waiting on it.
        Tries.waitFor(() -> about.findViewById(R.id.SpecialThanksContainer).getVisibility() == View.VISIBLE);

        assertEquals("Version 1.0", text(about, R.id.TextVersion));
        assertTrue(text(about, R.id.TextHigh).contains("@alice"));
        assertTrue(text(about, R.id.TextThanks1).contains("@bob"));
        about.finish();
    }

    @Test
    public void saysSoWhenTheBackendIsDown() {
        AppBackend.get().setDown(true);
        AboutTwicca about = openAbout();
        // The failure path reports through a toast, not a view, so the test waits for any toast to
        // appear.
        Tries.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(about.getString(R.string.FAILED_TO_LOAD_CREDIT_TITLES), ShadowToast.getTextOfLatestToast());
        about.finish();
    }
}
