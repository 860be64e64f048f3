package jp.r246.twicca.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.lists.memberships.ListMemberships;
import jp.r246.twicca.lists.subscriptions.ListSubscriptions;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ListsScreensTest {
    static String row(BaseListsActivity screen, int i) {
        View view = screen.adapter.getView(i, null, null);
        return ((TextView) view.findViewWithTag("full_name")).getText().toString();
    }

    static <T extends BaseListsActivity> T open(Class<T> screen, String screenName) {
        Intent intent = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", screenName);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Tries.waitFor(() -> activity.loadingTask == null && activity.iconLoadTask == null);
        return activity;
    }

    @Test
    public void showsAUsersOwnAndSubscribedListsAndPagesTheListsTheyAreIn() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User alice = Tries.newUser("alice");
        Store.User bob = Tries.newUser("bob");
        server.createList(alice, "cats", false);
        server.subscribeList(server.createList(bob, "dogs", false), alice);
        for (int i = 1; i <= 25; i++) {
            server.addListMember(server.createList(bob, "birds " + i, false), alice);
        }
        server.createList(alice, "secret", true);
        Tries.signIn(me);
        Tries.prefs().edit().putBoolean("timeline.use_auto_pager", false).commit();

        ListSubscriptions lists = open(ListSubscriptions.class, alice.screenName);
        assertEquals(2, lists.adapter.getCount());
        assertEquals("@" + alice.screenName + "/cats", row(lists, 0));
        assertEquals("@" + bob.screenName + "/dogs", row(lists, 1));
        assertEquals(View.GONE, lists.findViewById(R.id.MenuAddList).getVisibility());

        ListMemberships listed = open(ListMemberships.class, alice.screenName);
        assertEquals(20, listed.adapter.getCount());
        assertEquals("@" + bob.screenName + "/birds-25", row(listed, 0));
        assertEquals(View.VISIBLE, listed.readMoreView.getVisibility());
        listed.readMoreView.performClick();
        Tries.waitFor(() -> listed.loadingTask == null && listed.iconLoadTask == null);
        assertEquals(25, listed.adapter.getCount());
        assertEquals("@" + bob.screenName + "/birds-1", row(listed, 24));
        assertEquals(View.GONE, listed.readMoreView.getVisibility());
        assertTrue(listed.nextCursor == 0);
    }
}
