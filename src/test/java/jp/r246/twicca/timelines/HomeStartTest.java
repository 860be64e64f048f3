package jp.r246.twicca.timelines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.r246.twicca.R;
import jp.r246.twicca.settings.SettingsAccount;
import jp.r246.twicca.setup.EndUserLicenceAgreement;

@RunWith(RobolectricTestRunner.class)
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
}
