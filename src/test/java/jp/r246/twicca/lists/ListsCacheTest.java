/*
 * Tests that Home loads the user's lists into its listsCache, and that the lists screen opened
 * from Home shows that cached set. A list created after the load stays hidden until the lists
 * screen is refreshed. Renames and deletes made on a list's timeline reach the lists screen
 * through activity results, which the back helper hands over by hand. The edited rows and Home's
 * cache stay equal.
 */
package jp.r246.twicca.lists;

import static jp.r246.twicca.lists.ListsScreensTest.menu;
import static jp.r246.twicca.lists.ListsScreensTest.open;
import static jp.r246.twicca.lists.ListsScreensTest.openTimeline;
import static jp.r246.twicca.lists.ListsScreensTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscriptions.ListSubscriptions;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ListsCacheTest {
    /** Opens the list in the given row of the lists screen; the list's tweets are read first. */
    static ListTimeline openList(ListSubscriptions lists, int row) {
        // The click position counts the header views, so rows are offset by getHeaderViewsCount().
        lists.listView.performItemClick(null, lists.listView.getHeaderViewsCount() + row, 0);
        // openTimeline waits until the list's tweets have loaded.
        return openTimeline(ListTimeline.class, shadowOf(lists).getNextStartedActivity());
    }

    /** Hands the list screen's result back to the lists screen, as leaving it does. */
    static void back(ListSubscriptions lists, ListTimeline timeline) {
        // The timeline's own starting intent is the request that the lists screen started, so
        // receiveResult matches the result to that start.
        Intent started = timeline.getIntent();
        shadowOf(lists).receiveResult(started, shadowOf(timeline).getResultCode(), shadowOf(timeline).getResultIntent());
    }

    @Test
    public void homeLoadsTheListsAndTheListScreensKeepThemAfterAnEditOrADelete() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User carol = Tries.newUser("carol");
        server.addListMember(server.createList(me, "alpha", false), carol);
        server.addListMember(server.createList(me, "beta", false), carol);
        server.subscribeList(server.createList(carol, "gamma", false), me);
        server.post(carol, "hello lists");
        server.post(carol, "hello again");
        Tries.signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Delta is created only after the cache has loaded, so it shows up only once the lists
        // screen refreshes.
        Tries.waitFor(() -> home.listsCache.loaded);
        server.createList(me, "delta", false);

        // Clicking menu item 4 on Home starts the lists screen, whose intent is taken next.
        shadowOf(home).clickMenuItem(4);
        ListSubscriptions lists = open(ListSubscriptions.class, shadowOf(home).getNextStartedActivity());
        // The three rows are alpha, beta and gamma. Delta is missing, which shows that the screen
        // used Home's cache rather than reading the server.
        assertEquals(3, lists.adapter.getCount());
        String mine = "@" + me.screenName + "/";
        // Beta, created after alpha, is expected in the first row.
        assertEquals(mine + "beta", row(lists, 0));

        ListTimeline beta = openList(lists, 0);
        menu(beta, R.id.MenuSettingsButton, R.id.DialogUpdateList);
        ListEditTest.save(beta, UpdateLists.class, "Beta two", "");
        back(lists, beta);
        // The renamed row shows the new slug without a reload.
        assertEquals(mine + "beta-two", row(lists, 0));

        // After the rename, alpha is in row 1.
        ListTimeline alpha = openList(lists, 1);
        menu(alpha, R.id.MenuSettingsButton, R.id.DialogDeleteList);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tries.waitFor(alpha::isFinishing);
        back(lists, alpha);
        // Deleting alpha leaves two rows, and gamma moves up to row 1.
        assertEquals(2, lists.adapter.getCount());
        assertEquals("@" + carol.screenName + "/gamma", row(lists, 1));
        // The lists screen's rows and Home's cache must hold equal items after both edits.
        assertEquals(home.listsCache.items, lists.adapter.items.items);

        lists.findViewById(R.id.MenuRefreshButton).performClick();
        // The refresh reads the server, so delta appears in the first row and there are three rows
        // again.
        Tries.waitFor(() -> lists.adapter.getCount() == 3);
        assertEquals(mine + "delta", row(lists, 0));
        assertEquals(mine + "beta-two", row(lists, 1));
    }
}
