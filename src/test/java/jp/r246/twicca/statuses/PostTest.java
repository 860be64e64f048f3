/*
 * Drives the Send composer against the Store server to check posting, the send button's limits,
 * replies and quotes. textOf and typeAndSend are package-level helpers that LongTweetTest also
 * uses. typeAndSend appends, taps send and blocks until the composer finishes, so callers read the
 * server timeline right after it returns. The composer is reached from a plain ACTION_SEND intent,
 * from the intent Home or TwitterFook starts, or from the quote dialog. Each test then checks what
 * the server stored.
 */
package jp.r246.twicca.statuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.fook.TwitterFook;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class PostTest {
    /**
     * Every test finds the composer's text field through this helper.
     */
    static EditText textOf(Send send) {
        return (EditText) send.findViewById(R.id.StatusUpdateEditText);
    }

    /** Types after what the composer holds and taps send; waits until the composer closes. */
    static void typeAndSend(Send send, String text) {
        // Appending rather than setting keeps whatever the composer already placed, such as a
        // reply's mention.
        textOf(send).append(text);
        send.findViewById(R.id.StatusUpdateSendButton).performClick();
        // Callers read the server right after this returns, so the wait for the composer to close
        // must come first.
        Tries.waitFor(send::isFinishing);
    }

    @Test
    public void postsATweetThatTheHomeTimelineShows() {
        Store.User me = Tries.newUser("me");
        Tries.server().post(me, "an earlier tweet");
        Tries.signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Waiting for the first refresh to end keeps it from overlapping the later refresh that
        // must show the new tweet.
        Tries.waitFor(() -> home.refreshTask == null);
        home.findViewById(R.id.MenuStatusUpdateButton).performClick();
        Send send = Robolectric.buildActivity(Send.class, shadowOf(home).getNextStartedActivity()).setup().get();
        typeAndSend(send, "hello from the composer");

        // Back on Home, the user refreshes.
        home.findViewById(R.id.MenuRefreshButton).performClick();
        // A count above 1 means both the earlier tweet and the new one are loaded. Row 0 is the
        // newest.
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 1);
        View row = home.timelineAdapter.getView(0, null, home.timelineList);
        assertEquals("hello from the composer", ((TextView) row.findViewById(R.id.TextTweet)).getText().toString());
    }

    @Test
    public void refusesAnEmptyTweetAndOneOverTheLimit() {
        Tries.signIn(Tries.newUser("me"));
        Send send = Robolectric.buildActivity(Send.class, new Intent(Intent.ACTION_SEND)).setup().get();
        View button = send.findViewById(R.id.StatusUpdateSendButton);
        // The field goes to "x" and back, so the empty state is reached through an edit.
        textOf(send).setText("x");
        textOf(send).setText("");
        assertFalse(button.isEnabled());
        // 141 characters is one past the 140 limit.
        textOf(send).setText(String.join("", Collections.nCopies(141, "a")));
        assertFalse(button.isEnabled());
        // 119 characters fit, but each link counts as 22: the button stays off, and Shift+Enter,
        // which checks only the characters, is refused with a message.
        textOf(send).setText(String.join(" ", Collections.nCopies(10, "http://a.jp")));
        assertFalse(button.isEnabled());
        // A shift-flagged Enter event is passed straight to onEditorAction. The toast must be the
        // too-many-characters one, and the composer must stay open.
        send.onEditorAction(textOf(send), 0, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_SHIFT_ON));
        assertEquals(send.getString(R.string.FAILED_TO_POST_TWEET_TOO_MENY_CHARACTORS), ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
    }

    @Test
    public void repliesToATweetFromItsLinkAndQuotesOneFromHome() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        server.follow(me, friend);
        server.post(friend, "good morning");
        // The question's id is kept to check the reply's in-reply-to id and the quote's link.
        long question = server.post(friend, "what do you think?");
        Tries.signIn(me);

        // A reply link names only the tweet; the composer loads it for the mention.
        TwitterFook fook = Robolectric.buildActivity(TwitterFook.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/intent/tweet?in_reply_to=" + question))).setup().get();
        Send reply = Robolectric.buildActivity(Send.class, shadowOf(fook).getNextStartedActivity()).setup().get();
        // typeAndSend appends, so it must wait until the loaded mention is in the field.
        Tries.waitFor(() -> textOf(reply).getText().toString().equals("@" + friend.screenName + " "));
        typeAndSend(reply, "sounds good");
        Store.Status sent = server.userTimeline(me, false).get(0);
        assertEquals("@" + friend.screenName + " sounds good", sent.text);
        assertEquals(question, (long) sent.inReplyToStatusId);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);
        // Row 0 is the reply just sent; row 1 is the question.
        home.timelineList.setItemChecked(1, true);
        home.findViewById(R.id.MenuStatusUpdateButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.QuoteReply).performClick();
        Send quote = Robolectric.buildActivity(Send.class, shadowOf(home).getNextStartedActivity()).setup().get();
        typeAndSend(quote, "worth a read");
        sent = server.userTimeline(me, false).get(0);
        // A quote posts the comment followed by the quoted tweet's status URL. It still records
        // the question as the tweet replied to.
        assertEquals("worth a read https://twitter.com/" + friend.screenName + "/status/" + question, sent.text);
        assertEquals(question, (long) sent.inReplyToStatusId);
    }
}
