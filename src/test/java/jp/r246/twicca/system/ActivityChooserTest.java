/*
 * Checks that ActivityChooser lists the installed apps that handle the wrapped intent and starts
 * the tapped one with that intent for a result. It also checks that the chooser passes the
 * received result back as its own before finishing. install registers a package with Robolectric's
 * shadow package manager, giving it an ACTION_EDIT activity in the default category. The test
 * installs two such packages, so the chooser must show exactly two rows.
 */
package jp.r246.twicca.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import jp.r246.twicca.R;
import jp.r246.twicca.TryRunner;

@RunWith(TryRunner.class)
public class ActivityChooserTest {
    /**
     * Builds the package info, activity and intent filter a real install would provide, so intent
     * resolution finds this package. Its label is the package name.
     */
    private static void install(String pkg) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        pm.installPackage(info);
        ComponentName name = new ComponentName(pkg, pkg + ".Edit");
        pm.addActivityIfNotPresent(name);
        // CATEGORY_DEFAULT is needed for an implicit intent to match this filter when an activity
        // is started from it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(name, filter);
    }

    @Test
    public void thePickedAppGetsTheIntentAndItsResultIsPassedOn() {
        install("com.example.one");
        install("com.example.two");
        Intent edit = new Intent(Intent.ACTION_EDIT);
        edit.putExtra(Intent.EXTRA_TEXT, "hello");
        Intent choose = new Intent(RuntimeEnvironment.getApplication(), ActivityChooser.class);
        choose.putExtra(Intent.EXTRA_INTENT, edit);
        ActivityChooser chooser = Robolectric.buildActivity(ActivityChooser.class, choose).setup().get();

        ViewGroup rows = (ViewGroup) chooser.findViewById(R.id.ActivitiesContainer);
        assertEquals(2, rows.getChildCount());
        // Row order is the chooser's own, so after tapping row 1 the test only checks that one of
        // the two packages was picked.
        rows.getChildAt(1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, started.intent.getAction());
        assertEquals("hello", started.intent.getStringExtra(Intent.EXTRA_TEXT));
        String picked = started.intent.getComponent().getPackageName();
        assertTrue(picked.startsWith("com.example."));

        // Delivering a result for the started intent is what makes the chooser copy the code and
        // data into its own result and finish.
        shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, "edited"));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("edited", shadowOf(chooser).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
