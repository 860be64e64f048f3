/*
 * Checks four settings screens by what changes elsewhere in the app after Save, not only by the
 * stored values. Each test starts from the shared home() fixture, opens a screen with Hub.open and
 * a label, edits one control and clicks Save. The effects checked are: a muted word disabling a
 * Home row and reappearing when the screen reopens; a key bound in KeyConfigDialog being stored
 * and then sending Mentions to Home; the reply-no-suffix box keeping the suffix out of a reply;
 * and an unticked preview leaving its component disabled.
 */
package jp.r246.twicca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.key.KeyCodes;
import jp.r246.twicca.key.KeyConfigDialog;
import jp.r246.twicca.net.ComponentUtils;
import jp.r246.twicca.preview.image.TwitpicPreviewer;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.Mentions;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class SettingsScreensTest {
    /**
     * Signs in a user who follows one friend with two posts and returns Home once its refresh is
     * done and rows exist. The newest tweet is on top, so row 0 is the cats post, which the mute
     * test relies on.
     */
    private static Home home() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Tries.server().follow(me, friend);
        Tries.server().post(friend, "I like dogs");
        Tries.server().post(friend, "I like cats");
        Tries.signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);
        return home;
    }

    @Test
    public void aMutedWordSavedInSettingsHidesTweetsAndIsShownAgain() {
        Home home = home();
        // Row 0 starts enabled; after the mute it is still there but disabled, since a removed row
        // would leave the enabled dogs post at 0.
        assertTrue(home.timelineAdapter.isEnabled(0));

        SettingsMute mute = Hub.open(home, "Mute", SettingsMute.class);
        ((EditText) mute.findViewById(R.id.SettingsFilterWord)).setText("cats");
        mute.findViewById(R.id.SettingsSave).performClick();
        // Save both stores the word and finishes the screen, and Home's adapter reflects it
        // without a refresh.
        assertTrue(mute.isFinishing());

        assertFalse(home.timelineAdapter.isEnabled(0));
        SettingsMute again = Hub.open(home, "Mute", SettingsMute.class);
        assertEquals("cats", ((EditText) again.findViewById(R.id.SettingsFilterWord)).getText().toString());
        again.findViewById(R.id.SettingsCancel).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void theHomeKeyBoundInKeyConfigDialogOpensHomeFromATimeline() {
        Home home = home();
        SettingsKey keys = Hub.open(home, "Key bindings", SettingsKey.class);
        Button homeKey = (Button) keys.findViewById(R.id.ButtonHome);
        // The request for KeyConfigDialog carries the current binding under the code extra, 36
        // before any change.
        homeKey.performClick();
        Intent ask = shadowOf(keys).getNextStartedActivity();
        assertEquals(36, ask.getIntExtra("code", 0));

        KeyConfigDialog dialog = Robolectric.buildActivity(KeyConfigDialog.class, ask).setup().get();
        // The code is read back from the dialog's result instead of assuming KEYCODE_J's value, so
        // the checks below hold however the dialog encodes the key.
        dialog.onKeyDown(KeyEvent.KEYCODE_J, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J));
        dialog.findViewById(R.id.SettingsSave).performClick();
        assertTrue(dialog.isFinishing());
        int code = shadowOf(dialog).getResultIntent().getIntExtra("code", 0);
        // Feeding the dialog's result to the settings screen relabels the button with describeKey
        // of the same code.
        shadowOf(keys).receiveResult(ask, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertEquals(KeyCodes.describeKey(code), homeKey.getText().toString());

        keys.findViewById(R.id.SettingsSave).performClick();
        // After Save, keybind.home holds exactly the code the dialog returned.
        assertEquals(code, Tries.prefs().getInt("keybind.home", 0));

        home.findViewById(R.id.MenuMentionsButton).performClick();
        Mentions mentions = Robolectric.buildActivity(Mentions.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Mentions must report the J press as handled; the intent it starts goes to Home with
        // FLAG_ACTIVITY_CLEAR_TOP, so an existing Home is brought back instead of a new one
        // stacked on top.
        assertTrue(mentions.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J)));
        Intent next = shadowOf(mentions).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theTickedReplyBoxSaysRepliesGetNoSuffixAndTheyGetNone() {
        Home home = home();
        SettingsStatusUpdate tweeting = Hub.open(home, "Tweeting", SettingsStatusUpdate.class);
        ((EditText) tweeting.findViewById(R.id.SettingsStatusUpdateSuffix)).setText(" #sfx");
        CheckBox noSuffix = (CheckBox) tweeting.findViewById(R.id.SettingsStatusUpdateDoNotAddSuffixWhenReply);
        noSuffix.setChecked(true);
        assertEquals("Do not add the suffix to replies", noSuffix.getText().toString());
        tweeting.findViewById(R.id.SettingsSave).performClick();

        // Checks row 0, the friend's cats post, and opens the reply choice from the status update
        // button.
        home.timelineList.setItemChecked(0, true);
        home.findViewById(R.id.MenuStatusUpdateButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ReplySelected).performClick();
        Send reply = Robolectric.buildActivity(Send.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The text must be the friend's @name, which ends in digits, then one space and nothing
        // else, so no " #sfx" was appended.
        assertTrue(((EditText) reply.findViewById(R.id.StatusUpdateEditText)).getText().toString().matches("@friend\\d+ "));
    }

    @Test
    public void aPreviewTurnedOffIsAComponentTheAppNoLongerOpens() {
        // The Twitpic box starts ticked, so unticking it is a real change.
        SettingsPreview previews = Hub.open(home(), "Preview", SettingsPreview.class);
        CheckBox twitpic = (CheckBox) previews.findViewById(R.id.CheckTwitpic);
        assertTrue(twitpic.isChecked());
        twitpic.setChecked(false);
        previews.findViewById(R.id.SettingsSave).performClick();
        Tries.waitFor(previews::isFinishing);

        // The setting is checked as the component's enabled state in the package manager, not as a
        // preference.
        assertFalse(ComponentUtils.isComponentEnabled(previews, TwitpicPreviewer.class, true));
    }
}
