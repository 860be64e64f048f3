/*
 * Tests the screens that show a user's own and subscribed lists and the lists the user is a member
 * of, including paging with the read-more footer. It also tests a list's timeline: following and
 * unfollowing the list, and opening its members and subscribers. The helpers row, open,
 * openTimeline and menu are static so the other list tests can reuse them. Each helper builds or
 * drives a screen and waits for its background tasks before any assertion reads it.
 */
package jp.r246.twicca.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.lists.members.ListMembers;
import jp.r246.twicca.lists.memberships.ListMemberships;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscribers.ListSubscribers;
import jp.r246.twicca.lists.subscriptions.ListSubscriptions;
import jp.r246.twicca.timelines.TimelineActivity;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ListsScreensTest {
    static String row(BaseListsActivity screen, int i) {
        // Each call builds a fresh row view and reads the text of its view tagged "full_name",
        // such as "@alice/cats".
        View view = screen.adapter.getView(i, null, null);
        return ((TextView) view.findViewWithTag("full_name")).getText().toString();
    }

    static <T extends BaseListsActivity> T open(Class<T> screen, String screenName) {
        // The screen name goes in the "jp.r246.twicca.USER_SCREEN_NAME" extra, which the lists
        // screens read.
        return open(screen, new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName));
    }

    static <T extends BaseListsActivity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The screen is ready once both the list load and the icon load have cleared their tasks.
        Tries.waitFor(() -> activity.loadingTask == null && activity.iconLoadTask == null);
        return activity;
    }

    @Test
    public void showsAUsersOwnAndSubscribedListsAndPagesTheListsTheyAreIn() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User alice = Tries.newUser("alice");
        Store.User bob = Tries.newUser("bob");
        // Alice owns "cats", subscribes to bob's "dogs" and is added to 25 of bob's lists. Her
        // last list is created with true as its third argument.
        server.createList(alice, "cats", false);
        server.subscribeList(server.createList(bob, "dogs", false), alice);
        for (int i = 1; i <= 25; i++) {
            server.addListMember(server.createList(bob, "birds " + i, false), alice);
        }
        server.createList(alice, "secret", true);
        Tries.signIn(me);
        // With the auto pager off, more rows come in through the read-more footer.
        Tries.prefs().edit().putBoolean("timeline.use_auto_pager", false).commit();

        ListSubscriptions lists = open(ListSubscriptions.class, alice.screenName);
        // Only cats and dogs are rows; the list created with true is not among them.
        assertEquals(2, lists.adapter.getCount());
        assertEquals("@" + alice.screenName + "/cats", row(lists, 0));
        assertEquals("@" + bob.screenName + "/dogs", row(lists, 1));
        // The add button is hidden while the signed-in user, me, views alice's lists.
        assertEquals(View.GONE, lists.findViewById(R.id.MenuAddList).getVisibility());

        ListMemberships listed = open(ListMemberships.class, alice.screenName);
        // The first page holds 20 of the 25 lists, starting with birds-25, the last one created.
        assertEquals(20, listed.adapter.getCount());
        assertEquals("@" + bob.screenName + "/birds-25", row(listed, 0));
        assertEquals(View.VISIBLE, listed.readMoreView.getVisibility());
        listed.readMoreView.performClick();
        Tries.waitFor(() -> listed.loadingTask == null && listed.iconLoadTask == null);
        // One read-more click brings in the remaining 5, ending at birds-1 in row 24.
        assertEquals(25, listed.adapter.getCount());
        assertEquals("@" + bob.screenName + "/birds-1", row(listed, 24));
        assertEquals(View.GONE, listed.readMoreView.getVisibility());
        // The footer is hidden and nextCursor is 0 once the last page has been read.
        assertEquals(0, listed.nextCursor);
    }

    static <T extends TimelineActivity> T openTimeline(Class<T> screen, Intent intent) {
        // The intent must target the expected screen class before that screen is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The screen is ready when its refresh and image cache tasks have cleared and at least one
        // row is shown.
        Tries.waitFor(() -> activity.refreshTask == null && activity.imageCacheTask == null
                && activity.timelineAdapter.getCount() > 0);
        return activity;
    }

    /** Taps a button of the dialog the screen's menu button opens. */
    static Dialog menu(TimelineActivity screen, int menuButton, int choice) {
        screen.findViewById(menuButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may show the chosen button only after it has loaded, so the click waits until
        // the button is visible.
        Tries.waitFor(() -> dialog.findViewById(choice).getVisibility() == View.VISIBLE);
        dialog.findViewById(choice).performClick();
        return dialog;
    }

    @Test
    public void readsAListFollowsItAndShowsItsMembersAndSubscribers() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User bob = Tries.newUser("bob");
        Store.User carol = Tries.newUser("carol");
        server.addListMember(server.createList(bob, "news", false), carol);
        server.post(carol, "list tweet one");
        server.post(carol, "list tweet two");
        // Bob is not a member of the list, so his tweet must not appear, leaving two rows.
        server.post(bob, "not in the list");
        Tries.signIn(me);

        ListSubscriptions lists = open(ListSubscriptions.class, bob.screenName);
        lists.listView.performItemClick(null, lists.listView.getHeaderViewsCount(), 0);
        ListTimeline timeline = openTimeline(ListTimeline.class, shadowOf(lists).getNextStartedActivity());
        assertEquals(2, timeline.timelineAdapter.getCount());
        View first = timeline.timelineAdapter.getView(0, null, timeline.timelineList);
        // The newer tweet is shown first.
        assertEquals("list tweet two", ((TextView) first.findViewById(R.id.TextTweet)).getText().toString());

        // Following the list swaps the dialog's button to unfollow, and the timeline's result is
        // set to RESULT_OK.
        Dialog settings = menu(timeline, R.id.MenuSettingsButton, R.id.DialogFollowThisList);
        Tries.waitFor(() -> settings.findViewById(R.id.DialogUnfollowThisList).getVisibility() == View.VISIBLE);
        assertEquals(Activity.RESULT_OK, shadowOf(timeline).getResultCode());

        menu(timeline, R.id.MenuListButton, R.id.DialogListSubscribers);
        ListSubscribers subscribers = openTimeline(ListSubscribers.class, shadowOf(timeline).getNextStartedActivity());
        // After following the list, me is its subscriber.
        assertEquals(me.screenName, subscribers.timelineAdapter.getTweet(0).screenName);
        menu(timeline, R.id.MenuListButton, R.id.DialogListMembers);
        ListMembers members = openTimeline(ListMembers.class, shadowOf(timeline).getNextStartedActivity());
        assertEquals(1, members.timelineAdapter.getCount());
        assertEquals(carol.screenName, members.timelineAdapter.getTweet(0).screenName);

        // Unfollowing the list brings the follow button back.
        menu(timeline, R.id.MenuSettingsButton, R.id.DialogUnfollowThisList);
        Tries.waitFor(() -> settings.findViewById(R.id.DialogFollowThisList).getVisibility() == View.VISIBLE);
    }
}
