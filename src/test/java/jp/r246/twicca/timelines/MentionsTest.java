/*
 * Checks that the Mentions button on Home starts the Mentions activity, and that Mentions lists
 * only the friend's tweets that name the user, newest first. Of three posted tweets, two start
 * with "@" and the user's screen name. The test waits for exactly two rows and reads them through
 * textOf, which renders a row and returns its tweet text.
 */
package jp.r246.twicca.timelines;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class MentionsTest {
    private static String textOf(Mentions mentions, int row) {
        // getView with no view to reuse builds a fresh row, so the text reflects the adapter's
        // current data.
        TextView text = mentions.timelineAdapter.getView(row, null, mentions.timelineList).findViewById(R.id.TextTweet);
        return text.getText().toString();
    }

    @Test
    public void showsTheTweetsThatNameTheUser() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        server.follow(me, friend);
        server.post(friend, "@" + me.screenName + " first");
        server.post(friend, "nothing about you");
        server.post(friend, "@" + me.screenName + " second");
        Tries.signIn(me);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.MenuMentionsButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The button must start Mentions, whose intent the test then uses to build that activity.
        assertEquals(Mentions.class.getName(), intent.getComponent().getClassName());

        Mentions mentions = Robolectric.buildActivity(Mentions.class, intent).setup().get();
        // A first page shows both, the newest first.
        Tries.waitFor(() -> mentions.refreshTask == null && mentions.timelineAdapter.getCount() == 2);
        assertEquals("@" + me.screenName + " second", textOf(mentions, 0));
        assertEquals("@" + me.screenName + " first", textOf(mentions, 1));
    }
}
