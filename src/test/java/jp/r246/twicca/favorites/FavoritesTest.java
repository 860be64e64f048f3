/*
 * Checks that a profile's favorites menu item opens Favorites for that user and lists only the
 * tweets they favourited, newest first.
 */
package jp.r246.twicca.favorites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.users.UserTimeline;
import jp.r246.twicca.users.UserTimelineTest;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class FavoritesTest {
    @Test
    public void theProfileMenuShowsTheUsersFavourites() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User fan = Tries.newUser("fan");
        Store.User author = Tries.newUser("author");
        long first = server.post(author, "liked first");
        server.post(author, "not liked");
        long second = server.post(author, "liked second");
        long third = server.post(author, "liked third");
        server.favourite(fan, first);
        server.favourite(fan, second);
        server.favourite(fan, third);
        server.post(fan, "hi");
        server.post(fan, "hi again");
        Tries.signIn(me);

        UserTimeline profile = UserTimelineTest.open(fan.screenName);
        UserTimelineTest.menu(profile, R.id.DialogFavorites);
        Intent intent = shadowOf(profile).getNextStartedActivity();
        Favorites favorites = Robolectric.buildActivity(Favorites.class, intent).setup().get();
        // The fan favourited three of the author's four tweets, so the wait is for exactly three
        // rows.
        Tries.waitFor(() -> favorites.refreshTask == null && favorites.timelineAdapter.getCount() == 3);
        // "liked third" was both posted and favourited last, so it is row 0 whichever of those two
        // orders the list uses. The text is read from screenNameLabel.
        assertEquals("liked third", favorites.timelineAdapter.getTweet(0).screenNameLabel);
        assertEquals("liked first", favorites.timelineAdapter.getTweet(2).screenNameLabel);
    }
}
