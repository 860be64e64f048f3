/*
 * Opens user search from the home menu and checks that a lower-case query finds users whose
 * display names hold the word in any case and at any position. The results come back in the order
 * the users were created, and signing in happens before Home is built so the screen starts with an
 * account.
 */
package jp.r246.twicca.users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class UserSearchTest {
    @Test
    public void theMenuSearchesUsersByName() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User cat = Tries.newUser("catlover");
        Store.User kitten = Tries.newUser("kitten");
        // This user gets no matching display name, so they must stay out of the results.
        Tries.newUser("doglover");
        Store.User tom = Tries.newUser("tom");
        server.updateProfile(cat, "Whiskers Fan", null, null, null);
        server.updateProfile(kitten, "Little Whiskers", null, null, null);
        server.updateProfile(tom, "Whiskers Tom", null, null, null);
        Tries.signIn(me);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The test expects menu item 11 to start user search; the click only records the intent,
        // which is then run by hand.
        shadowOf(home).clickMenuItem(11);
        Intent intent = shadowOf(home).getNextStartedActivity();
        UserSearchTimeline search = Robolectric.buildActivity(UserSearchTimeline.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.SearchQueryText)).setText("whiskers");
        search.findViewById(R.id.SearchSendQueryButton).performClick();
        // Waiting on both conditions keeps the adapter from being read while the refresh is still
        // running or before any rows have arrived.
        Tries.waitFor(() -> search.refreshTask == null && search.timelineAdapter.getCount() > 0);
        // Three of the five users match: me and doglover don't.
        assertEquals(3, search.timelineAdapter.getCount());
        assertEquals(cat.screenName, search.timelineAdapter.getTweet(0).screenName);
        assertEquals(kitten.screenName, search.timelineAdapter.getTweet(1).screenName);
        assertEquals(tom.screenName, search.timelineAdapter.getTweet(2).screenName);
    }
}
