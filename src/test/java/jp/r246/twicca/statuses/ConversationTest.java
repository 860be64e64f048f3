package jp.r246.twicca.statuses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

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
        long second = server.reply(me, "@" + friend.screenName + " fine, you?", first);
        long third = server.reply(friend, "@" + me.screenName + " fine too", second);
        home.findViewById(R.id.MenuRefreshButton).performClick();
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getTweet(0).tweetId == third);

        StatusDialog dialog = StatusDialogTest.open(home, 0);
        dialog.findViewById(R.id.StatusDialogShowReplyTo).performClick();
        Intent intent = shadowOf(dialog).getNextStartedActivity();
        Status status = Robolectric.buildActivity(Status.class, intent).setup().get();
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
        Tries.server().retweet(fan, home.timelineAdapter.getTweet(0).tweetId);

        StatusDialog dialog = StatusDialogTest.open(home, 0);
        dialog.findViewById(R.id.StatusDialogStatusRetweetedBy).performClick();
        Intent intent = shadowOf(dialog).getNextStartedActivity();
        StatusRetweetedBy by = Robolectric.buildActivity(StatusRetweetedBy.class, intent).setup().get();
        Tries.waitFor(() -> by.refreshTask == null && by.timelineAdapter.getCount() == 1);
        assertEquals(fan.screenName, by.timelineAdapter.getTweet(0).screenName);
    }
}
