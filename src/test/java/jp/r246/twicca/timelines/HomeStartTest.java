/*
 * Covers what Home starts on launch, depending on the stored state. With no prefs it starts the
 * licence agreement; after acceptance it starts the sign-in settings, and declining closes Home. A
 * signed-in account whose stored "popup.version" is 0 gets the API 1.1 notice once. Each test
 * reads Home's next started intent from its shadow, runs the started activity where needed, and
 * hands the result back by hand with receiveResult.
 */
package jp.r246.twicca.timelines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import jp.r246.twicca.TryRunner;
import org.robolectric.android.controller.ActivityController;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.popup.PopupAboutApi11;
import jp.r246.twicca.settings.SettingsAccount;
import jp.r246.twicca.setup.EndUserLicenceAgreement;

@RunWith(TryRunner.class)
public class HomeStartTest {
    @Test
    public void cleanInstallShowsTheLicenceAgreementThenSignIn() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();

        Intent agreement = shadowOf(home).getNextStartedActivity();
        assertEquals(EndUserLicenceAgreement.class.getName(), agreement.getComponent().getClassName());

        EndUserLicenceAgreement eula = Robolectric.buildActivity(EndUserLicenceAgreement.class, agreement).setup().get();
        eula.findViewById(R.id.ButtonAccept).performClick();
        assertTrue(eula.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());

        // After the result is handed back, the test pauses and resumes Home. The next started
        // activity is then expected to be sign-in.
        shadowOf(home).receiveResult(agreement, Activity.RESULT_OK, null);
        controller.pause().resume();

        Intent signIn = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsAccount.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void decliningTheAgreementClosesHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Intent agreement = shadowOf(home).getNextStartedActivity();

        EndUserLicenceAgreement eula = Robolectric.buildActivity(EndUserLicenceAgreement.class, agreement).setup().get();
        eula.findViewById(R.id.ButtonDecline).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());

        shadowOf(home).receiveResult(agreement, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void theApi11NoticeShowsOnceToAnAccountFromAnEarlierVersion() {
        Tries.signIn(Tries.newUser("me"));
        // Version 0 makes the stored prefs look as if they came from an earlier release.
        Tries.prefs().edit().putInt("popup.version", 0).commit();

        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Intent notice = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PopupAboutApi11.class.getName(), notice.getComponent().getClassName());
        // Showing the notice must store 1200 as the new version.
        assertEquals(1200, Tries.prefs().getInt("popup.version", 0));

        controller.pause().resume();
        // With 1200 stored, a second resume must start nothing.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
