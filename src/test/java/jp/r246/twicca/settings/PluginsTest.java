/*
 * Checks that the plug-in settings list shows other installed apps whose activities answer the
 * app's actions. install registers a package, one activity and an intent filter with Robolectric's
 * package manager. Two of the three installs share a package, and the list is expected to hold two
 * rows. Tapping a row opens the plug-in's own settings activity when it has one, and otherwise
 * shows a toast.
 */
package jp.r246.twicca.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.timelines.Home;

@RunWith(TryRunner.class)
public class PluginsTest {
    /** Installs another app whose activity answers the action, as a plugin's manifest does. */
    static void install(String pkg, String label, String activity, String action) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is given as plain text, so no resources are needed to read it.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName name = new ComponentName(pkg, activity);
        // Adds the activity only if it is absent, so a second install for the same package can add
        // another activity.
        pm.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(action);
        // Activities are matched by implicit intents only when their filter lists
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(name, filter);
    }

    @Test
    public void pluginsAnsweringTheAppsActionsAreListedAndOpenTheirSettings() {
        install("com.example.trends", "twicca Trends", "com.example.trends.Pick", "jp.r246.twicca.ACTION_PICK_TREND");
        install("com.example.trends", "twicca Trends", "com.example.trends.Settings", "jp.r246.twicca.ACTION_PLUGIN_SETTINGS");
        install("com.example.reader", "Reader for twicca", "com.example.reader.Show", "jp.r246.twicca.ACTION_SHOW_TWEET");
        Tries.signIn(Tries.newUser("me"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        SettingsPlugin plugins = Hub.open(home, "Plug-ins", SettingsPlugin.class);
        ViewGroup rows = (ViewGroup) plugins.findViewById(R.id.PluginContainer);
        // The trends package answers two actions but has one row, so the two rows are one per
        // package.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            String name = ((TextView) rows.getChildAt(i).findViewById(R.id.TextPluginName)).getText().toString();
            rows.getChildAt(i).performClick();
            // Names are shown without the "twicca" wording of the labels: "twicca Trends" appears
            // as "Trends".
            if (name.equals("Trends")) {
                // Read right after this row's click, so it is the start this tap caused.
                Intent settings = shadowOf(plugins).getNextStartedActivity();
                assertEquals("jp.r246.twicca.ACTION_PLUGIN_SETTINGS", settings.getAction());
                assertEquals(new ComponentName("com.example.trends", "com.example.trends.Settings"), settings.getComponent());
            } else {
                assertEquals("Reader", name);
                // The reader has no settings action, so the tap only shows the no-settings toast.
                assertEquals(plugins.getString(R.string.THERE_ARE_NO_SETTINGS_FOR_THIS_PLUGIN), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
