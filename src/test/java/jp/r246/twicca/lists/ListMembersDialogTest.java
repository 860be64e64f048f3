/*
 * Robolectric tests for the dialog that puts a profile's user into, or takes them out of, the
 * signed-in user's own lists. Each test seeds the stubbed server from Tries, signs in, opens the
 * dialog and reads each row's tick as list membership. The helpers find a row's tick by its list
 * name, press that row, and reach the dialog through the profile's lists button. Changes go
 * through the server asynchronously, so the tests wait for a tick to flip or a toast to appear.
 */
package jp.r246.twicca.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.lists.members.PostListMembersDialog;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.users.UserTimeline;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ListMembersDialogTest {
    /** The tick mark of the dialog's row for the named list, once every row's state is known. */
    static View tick(Activity dialog, String name) {
        LinearLayout rows = dialog.findViewById(R.id.ListsContainer);
        // Blocks until at least one row exists and the first row's button is enabled, so that the
        // search below does not run against rows that are still loading.
        Tries.waitFor(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.ButtonList).isEnabled());
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matches the button's label exactly; if two rows share a name, the first one wins.
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.ButtonList)).getText().toString())) {
                return rows.getChildAt(i).findViewById(R.id.ImageStatus);
            }
        }
        // Reached when the dialog leaves a list out, such as a list the signed-in user does not
        // own.
        throw new AssertionError("no row for " + name);
    }

    /**
     * Climbs from the tick to its row and clicks that row's list button, which toggles membership.
     */
    static void press(Activity dialog, String name) {
        ((View) tick(dialog, name).getParent()).findViewById(R.id.ButtonList).performClick();
    }

    /** Opens the user's profile, its lists button and the dialog's "manage lists" choice. */
    static PostListMembersDialog openFromProfile(Store.User user) {
        Intent profile = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", user.screenName);
        UserTimeline timeline = Robolectric.buildActivity(UserTimeline.class, profile).setup().get();
        View listsButton = timeline.findViewById(R.id.MenuListsButton);
        Tries.waitFor(listsButton::isEnabled);
        listsButton.performClick();
        // The latest dialog is the lists menu that the button just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.DialogManageListsButton).performClick();
        // Robolectric records started activities without launching them, so the intent is checked
        // and the dialog is then built by hand.
        Intent manage = shadowOf(timeline).getNextStartedActivity();
        assertEquals(PostListMembersDialog.class.getName(), manage.getComponent().getClassName());
        return Robolectric.buildActivity(PostListMembersDialog.class, manage).setup().get();
    }

    @Test
    public void putsAUserIntoMyListsAndTakesThemOutFromTheirProfileOrByName() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User alice = Tries.newUser("alice");
        server.createList(me, "cats", false);
        server.addListMember(server.createList(me, "dogs", true), alice);
        // Alice's own list must stay out of the dialog, which is why exactly 2 rows are expected
        // below.
        server.createList(alice, "not mine", false);
        Tries.signIn(me);

        PostListMembersDialog dialog = openFromProfile(alice);
        // cats is empty, so it is unticked; dogs already holds alice, so it is ticked.
        assertEquals(View.INVISIBLE, tick(dialog, "cats").getVisibility());
        assertEquals(View.VISIBLE, tick(dialog, "dogs").getVisibility());
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.ListsContainer)).getChildCount());
        press(dialog, "cats");
        Tries.waitFor(() -> tick(dialog, "cats").getVisibility() == View.VISIBLE);
        press(dialog, "dogs");
        Tries.waitFor(() -> tick(dialog, "dogs").getVisibility() == View.INVISIBLE);

        // A tweet's user menu opens the dialog by screen name.
        Intent byName = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", alice.screenName);
        // A fresh dialog reads the server, so it shows the first dialog's changes: cats is now
        // ticked and dogs unticked.
        PostListMembersDialog again = Robolectric.buildActivity(PostListMembersDialog.class, byName).setup().get();
        assertEquals(View.VISIBLE, tick(again, "cats").getVisibility());
        assertEquals(View.INVISIBLE, tick(again, "dogs").getVisibility());
        press(again, "dogs");
        Tries.waitFor(() -> tick(again, "dogs").getVisibility() == View.VISIBLE);
        // No toast means that none of the three changes failed.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListTheCacheDoesNotHoldIsLeftOutAndTheOthersWork() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User alice = Tries.newUser("alice");
        server.addListMember(server.createList(me, "cats", false), alice);
        Tries.signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Waits for the cache to finish loading first, so the later list is created after the load
        // and the cache misses it.
        Tries.waitFor(() -> home.listsCache.loaded);
        // Made elsewhere after Home loaded the lists cache.
        server.addListMember(server.createList(me, "late", false), alice);

        PostListMembersDialog dialog = openFromProfile(alice);
        assertEquals(View.VISIBLE, tick(dialog, "cats").getVisibility());
        // Only cats appears; the uncached "late" list is left out.
        assertEquals(1, ((LinearLayout) dialog.findViewById(R.id.ListsContainer)).getChildCount());
        press(dialog, "cats");
        Tries.waitFor(() -> tick(dialog, "cats").getVisibility() == View.INVISIBLE);
    }

    @Test
    public void addingToAListThatIsGoneShowsTheErrorAndLeavesItUnticked() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User alice = Tries.newUser("alice");
        Store.UserList cats = server.createList(me, "cats", false);
        Tries.signIn(me);

        PostListMembersDialog dialog = openFromProfile(alice);
        assertEquals(View.INVISIBLE, tick(dialog, "cats").getVisibility());
        // The list is deleted after its row is shown, so the press targets a list that no longer
        // exists.
        server.deleteList(cats);
        press(dialog, "cats");
        Tries.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dialog.getString(R.string.TWEET_NOT_FOUND), ShadowToast.getTextOfLatestToast());
        // A failed add must leave the row unticked.
        assertEquals(View.INVISIBLE, tick(dialog, "cats").getVisibility());
    }
}
