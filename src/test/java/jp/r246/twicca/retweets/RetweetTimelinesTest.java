/*
 * Checks the three retweet timelines. It covers which one Home's menu opens under each API
 * setting, how the API 1 timeline links to the other two, and how the by-you timeline handles a
 * favourite and an undone retweet. open() builds a timeline from the intent the previous screen
 * started and waits for a fully loaded first page. textOf renders one row through the adapter to
 * read its tweet text. useApi1 changes the setting through the settings screen, so the preference
 * is written the way the app writes it.
 */
package jp.r246.twicca.retweets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.favorites.FavoritesCreateDialog;
import jp.r246.twicca.settings.SettingsGeneral;
import jp.r246.twicca.statuses.StatusesDestroyDialog;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import jp.r246.twicca.timelines.dialog.StatusDialogTest;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class RetweetTimelinesTest {
    private static <T extends TimelineActivity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T timeline = Robolectric.buildActivity(type, intent).setup().get();
        // All three conditions must hold: the refresh has ended, no further page is pending, and
        // rows exist. Counts read afterwards are then final.
        Tries.waitFor(() -> timeline.refreshTask == null && !timeline.hasMoreItems
                && timeline.timelineAdapter.getCount() > 0);
        return timeline;
    }

    private static String textOf(TimelineActivity timeline, int row) {
        // Passing a null convertView makes the adapter build a fresh row, so the text comes from
        // that row alone.
        TextView text = timeline.timelineAdapter.getView(row, null, timeline.timelineList).findViewById(R.id.TextTweet);
        return text.getText().toString();
    }

    /** Unticks API 1.1 in the General settings and saves, as a user does. */
    private static void useApi1() {
        // The screen is fully set up first so that saving reads the checkbox state as the user
        // left it.
        SettingsGeneral general = Robolectric.buildActivity(SettingsGeneral.class).setup().get();
        ((CheckBox) general.findViewById(R.id.SettingsGeneralApi11)).setChecked(false);
        general.findViewById(R.id.SettingsSave).performClick();
    }

    @Test
    public void eachRetweetTimelineOpensFromItsMenu() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Store.User other = Tries.newUser("other");
        server.follow(me, friend);
        // Each user retweets two tweets, so every retweet timeline below has exactly two rows to
        // show.
        server.retweet(friend, server.post(other, "passed on one"));
        server.retweet(friend, server.post(other, "passed on two"));
        server.retweet(me, server.post(friend, "I passed on one"));
        server.retweet(me, server.post(friend, "I passed on two"));
        server.retweet(other, server.post(me, "mine one"));
        server.retweet(other, server.post(me, "mine two"));
        // Never retweeted, so it must not appear among the two rows of the retweeted timeline.
        server.post(me, "mine, not retweeted");
        Tries.signIn(me);

        // On API 1.1 the menu opens your tweets retweeted.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(2);
        YourTweetsRetweetedTimeline retweeted = open(home, YourTweetsRetweetedTimeline.class);
        assertEquals(2, retweeted.timelineAdapter.getCount());
        // Rows are newest first, so the later post "mine two" sits at row 0.
        assertEquals("mine two", textOf(retweeted, 0));

        // On API 1 it opens the retweets by people you follow, which lead to the other two.
        useApi1();
        // The same Home instance now opens a different timeline, so the setting takes effect
        // without rebuilding Home.
        shadowOf(home).clickMenuItem(2);
        RetweetsByOthersTimeline byOthers = open(home, RetweetsByOthersTimeline.class);
        assertEquals(2, byOthers.timelineAdapter.getCount());
        assertEquals("passed on two", textOf(byOthers, 0));

        // Buttons on the by-others timeline open the other two timelines, each checked through the
        // intent it starts.
        byOthers.findViewById(R.id.MenuRetweetsByYou).performClick();
        RetweetsByYouTimeline byYou = open(byOthers, RetweetsByYouTimeline.class);
        assertEquals(2, byYou.timelineAdapter.getCount());
        assertEquals("I passed on two", textOf(byYou, 0));

        byOthers.findViewById(R.id.MenuRetweeted).performClick();
        retweeted = open(byOthers, YourTweetsRetweetedTimeline.class);
        assertEquals(2, retweeted.timelineAdapter.getCount());
    }

    @Test
    public void aFavouriteOnYourRetweetsShowsItsStarAndAnUndoneRetweetGoes() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        long blossom = server.post(friend, "apple blossom on the hill");
        server.retweet(me, blossom);
        server.retweet(me, server.post(friend, "bees in the clover"));
        Tries.signIn(me);
        useApi1();
        // Built directly, with no intent, as the menu route is covered above.
        RetweetsByYouTimeline byYou = Robolectric.buildActivity(RetweetsByYouTimeline.class).setup().get();
        Tries.waitFor(() -> byYou.refreshTask == null && byYou.timelineAdapter.getCount() == 2);

        // Row 1 is the older retweet, the blossom. Favouriting from its row must favourite the
        // original tweet id on the server and show the star on that row.
        StatusDialog dialog = StatusDialogTest.open(byYou, 1);
        dialog.findViewById(R.id.StatusDialogAddToFavorite).performClick();
        StatusDialogTest.runChild(dialog, FavoritesCreateDialog.class);
        StatusDialogTest.close(byYou, dialog);
        assertTrue(server.isFavourite(me, blossom));
        assertTrue(StatusDialogTest.starShown(byYou, 1));

        // Undoing a retweet removes its row here, where other timelines put the original back.
        dialog = StatusDialogTest.open(byYou, 0);
        dialog.findViewById(R.id.StatusDialogDestroy).performClick();
        // The confirmation is accepted before the destroy dialog runs.
        StatusDialogTest.confirm();
        StatusDialogTest.runChild(dialog, StatusesDestroyDialog.class);
        StatusDialogTest.close(byYou, dialog);
        assertEquals(1, byYou.timelineAdapter.getCount());
        assertEquals("apple blossom on the hill", textOf(byYou, 0));
    }
}
