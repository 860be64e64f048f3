/*
 * Checks direct messages. It reads the inbox and the sent list from the server, deletes a received
 * message through the status menu and its confirm dialog, replies from the inbox, and sees a
 * message refused because the recipient does not follow you. Each screen is built from the intent
 * the previous one started. Results are passed back by hand with receiveResult, starting from the
 * innermost screen.
 */
package jp.r246.twicca.directmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class DirectMessagesTest {
    /**
     * Takes the intent that `from` started most recently, checks it targets `type`, and builds
     * that activity from it. This works for dialog activities too.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the timeline read all there is (the auto pager stops at an empty page). */
    private static void waitForAll(TimelineActivity timeline) {
        // refreshTask null means no load is running, hasMoreItems false means the pager reached an
        // empty page, and a nonzero count excludes the moment before the first load.
        Tries.waitFor(() -> timeline.refreshTask == null && !timeline.hasMoreItems
                && timeline.timelineAdapter.getCount() > 0);
    }

    private static String textOf(TimelineActivity timeline, int row) {
        TextView text = timeline.timelineAdapter.getView(row, null, timeline.timelineList).findViewById(R.id.TextTweet);
        return text.getText().toString();
    }

    /** Taps a row; the timeline opens the status menu for it. */
    private static StatusDialog tap(TimelineActivity timeline, int row) {
        // performItemClick positions include the list's header views, while `row` counts adapter
        // rows, so the header count is added.
        timeline.timelineList.performItemClick(null, timeline.timelineList.getHeaderViewsCount() + row, 0);
        return open(timeline, StatusDialog.class);
    }

    @Test
    public void readsTheInboxAndSentAndDeletesAMessage() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        server.follow(me, friend);
        server.follow(friend, me);
        long first = server.sendDirectMessage(friend, me, "hello one");
        long second = server.sendDirectMessage(friend, me, "hello two");
        server.sendDirectMessage(me, friend, "hi one");
        server.sendDirectMessage(me, friend, "hi two");
        Tries.signIn(me);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.MenuDirectMessageButton).performClick();
        DirectMessageInbox inbox = open(home, DirectMessageInbox.class);
        waitForAll(inbox);
        // Only the two received messages appear, newest first: "hello two" was sent after "hello
        // one", so it is row 0.
        assertEquals(2, inbox.timelineAdapter.getCount());
        assertEquals("hello two", textOf(inbox, 0));
        assertEquals("hello one", textOf(inbox, 1));

        inbox.findViewById(R.id.MenuDirectMessageSent).performClick();
        DirectMessageSent sent = open(inbox, DirectMessageSent.class);
        waitForAll(sent);
        assertEquals(2, sent.timelineAdapter.getCount());
        assertEquals("hi two", textOf(sent, 0));

        // Delete the newest received one through its menu.
        StatusDialog menu = tap(inbox, 0);
        menu.findViewById(R.id.StatusDialogDestroy).performClick();
        // Confirms the delete. The idle then runs the posted work that starts
        // DirectMessageDestroyDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DirectMessageDestroyDialog deleting = open(menu, DirectMessageDestroyDialog.class);
        Tries.waitFor(deleting::isFinishing);
        // Results go back innermost first: the delete dialog's result to the menu, then the menu's
        // result to the inbox. The inbox drops the row only when it gets the menu's result.
        shadowOf(menu).receiveResult(deleting.getIntent(), shadowOf(deleting).getResultCode(),
                shadowOf(deleting).getResultIntent());
        shadowOf(inbox).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        // Only the newest message, the one tapped at row 0, is gone from the server.
        assertNull(server.directMessage(second));
        assertNotNull(server.directMessage(first));
        assertEquals(1, inbox.timelineAdapter.getCount());
        assertEquals("hello one", textOf(inbox, 0));
    }

    @Test
    public void aReplyGoesToAFollowerAndAMessageToOneWhoDoesNotFollowIsRefused() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Store.User stranger = Tries.newUser("stranger");
        server.follow(me, friend);
        server.follow(friend, me);
        server.follow(me, stranger);
        server.sendDirectMessage(friend, me, "are you there?");
        server.sendDirectMessage(friend, me, "hello?");
        server.sendDirectMessage(me, friend, "see you");
        server.post(stranger, "an older tweet");
        server.post(stranger, "a tweet by someone who does not follow you");
        Tries.signIn(me);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.MenuDirectMessageButton).performClick();
        DirectMessageInbox inbox = open(home, DirectMessageInbox.class);
        waitForAll(inbox);
        // Row 0 is "hello?" from the friend, who follows me, so the editor's follower check
        // passes.
        StatusDialog menu = tap(inbox, 0);
        menu.findViewById(R.id.StatusDialogSendDirectMessage).performClick();
        Send reply = open(menu, Send.class);
        // The editor first checks that the recipient follows you.
        Tries.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) reply.findViewById(R.id.StatusUpdateEditText)).setText("yes, here");
        reply.findViewById(R.id.StatusUpdateSendButton).performClick();
        // The editor finishes only after the send has gone through.
        Tries.waitFor(reply::isFinishing);
        inbox.findViewById(R.id.MenuDirectMessageSent).performClick();
        DirectMessageSent sent = open(inbox, DirectMessageSent.class);
        waitForAll(sent);
        assertEquals("yes, here", textOf(sent, 0));

        // The stranger's tweet in the home timeline: its menu offers a message, which is refused.
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);
        StatusDialog strangerMenu = tap(home, 0);
        strangerMenu.findViewById(R.id.StatusDialogSendDirectMessage).performClick();
        Send refused = open(strangerMenu, Send.class);
        Tries.waitFor(refused::isFinishing);
        // Builds the expected toast by replacing the string's screen-name placeholder in the same
        // way.
        assertEquals(refused.getString(
                R.string.BECAUSE_SCREEN_NAME_IS_NOT_FOLLOWING_YOU_YOU_CAN_NOT_SEND_DIRECT_MESSAGE_TO_SCREEN_NAME)
                .replaceAll("%%screen_name%%", "@" + stranger.screenName), ShadowToast.getTextOfLatestToast());
    }
}
