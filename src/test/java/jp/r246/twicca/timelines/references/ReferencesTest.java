/*
 * Follows a reply from a status dialog into the compose screen, opens the references list, picks a
 * tweet and then its hashtag chip, and checks that the tag lands in the reply after the mention.
 * Each dialog is built from the child helper, and results pass back up the chain innermost first
 * with handBack.
 */
package jp.r246.twicca.timelines.references;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import jp.r246.twicca.timelines.dialog.StatusDialogTest;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ReferencesTest {
    @Test
    public void aPickedReferenceGoesIntoTheReply() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Home home = StatusDialogTest.home(me, friend, "watching #sunset now");
        StatusDialog dialog = StatusDialogTest.open(home, 0);
        // The tap only records the compose intent, so the test launches Send with it itself.
        dialog.findViewById(R.id.StatusDialogReplyMore).performClick();
        Intent reply = shadowOf(dialog).getNextStartedActivity();
        Send send = Robolectric.buildActivity(Send.class, reply).setup().get();

        send.findViewById(R.id.StatusUpdateReference).performClick();
        ReferencesDialog references = StatusDialogTest.child(send, ReferencesDialog.class);
        ((ViewGroup) references.findViewById(R.id.StatusesContainer)).getChildAt(0).performClick();
        ReferenceMenuDialog menu = StatusDialogTest.child(references, ReferenceMenuDialog.class);
        ((ViewGroup) menu.findViewById(R.id.StatusDialogHashtagContainer)).getChildAt(0).performClick();
        // The menu answers first, so the references dialog already holds the picked tag and has
        // finished before its own result goes back to the compose screen.
        StatusDialogTest.handBack(references, menu);
        assertTrue(references.isFinishing());
        StatusDialogTest.handBack(send, references);

        String text = ((EditText) send.findViewById(R.id.StatusUpdateEditText)).getText().toString();
        // The mention the reply began with stays first, and the tag follows it after one space;
        // trim drops any padding around the text.
        assertEquals("@" + friend.screenName + " #sunset", text.trim());
    }
}
