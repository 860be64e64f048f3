/*
 * Tests the screens reached from a tweet's dialog: the reply chain shown by Status and the
 * retweeter list shown by StatusRetweetedBy. Each test builds Home through StatusDialogTest.home,
 * adds server data, opens the dialog on row 0 and builds the activity from the intent that dialog
 * starts. The last test also covers paging. With the auto pager off, the first load stops at 20
 * retweeters and the read-more footer fetches the other 5, even after a forced reload.
 */
package jp.r246.twicca.statuses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import jp.r246.twicca.timelines.dialog.StatusDialogTest;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ConversationTest {
    @Test
    public void followsTheReplyChain() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Home home = StatusDialogTest.home(me, friend, "hello");
        long first = server.post(friend, "how are you?");
        // Each reply points at the tweet before it, making the chain first, second, third.
        long second = server.reply(me, "@" + friend.screenName + " fine, you?", first);
        long third = server.reply(friend, "@" + me.screenName + " fine too", second);
        home.findViewById(R.id.MenuRefreshButton).performClick();
        // The refresh must bring the newest reply, third, to row 0 before the dialog opens on it.
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getTweet(0).tweetId == third);

        StatusDialog dialog = StatusDialogTest.open(home, 0);
        dialog.findViewById(R.id.StatusDialogShowReplyTo).performClick();
        Intent intent = shadowOf(dialog).getNextStartedActivity();
        Status status = Robolectric.buildActivity(Status.class, intent).setup().get();
        // Three rows are expected, with second and first at rows 1 and 2 below the top row.
        Tries.waitFor(() -> status.refreshTask == null && status.timelineAdapter.getCount() == 3);
        assertEquals(second, status.timelineAdapter.getTweet(1).tweetId);
        assertEquals(first, status.timelineAdapter.getTweet(2).tweetId);
    }

    @Test
    public void showsWhoRetweeted() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Store.User fan = Tries.newUser("fan");
        Home home = StatusDialogTest.home(me, friend, "retweet me");
        // The fan retweets the friend's tweet in row 0, so exactly one retweeter is listed.
        Tries.server().retweet(fan, home.timelineAdapter.getTweet(0).tweetId);

        StatusRetweetedBy by = Robolectric.buildActivity(StatusRetweetedBy.class, retweetedBy(home)).setup().get();
        Tries.waitFor(() -> by.refreshTask == null && by.timelineAdapter.getCount() == 1);
        assertEquals(fan.screenName, by.timelineAdapter.getTweet(0).screenName);
    }

    /**
     * Opens the dialog on row 0 and returns the intent its retweeted-by button starts, for the
     * caller to build StatusRetweetedBy from.
     */
    private static Intent retweetedBy(Home home) {
        StatusDialog dialog = StatusDialogTest.open(home, 0);
        dialog.findViewById(R.id.StatusDialogStatusRetweetedBy).performClick();
        return shadowOf(dialog).getNextStartedActivity();
    }

    @Test
    public void readMoreAfterARefreshBringsTheSecondPageOfRetweeters() {
        Store.User me = Tries.newUser("me");
        Home home = StatusDialogTest.home(me, Tries.newUser("friend"), "retweet me");
        // Each pass creates a new fan, giving 25 distinct retweeters.
        for (int i = 0; i < 25; i++) {
            Tries.server().retweet(Tries.newUser("fan"), home.timelineAdapter.getTweet(0).tweetId);
        }
        // With auto paging off, only the read-more footer loads more, so the count stays at 20
        // until it is clicked.
        Tries.prefs().edit().putBoolean("timeline.use_auto_pager", false).commit();
        ActivityController<StatusRetweetedBy> controller = Robolectric.buildActivity(StatusRetweetedBy.class, retweetedBy(home)).setup();
        StatusRetweetedBy by = controller.get();
        Tries.waitFor(() -> by.refreshTask == null && by.timelineAdapter.getCount() == 20);
        // After a post with refresh-after-post on, coming back loads the first page again.
        Tries.prefs().edit().putBoolean("status_update.refresh_after_post", true)
                .putBoolean("timeline.force_reload", true).commit();
        // Cycling the lifecycle with force_reload set reloads the first page; the wait below ends
        // once the screen has cleared the flag, since the default read back is true.
        controller.pause().stop().restart().start().resume();
        Tries.waitFor(() -> by.refreshTask == null && !Tries.prefs().getBoolean("timeline.force_reload", true));
        by.readMoreFooter.performClick();
        // The footer click after the reload must fetch the second page, adding the last 5 for 25
        // in all.
        Tries.waitFor(() -> by.refreshTask == null && by.timelineAdapter.getCount() == 25);
    }
}
