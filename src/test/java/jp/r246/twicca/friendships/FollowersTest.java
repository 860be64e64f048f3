/*
 * Tests that the counts on a user's profile open the right follower and following lists, and that
 * the followers list reaches every follower across more than one page of ids. Each test puts users
 * and follow links on the stub server, signs in and opens the profile of "star" from an intent
 * that carries a screen name. It then waits for the profile's first load, clicks a count and
 * builds the next screen from the intent the profile started. The names helper turns a screen's
 * rows into one string so the row order can be checked in a single assertion.
 */
package jp.r246.twicca.friendships;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.users.UserTimeline;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class FollowersTest {
    /**
     * Joins the screen name of each adapter row in row order with single spaces; trim drops the
     * trailing space, so rows for b then a give "b a", and an empty adapter gives "".
     */
    private static String names(TimelineActivity screen) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < screen.timelineAdapter.getCount(); i++) {
            b.append(screen.timelineAdapter.getTweet(i).screenName).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void theProfileCountsOpenWhomTheUserFollowsAndWhoFollowsThem() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User star = Tries.newUser("star");
        Store.User a = Tries.newUser("a");
        Store.User b = Tries.newUser("b");
        // The links give star two followers, a and b, and one followed user, a.
        server.follow(a, star);
        server.follow(b, star);
        server.follow(star, a);
        // Star needs a tweet because the wait below only ends once the profile timeline has at
        // least one row.
        server.post(star, "one");
        Tries.signIn(me);
        Intent intent = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", star.screenName);
        UserTimeline profile = Robolectric.buildActivity(UserTimeline.class, intent).setup().get();
        // The counts are clicked only after the profile has finished loading and shows a row.
        Tries.waitFor(() -> profile.refreshTask == null && profile.timelineAdapter.getCount() > 0);

        profile.findViewById(R.id.UserFollowers).performClick();
        Intent followersIntent = shadowOf(profile).getNextStartedActivity();
        Followers followers = Robolectric.buildActivity(Followers.class, followersIntent).setup().get();
        Tries.waitFor(() -> followers.refreshTask == null && followers.timelineAdapter.getCount() == 2);
        // The expected order puts b, who followed star after a, ahead of a.
        assertEquals(b.screenName + " " + a.screenName, names(followers));

        profile.findViewById(R.id.UserFollowing).performClick();
        Intent followingIntent = shadowOf(profile).getNextStartedActivity();
        Following following = Robolectric.buildActivity(Following.class, followingIntent).setup().get();
        Tries.waitFor(() -> following.refreshTask == null && following.timelineAdapter.getCount() == 1);
        // Star follows only a, so the following screen must show exactly that one name.
        assertEquals(a.screenName, names(following));
    }

    @Test
    public void readMoreShowsEveryFollowerPastTheFirstPageOfIds() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User star = Tries.newUser("star");
        // A page of ids holds 5000, so the last 100 come on a second page.
        for (int i = 0; i < 5100; i++) {
            server.follow(Tries.newUser("follower"), star);
        }
        // The tweet lets the profile's wait for a first row end.
        server.post(star, "one");
        Tries.signIn(me);
        // Settings: 100 users a load, and the "read more" footer rather than the auto pager.
        Tries.prefs().edit().putInt("timeline.max_download_num", 2)
                .putBoolean("timeline.use_auto_pager", false).commit();
        Intent intent = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", star.screenName);
        UserTimeline profile = Robolectric.buildActivity(UserTimeline.class, intent).setup().get();
        Tries.waitFor(() -> profile.refreshTask == null && profile.timelineAdapter.getCount() > 0);
        profile.findViewById(R.id.UserFollowers).performClick();
        Followers followers = Robolectric.buildActivity(Followers.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        // A visible footer after the first load means more followers are left to read.
        Tries.waitFor(() -> followers.refreshTask == null
                && followers.readMoreFooter.getVisibility() == View.VISIBLE);
        // At 100 users a load, 5100 followers take 51 loads: the first load and 50 clicks. The cap
        // of 60 clicks leaves room to spare and ends the loop if the footer never brings in all
        // the rows, so the assertions below fail instead of the test hanging.
        for (int i = 0; i < 60 && followers.timelineAdapter.getCount() < 5100; i++) {
            followers.findViewById(R.id.TimelineFooterReadMore).performClick();
            // Each click waits until either every follower is shown or the footer comes back for
            // the next page.
            Tries.waitFor(() -> followers.refreshTask == null && (followers.timelineAdapter.getCount() == 5100
                    || followers.readMoreFooter.getVisibility() == View.VISIBLE));
        }
        assertEquals(5100, followers.timelineAdapter.getCount());
        // With every follower shown, the footer is hidden.
        assertEquals(View.GONE, followers.readMoreFooter.getVisibility());
    }
}
