/*
 * Tests two screens that are kept off the main menus. A dialer secret-code broadcast is resolved
 * against the manifest's receivers and handed to TwiccaReceiver, and only the matching code starts
 * SettingsHiddenFeatures, whose checkbox turns the image viewer component on. Experimental
 * features show a caution dialog on the first visit and not on later ones.
 */
package jp.r246.twicca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.TwiccaReceiver;
import jp.r246.twicca.bonus.ExperimentalFeatures;
import jp.r246.twicca.net.ComponentUtils;
import jp.r246.twicca.preview.image.JigokuNoMisawaImageViewer;
import jp.r246.twicca.timelines.Home;

@RunWith(TryRunner.class)
public class HiddenFeaturesTest {
    /** The dialer's broadcast, delivered as the system does to the receivers the manifest names. */
    private static Intent dial(String code) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
        // Every resolved receiver must be TwiccaReceiver. If none resolve, nothing is delivered
        // and the result is null.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            assertEquals(TwiccaReceiver.class.getName(), receiver.activityInfo.name);
            // Each delivery uses a new receiver instance.
            new TwiccaReceiver().onReceive(app, intent);
        }
        // Returns null when the receiver started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void onlyTheDialerCodeOpensHiddenFeaturesWhichTurnTheViewerOn() {
        // A wrong code starts nothing.
        assertNull(dial("1234"));
        Intent next = dial("894222");
        assertEquals(SettingsHiddenFeatures.class.getName(), next.getComponent().getClassName());

        SettingsHiddenFeatures hidden = Robolectric.buildActivity(SettingsHiddenFeatures.class, next).setup().get();
        CheckBox viewer = (CheckBox) hidden.findViewById(R.id.CheckJigokuNoMisawa);
        assertFalse(viewer.isChecked());
        viewer.setChecked(true);
        hidden.findViewById(R.id.SettingsSave).performClick();
        Tries.waitFor(hidden::isFinishing);
        // Saving the checked box is expected to enable the viewer activity in the package manager.
        assertTrue(ComponentUtils.isComponentEnabled(hidden, JigokuNoMisawaImageViewer.class, false));
    }

    @Test
    public void experimentalFeaturesWarnOnceThatTheyStayWhenSupportEnds() {
        Tries.signIn(Tries.newUser("me"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Hub.open(home, "Experimental features", ExperimentalFeatures.class);
        AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(caution.isShowing());
        caution.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The shadow's record is cleared, so a null below proves that no dialog was shown on the
        // second visit.
        ShadowAlertDialog.reset();
        Hub.open(home, "Experimental features", ExperimentalFeatures.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
