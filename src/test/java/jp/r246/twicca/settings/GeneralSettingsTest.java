/*
 * Follows the one-time API notice from Home into general settings and checks that the changes take
 * effect. Setting popup.version to 0 makes Home start PopupAboutApi11 on setup. Its settings
 * button opens SettingsGeneral, where clearing the API 1.1 box changes the URL that
 * TwitterEndpoints builds and a timeline font size is chosen. Home is then taken through stop and
 * resume with the same controller, to check that the notice does not return and that the timeline
 * uses the new settings.
 */
package jp.r246.twicca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.popup.PopupAboutApi11;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class GeneralSettingsTest {
    @Test
    public void theOneTimeApiNoticeLeadsToGeneralSettingsWhoseApiSwitchTheTimelineFollows() {
        Store.User me = Tries.newUser("me");
        Tries.server().post(me, "one");
        Tries.server().post(me, "two");
        Tries.server().post(me, "three");
        Tries.signIn(me);
        Tries.prefs().edit().putInt("popup.version", 0).commit();

        // The controller is kept so that this same Home can be stopped and resumed later.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        Intent notice = shadowOf(home).getNextStartedActivity();
        assertEquals(PopupAboutApi11.class.getName(), notice.getComponent().getClassName());
        PopupAboutApi11 popup = Robolectric.buildActivity(PopupAboutApi11.class, notice).setup().get();
        popup.findViewById(R.id.ButtonSettings).performClick();
        assertTrue(popup.isFinishing());
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(SettingsGeneral.class.getName(), next.getComponent().getClassName());

        SettingsGeneral general = Robolectric.buildActivity(SettingsGeneral.class, next).setup().get();
        CheckBox api11 = (CheckBox) general.findViewById(R.id.SettingsGeneralApi11);
        assertTrue(api11.isChecked());
        // TwitterEndpoints is checked before and after Save, so it must reflect the setting as
        // soon as the setting is saved.
        assertEquals("https://api.twitter.com/1.1/statuses/home_timeline.json", TwitterEndpoints.homeTimelineUrl());
        api11.setChecked(false);
        ((Spinner) general.findViewById(R.id.SettingsGeneralTimelineFontSize)).setSelection(2);
        general.findViewById(R.id.SettingsSave).performClick();
        assertTrue(general.isFinishing());
        assertEquals("https://api.twitter.com/1/statuses/home_timeline.json", TwitterEndpoints.homeTimelineUrl());

        // The notice is not shown again; the timeline reads through API 1 in the new font size.
        controller.pause().stop().restart().start().resume();
        // null means Home started no activity on its return.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);
        home.findViewById(R.id.MenuRefreshButton).performClick();
        Tries.waitFor(() -> home.refreshTask == null);
        TextView text = (TextView) home.timelineAdapter.getView(0, null, home.timelineList).findViewById(R.id.TextTweet);
        assertEquals("three", text.getText().toString());
        // The 0.1 tolerance absorbs float rounding in the text size.
        assertEquals(18f, text.getTextSize(), 0.1f);
        // Reopening the screen checks that both values were stored, not just shown.
        SettingsGeneral again = Hub.open(home, "General", SettingsGeneral.class);
        assertFalse(((CheckBox) again.findViewById(R.id.SettingsGeneralApi11)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.SettingsGeneralTimelineFontSize)).getSelectedItemPosition());
    }
}
