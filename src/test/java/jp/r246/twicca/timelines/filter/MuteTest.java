/*
 * Checks that muting hides tweets on an open home timeline: the mute settings screen mutes a user
 * and a word, then the hashtag chip of a status dialog adds a tag to the muted words. The helper
 * renders a row and treats a collapsed container as hidden. The home screen stays open the whole
 * time, so each check shows the filters saved so far, with no reload.
 */
package jp.r246.twicca.timelines.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.settings.SettingsMute;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import jp.r246.twicca.timelines.dialog.StatusDialogTest;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class MuteTest {
    /**
     * Finds the first row whose screenNameLabel equals text and renders it with no convert view,
     * so the result reflects the filters at call time; muted rows stay in the adapter and only
     * their container turns GONE.
     */
    private static boolean hidden(Home home, String text) {
        for (int row = 0; row < home.timelineAdapter.getCount(); row++) {
            if (text.equals(home.timelineAdapter.getTweet(row).screenNameLabel)) {
                View view = home.timelineAdapter.getView(row, null, home.timelineList);
                return view.findViewById(R.id.StatusItemContainer).getVisibility() == View.GONE;
            }
        }
        // Failing here keeps a missing tweet from passing as a visible one.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void theMuteSettingsAndTheFilterChipsHideTweets() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User loud = Tries.newUser("loud");
        Store.User friend = Tries.newUser("friend");
        server.follow(me, loud);
        server.post(loud, "hear me");
        // The loud user's tweet arrives through the follow above; the other three are posted by
        // friend.
        Home home = StatusDialogTest.home(me, friend, "cheap spam offer", "nice #sunset", "plain words");
        assertFalse(hidden(home, "hear me"));

        SettingsMute mute = Robolectric.buildActivity(SettingsMute.class).setup().get();
        ((EditText) mute.findViewById(R.id.SettingsFilterUser)).setText("@" + loud.screenName);
        ((EditText) mute.findViewById(R.id.SettingsFilterWord)).setText("spam");
        // Saving must take effect on the home screen that is already open.
        mute.findViewById(R.id.SettingsSave).performClick();
        assertTrue(hidden(home, "hear me"));
        assertTrue(hidden(home, "cheap spam offer"));
        // The word filter matches "spam" inside a longer tweet, while the untouched hashtag tweet
        // still shows.
        assertFalse(hidden(home, "nice #sunset"));

        StatusDialog dialog = StatusDialogTest.open(home, 1);
        ViewGroup tag = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.StatusDialogHashtagContainer)).getChildAt(0);
        // Tapping the chip's third child raises the dialog whose filter-hashtag entry is tapped
        // next and then confirmed.
        tag.getChildAt(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.DialogFilterHashtag).performClick();
        StatusDialogTest.confirm();
        assertTrue(dialog.isFinishing());
        assertTrue(hidden(home, "nice #sunset"));
        assertFalse(hidden(home, "plain words"));
        // The tag goes into the same comma-separated word list, after the typed word, with its #
        // kept.
        assertEquals("spam,#sunset", Tries.prefs().getString("filter.words", ""));
    }
}
