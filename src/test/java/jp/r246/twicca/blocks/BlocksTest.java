/*
 * Checks blocking. A user is blocked from a profile menu through a confirm dialog, which shows on
 * the server's block list, and is unblocked from the blocked-users list. The tests also cover the
 * API 1 variant of that list and check that reporting spam blocks the user and closes the profile.
 * Profiles are opened and their dialog activities run through the UserTimelineTest helpers, and
 * each result is checked directly against the server's state.
 */
package jp.r246.twicca.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.spamreport.ReportSpamDialog;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.users.UserTimeline;
import jp.r246.twicca.users.UserTimelineTest;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class BlocksTest {
    /**
     * Presses OK on the latest alert; each profile menu action asks for confirmation before it
     * starts its dialog activity.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the blocked-users screen from Home's menu item 13 and asserts which class the app
     * chose, because that class depends on the API setting. It then waits until no refresh is
     * running and at least one row has loaded.
     */
    private static BlocksList blockedUsers(Class<? extends BlocksList> expected) {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(13);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        BlocksList list = Robolectric.buildActivity(expected, intent).setup().get();
        Tries.waitFor(() -> list.refreshTask == null && list.timelineAdapter.getCount() > 0);
        return list;
    }

    @Test
    public void blockFromTheProfileThenUnblockFromTheBlockedUsers() throws Exception {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User pest = Tries.newUser("pest");
        server.follow(me, pest);
        server.post(pest, "buy now");
        server.post(pest, "buy again");
        Tries.signIn(me);
        UserTimeline profile = UserTimelineTest.open(pest.screenName);
        UserTimelineTest.menu(profile, R.id.DialogBlock);
        confirm();
        assertEquals(BlocksCreateDialog.class.getName(), UserTimelineTest.runDialog(profile).getComponent().getClassName());
        assertTrue(server.isBlocking(me.id, pest.id));
        // Blocking also removes the follow made during setup.
        assertFalse(server.isFollowing(me.id, pest.id));

        BlocksList list = blockedUsers(BlocksList.class);
        assertEquals(1, list.timelineAdapter.getCount());
        assertEquals(pest.screenName, list.timelineAdapter.getTweet(0).screenName);
        UserTimeline again = UserTimelineTest.openFromFirstRow(list);
        UserTimelineTest.menu(again, R.id.DialogUnblock);
        confirm();
        assertEquals(BlocksDestroyDialog.class.getName(), UserTimelineTest.runDialog(again).getComponent().getClassName());
        assertFalse(server.isBlocking(me.id, pest.id));
    }

    @Test
    public void onApi1TheMenuOpensBlocking() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User pest = Tries.newUser("pest");
        server.block(me, pest);
        Tries.signIn(me);
        // Both the stored preference and TwitterEndpoints are switched to API 1, so the menu opens
        // Blocking rather than BlocksList.
        Tries.prefs().edit().putBoolean("general.api1_1", false).commit();
        TwitterEndpoints.useApi11(false);
        assertEquals(pest.screenName, blockedUsers(Blocking.class).timelineAdapter.getTweet(0).screenName);
    }

    @Test
    public void reportingSpamBlocksTheUserAndClosesTheProfile() throws Exception {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User spammer = Tries.newUser("spammer");
        server.post(spammer, "cheap pills");
        server.post(spammer, "more pills");
        Tries.signIn(me);
        UserTimeline profile = UserTimelineTest.open(spammer.screenName);
        UserTimelineTest.menu(profile, R.id.DialogReportForSpam);
        confirm();
        assertEquals(ReportSpamDialog.class.getName(), UserTimelineTest.runDialog(profile).getComponent().getClassName());
        assertTrue(server.isBlocking(me.id, spammer.id));
        // After the report, the profile screen closes itself.
        assertTrue(profile.isFinishing());
    }
}
