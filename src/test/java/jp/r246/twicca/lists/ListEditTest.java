/*
 * Tests creating, renaming and deleting lists from the lists screen and from a list's timeline. It
 * also tests the form's checks on the name and description, and how a list that is gone from the
 * server is handled. An action on a screen starts a form activity. The save helper builds that
 * form from the started intent, fills it in, saves it and hands its result code and intent back to
 * the caller by hand with receiveResult. The longPress helper opens a row's long-press dialog and
 * picks one of its buttons. ListsCacheTest reuses save.
 */
package jp.r246.twicca.lists;

import static jp.r246.twicca.lists.ListsScreensTest.open;
import static jp.r246.twicca.lists.ListsScreensTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscriptions.ListSubscriptions;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ListEditTest {
    /** Fills the form the intent opens, saves it and hands its result back to the lists screen. */
    static void save(Activity lists, Class<? extends Activity> screen, String name, String description) {
        // This takes the next started intent off the queue, so each call must follow the click
        // that opened its form.
        Intent intent = shadowOf(lists).getNextStartedActivity();
        // This checks that the caller opened the expected form: the create form or the update
        // form.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(screen, intent).setup().get();
        ((EditText) form.findViewById(R.id.TextListName)).setText(name);
        ((EditText) form.findViewById(R.id.TextDescription)).setText(description);
        // Every list saved through this helper is set to public.
        form.findViewById(R.id.RadioPrivacyPublic).performClick();
        form.findViewById(R.id.ListsSave).performClick();
        // The form's result is read only after it has finished.
        Tries.waitFor(form::isFinishing);
        // The caller receives the result under the same intent it started, as it would when the
        // form closes.
        shadowOf(lists).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /**
     * The position passed to the listener counts the header views, so row 0 is
     * getHeaderViewsCount() + 0. The choice is the id of a button in the dialog the long press
     * opens, such as update or delete.
     */
    static void longPress(BaseListsActivity lists, int row, int choice) {
        // The press is taken whole, so no click opens the list's timeline behind the dialog.
        assertTrue(lists.listView.getOnItemLongClickListener().onItemLongClick(lists.listView, null,
                lists.listView.getHeaderViewsCount() + row, 0));
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    @Test
    public void createsEditsAndDeletesAList() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Tries.signIn(me);
        ListSubscriptions lists = open(ListSubscriptions.class, me.screenName);
        // A new user starts with no lists.
        assertEquals(0, lists.adapter.getCount());

        lists.findViewById(R.id.MenuAddList).performClick();
        save(lists, CreateNewLists.class, "Friends", "people I know");
        // The row shows "@owner/slug", and the slug for "Friends" is "friends".
        assertEquals("@" + me.screenName + "/friends", row(lists, 0));
        assertEquals("people I know", server.list(me, "friends").description);

        longPress(lists, 0, R.id.DialogUpdateList);
        save(lists, UpdateLists.class, "Close friends", "");
        // The rename changes the slug as well: "Close friends" becomes "close-friends", so the
        // server is looked up under the new slug.
        assertEquals("@" + me.screenName + "/close-friends", row(lists, 0));
        assertEquals("Close friends", server.list(me, "close-friends").name);
        // Saving an empty description clears the one set before.
        assertEquals("", server.list(me, "close-friends").description);

        longPress(lists, 0, R.id.DialogDeleteList);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row goes away only after the delete has been confirmed with the dialog's positive
        // button.
        Tries.waitFor(() -> lists.adapter.getCount() == 0);
        assertNull(server.list(me, "close-friends"));
    }

    @Test
    public void aListRenamedFromItsTimelineIsEditedAndReadUnderItsNewName() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        // The list has me as a member, and me posts a tweet, so the list timeline has a row for
        // the openTimeline wait to see.
        server.addListMember(server.createList(me, "Friends", false), me);
        server.post(me, "a tweet");
        Tries.signIn(me);
        ListSubscriptions lists = open(ListSubscriptions.class, me.screenName);
        // This clicks the first row after the headers, which starts that list's timeline.
        lists.listView.performItemClick(null, lists.listView.getHeaderViewsCount(), 0);
        ListTimeline timeline = ListsScreensTest.openTimeline(ListTimeline.class, shadowOf(lists).getNextStartedActivity());

        ListsScreensTest.menu(timeline, R.id.MenuSettingsButton, R.id.DialogUpdateList);
        save(timeline, UpdateLists.class, "Close friends", "");
        ListsScreensTest.menu(timeline, R.id.MenuSettingsButton, R.id.DialogUpdateList);
        // Reopening the edit form shows whether the timeline kept the renamed list: the list
        // passed under "jp.r246.twicca.LIST" must carry the new name.
        Intent again = shadowOf(timeline).getNextStartedActivity();
        assertEquals("Close friends", ((TwitterList) again.getSerializableExtra("jp.r246.twicca.LIST")).name);
        server.post(me, "a newer one");
        // The refresh has to read the list under its new slug to find both tweets.
        timeline.findViewById(R.id.MenuRefreshButton).performClick();
        Tries.waitFor(() -> timeline.refreshTask == null && timeline.timelineAdapter.getCount() == 2);
    }

    @Test
    public void refusesANameWithTwitterAndALongDescription() {
        Tries.signIn(Tries.newUser("me"));
        CreateNewLists form = Robolectric.buildActivity(CreateNewLists.class).setup().get();
        EditText name = form.findViewById(R.id.TextListName);
        EditText description = form.findViewById(R.id.TextDescription);
        View save = form.findViewById(R.id.ListsSave);

        // A name that contains "Twitter" disables save and shows the warning, and a plain name
        // enables save again.
        name.setText("My Twitter friends");
        assertFalse(save.isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.textWarning).getVisibility());
        name.setText("Friends");
        assertTrue(save.isEnabled());
        // The first string is 101 'x' characters and the second is 100, so a description of 100
        // characters is allowed and one of 101 is refused.
        description.setText(new String(new char[101]).replace('\0', 'x'));
        assertFalse(save.isEnabled());
        description.setText(new String(new char[100]).replace('\0', 'x'));
        assertTrue(save.isEnabled());
    }

    @Test
    public void aListThatNoLongerExistsIsNotFoundOrDroppedOnDelete() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User bob = Tries.newUser("bob");
        // Bob's list is created and then deleted, so a request for it by name finds nothing.
        server.deleteList(server.createList(bob, "gone", false));
        server.createList(me, "stale", false);
        Tries.signIn(me);

        // The screen name is given with a leading "@".
        Intent byName = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", "@" + bob.screenName)
                .putExtra("jp.r246.twicca.LIST_SLUG", "gone");
        ListTimeline timeline = Robolectric.buildActivity(ListTimeline.class, byName).setup().get();
        // The list timeline closes itself and shows a toast when the list cannot be found.
        Tries.waitFor(timeline::isFinishing);
        assertEquals("List not found.", ShadowToast.getTextOfLatestToast());

        ListSubscriptions lists = open(ListSubscriptions.class, me.screenName);
        // The list is deleted on the server while its row is still shown, so the delete made from
        // the screen targets a list that is already gone.
        server.deleteList(server.list(me, "stale"));
        longPress(lists, 0, R.id.DialogDeleteList);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Even so, the row is removed.
        Tries.waitFor(() -> lists.adapter.getCount() == 0);
    }
}
