/*
 * Checks the actions behind the chips StatusDialog shows for users, hashtags, URLs, lists, places,
 * replies and quotes. Each test builds a Home through StatusDialogTest.home, opens the dialog on
 * row 0 with StatusDialogTest.open, taps a chip or picks from its "more" menu, and checks the
 * intent the dialog started. chip finds a chip by container and index, and more taps a chip's
 * child 2, then an entry by id in the alert that opens. next asserts the class of the next started
 * activity. routed checks that a twitter.com link resolves to TwitterFook, then runs TwitterFook
 * on it to get the screen it starts.
 */
package jp.r246.twicca.timelines.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.fook.TwitterFook;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.users.UserTimeline;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ChipActionsTest {
    private static ViewGroup chip(Activity dialog, int container, int index) {
        // index counts the container's child views from 0.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(container)).getChildAt(index);
    }

    /** Opens a chip's "more" menu and picks an entry. */
    private static void more(Activity dialog, int container, int index, int entry) {
        // Child 2 of a chip is the button that opens the alert holding the chip's menu entries.
        chip(dialog, container, index).getChildAt(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(entry).performClick();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Each call takes the next started intent off the shadow, so successive calls check
        // successive starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A twitter.com link the app opens for itself: the screen its router starts for it. */
    private static Intent routed(Activity activity, Class<?> expected) {
        Intent link = shadowOf(activity).getNextStartedActivity();
        // Resolving through the package manager shows that the link itself, with no explicit
        // component, is what reaches TwitterFook.
        assertEquals(TwitterFook.class.getName(),
                activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // TwitterFook is then built on that link, and the intent it starts is checked like any
        // other.
        return next(Robolectric.buildActivity(TwitterFook.class, link).setup().get(), expected);
    }

    @Test
    public void userChipsOpenTheProfileADirectMessageAndASearch() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Store.User other = Tries.newUser("other");
        // In the dialog, the author is user chip 0 and the named user is chip 1.
        Home home = StatusDialogTest.home(me, friend, "hello @" + other.screenName);

        StatusDialog dialog = StatusDialogTest.open(home, 0);
        chip(dialog, R.id.StatusDialogUserContainer, 1).performClick();
        // Tapping a user chip goes through a profile link, and the profile screen gets the screen
        // name as an extra.
        assertEquals(other.screenName, routed(dialog, UserTimeline.class).getStringExtra("jp.r246.twicca.USER_SCREEN_NAME"));

        dialog = StatusDialogTest.open(home, 0);
        more(dialog, R.id.StatusDialogUserContainer, 1, R.id.SendDirectMessage);
        // A direct message is composed in Send, with its own action and the recipient's name.
        Intent dm = next(dialog, Send.class);
        assertEquals("jp.r246.twicca.ACTION_SEND_DIRECTMESSAGE", dm.getAction());
        assertEquals(other.screenName, dm.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME"));

        dialog = StatusDialogTest.open(home, 0);
        more(dialog, R.id.StatusDialogUserContainer, 0, R.id.SearchThisUser);
        // Searching a user searches for "@" followed by the name.
        assertEquals("@" + friend.screenName, next(dialog, SearchTimeline.class).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void hashtagChipsSearchAndPostWithTheTag() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Home home = StatusDialogTest.home(me, friend, "lovely #sunset");

        StatusDialog dialog = StatusDialogTest.open(home, 0);
        chip(dialog, R.id.StatusDialogHashtagContainer, 0).performClick();
        // A tag chip routes to search with the tag, hash mark included.
        assertEquals("#sunset", routed(dialog, SearchTimeline.class).getStringExtra(Intent.EXTRA_TEXT));

        dialog = StatusDialogTest.open(home, 0);
        more(dialog, R.id.StatusDialogHashtagContainer, 0, R.id.DialogPostHashtag);
        // Posting with a tag opens the composer with the tag as a suffix.
        assertEquals("#sunset", next(dialog, Send.class).getStringExtra("jp.r246.twicca.SUFFIX"));
    }

    @Test
    public void aUrlChipExpandsAShortLinkOpensAndSharesIt() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        long first = Tries.server().post(friend, "the first");
        String target = "http://twitter.com/" + friend.screenName + "/status/" + first;
        // The tweet carries the short link, and expanding it must give back target.
        String shortUrl = Tries.server().shorten(target);
        Home home = StatusDialogTest.home(me, friend, "look " + shortUrl);

        StatusDialog dialog = StatusDialogTest.open(home, 0);
        more(dialog, R.id.StatusDialogUrlContainer, 0, R.id.DialogUrlActionExpandThisUrl);
        // Expansion runs as a load task, so the chip's text, its child 1, is read only once that
        // task has ended.
        Tries.waitFor(() -> StatusDialog.hasLoadTask(dialog) == false);
        ViewGroup chip = chip(dialog, R.id.StatusDialogUrlContainer, 0);
        assertEquals(target, ((TextView) chip.getChildAt(1)).getText().toString());

        // Sharing after expansion hands out the expanded URL.
        more(dialog, R.id.StatusDialogUrlContainer, 0, R.id.DialogUrlActionShareThisUrl);
        Intent share = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(target, share.getStringExtra(Intent.EXTRA_TEXT));

        // A fresh dialog starts from the tweet again, and opening the link uses the short form as
        // posted.
        StatusDialog again = StatusDialogTest.open(home, 0);
        more(again, R.id.StatusDialogUrlContainer, 0, R.id.DialogUrlActionOpen);
        Intent browser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(shortUrl, browser.getDataString());
    }

    @Test
    public void listPlaceReplyAndQuoteChips() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        // The text holds an "@name/slug" list and a latitude and longitude pair, which give the
        // list and place chips.
        Home home = StatusDialogTest.home(me, friend, "join @" + friend.screenName + "/club at 35.68, 139.76");

        StatusDialog dialog = StatusDialogTest.open(home, 0);
        chip(dialog, R.id.StatusDialogListContainer, 0).performClick();
        Intent list = next(dialog, ListTimeline.class);
        assertEquals("@" + friend.screenName, list.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME"));
        // The list chip is split at the slash: the owner keeps its "@" and the slug is passed
        // alone.
        assertEquals("club", list.getStringExtra("jp.r246.twicca.LIST_SLUG"));

        dialog = StatusDialogTest.open(home, 0);
        ((ViewGroup) dialog.findViewById(R.id.StatusDialogGeoPointContainer)).getChildAt(0).performClick();
        // A place chip starts a geo: URI.
        assertEquals("geo", shadowOf(dialog).getNextStartedActivity().getData().getScheme());

        dialog = StatusDialogTest.open(home, 0);
        dialog.findViewById(R.id.StatusDialogReplyMore).performClick();
        Intent reply = next(dialog, Send.class);
        assertEquals("jp.r246.twicca.ACTION_REPLY", reply.getAction());
        // A reply puts the author's mention and a space before the text.
        assertEquals("@" + friend.screenName + " ", reply.getStringExtra("jp.r246.twicca.PREFIX"));

        dialog = StatusDialogTest.open(home, 0);
        ((ViewGroup) dialog.findViewById(R.id.StatusDialogReplyMore)).getChildAt(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.QuoteReply).performClick();
        Intent quote = next(dialog, Send.class);
        assertEquals("jp.r246.twicca.ACTION_QUOTED_TWEET", quote.getAction());
        assertEquals(home.timelineAdapter.getTweet(0).tweetId,
                quote.getLongExtra("jp.r246.twicca.IN_REPLY_TO_STATUS_ID", 0));
    }
}
