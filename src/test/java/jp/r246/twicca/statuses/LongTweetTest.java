/*
 * Checks, through the Send composer and the TextPreviewer, that a tweet over the limit goes to a
 * long-post service and that the previewer handles links to that service. The first test turns on
 * the over-limit preference and posts a 40-word text with a line break. It then reads the sent
 * tweet back from the Store timeline, pulls the link out with a regex, and opens that link in
 * TextPreviewer to get the full text back. The second test opens a link the service does not know
 * and expects a toast and a closing previewer.
 */
package jp.r246.twicca.statuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.preview.TextPreviewer;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class LongTweetTest {
    @Test
    public void sendsTheWholeTextToTheLongPostServiceAndTweetsItsLink() {
        Store.User me = Tries.newUser("me");
        Tries.signIn(me);
        // With this preference at 1 the composer takes the over-limit path instead of refusing.
        // The text below is 40 words of 4 letters plus 38 spaces and a line break, 199 characters,
        // well past 140.
        Tries.prefs().edit().putInt("status_update.over_140", 1).commit();
        // The line break lies past the tweet's part and has to come back from the service.
        String whole = String.join(" ", Collections.nCopies(30, "word")) + "\n" + String.join(" ", Collections.nCopies(10, "word"));
        Send send = Robolectric.buildActivity(Send.class, new Intent(Intent.ACTION_SEND)).setup().get();
        PostTest.typeAndSend(send, whole);

        String tweet = Tries.server().userTimeline(me, false).get(0).text;
        // The tweet must start with the first words and end with "(cont)" and a tl.gd link. Group
        // 1 captures that link for the previewer below.
        Matcher link = Pattern.compile("^word word .*\\(cont\\) (http://tl\\.gd/\\w+)$").matcher(tweet);
        assertTrue(tweet, link.matches());
        assertTrue(tweet.length() <= 140);

        TextPreviewer preview = Robolectric.buildActivity(TextPreviewer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1)))).setup().get();
        TextView full = (TextView) preview.findViewById(R.id.TextFull);
        // The preview loads its text in the background, so the test waits for text before
        // comparing it, line break included, with the whole original.
        Tries.waitFor(() -> full.getText().length() > 0);
        assertEquals(whole, full.getText().toString());
        assertEquals(me.screenName, ((TextView) preview.findViewById(R.id.TextScreenName)).getText().toString());
    }

    @Test
    public void aLinkToAPostTheServiceNoLongerHasShowsTheNoticeAndCloses() {
        Tries.signIn(Tries.newUser("me"));
        TextPreviewer preview = Robolectric.buildActivity(TextPreviewer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://tl.gd/gone"))).setup().get();
        // Waiting on either outcome keeps the test from hanging if the container shows instead.
        // The assertion then accepts only the finishing path.
        Tries.waitFor(() -> preview.isFinishing()
                || preview.findViewById(R.id.TextContainer).getVisibility() == View.VISIBLE);
        assertTrue(preview.isFinishing());
        assertEquals(preview.getString(R.string.FAILED_TO_LOAD_FROM_TWITLONGER), ShadowToast.getTextOfLatestToast());
    }
}
