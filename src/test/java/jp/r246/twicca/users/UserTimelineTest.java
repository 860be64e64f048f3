/*
 * Exercises the profile screen: opening it by screen name or from a status dialog's name chip, the
 * follow, hide-retweets and unfollow flows, which menu entries and button labels each relationship
 * gives, and how errors show. Friendship changes run as separate dialog activities started for a
 * result, and runDialog runs the one started to its end and delivers its result back, which is
 * what lets the profile update. The public helpers can be reused by other tests. Each wait polls
 * until refreshTask is null and the views a test reads are shown.
 */
package jp.r246.twicca.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.base.view.MoreButton;
import jp.r246.twicca.friendships.FriendshipsCreateDialog;
import jp.r246.twicca.friendships.FriendshipsDestroyDialog;
import jp.r246.twicca.friendships.FriendshipsUpdateDialog;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class UserTimelineTest {
    /**
     * The extra carries the name with a leading @, and the wait covers both the relationship and
     * the user panels, so callers can read either at once.
     */
    public static UserTimeline open(String screenName) {
        Intent intent = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", "@" + screenName);
        UserTimeline profile = Robolectric.buildActivity(UserTimeline.class, intent).setup().get();
        Tries.waitFor(() -> profile.refreshTask == null && profile.findViewById(R.id.Relationship).getVisibility() == View.VISIBLE
                && profile.findViewById(R.id.UserContainer).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** Taps the first row, then "show this user" on the name chip of the status dialog it opens. */
    public static UserTimeline openFromFirstRow(TimelineActivity screen) {
        // ListView positions count header views, so adding the header count taps the first tweet
        // row.
        screen.timelineList.performItemClick(null, screen.timelineList.getHeaderViewsCount(), 0);
        Intent status = shadowOf(screen).getNextStartedActivity();
        StatusDialog dialog = Robolectric.buildActivity(StatusDialog.class, status).setup().get();
        ViewGroup chip = (MoreButton) ((ViewGroup) dialog.findViewById(R.id.StatusDialogUserContainer)).getChildAt(0);
        // Tapping the chip's last child raises the dialog that holds the show-this-user entry.
        chip.getChildAt(chip.getChildCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ShowThisUser).performClick();
        Intent show = shadowOf(dialog).getNextStartedActivity();
        assertEquals(UserTimeline.class.getName(), show.getComponent().getClassName());
        UserTimeline profile = Robolectric.buildActivity(UserTimeline.class, show).setup().get();
        // Unlike open, this also waits for tweets, since callers read the timeline.
        Tries.waitFor(() -> profile.refreshTask == null && profile.timelineAdapter.getCount() > 0
                && profile.findViewById(R.id.Relationship).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** Runs the dialog activity the screen started for a result and hands the result back. */
    public static Intent runDialog(android.app.Activity screen) throws Exception {
        // The friendship screen may be started after the tap returns, so this waits for it before
        // taking the intent; it then builds that class by name, runs it until it finishes itself,
        // and passes its result code and intent back as a returning result.
        Tries.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent started = shadowOf(screen).getNextStartedActivity();
        Class<? extends android.app.Activity> type = Class.forName(started.getComponent().getClassName())
                .asSubclass(android.app.Activity.class);
        android.app.Activity dialog = Robolectric.buildActivity(type, started).setup().get();
        Tries.waitFor(dialog::isFinishing);
        shadowOf(screen).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return started;
    }

    public static void menu(UserTimeline profile, int item) {
        // Opens the profile's menu dialog and taps the given entry in it.
        profile.findViewById(R.id.MenuSettingsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    static boolean shown(int item) {
        // Reads the newest dialog, so call it only while the menu is the latest one shown.
        return ShadowDialog.getLatestDialog().findViewById(item).getVisibility() == View.VISIBLE;
    }

    public static String text(android.app.Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aNameChipOpensTheProfileWithItsTweetsAndTheRelationship() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        server.follow(me, friend);
        server.updateProfile(friend, "Friend Name", null, "Osaka", "I post things");
        // Two posts give a tweet count of 2; the later one is expected at row 0.
        server.post(friend, "an older one");
        server.post(friend, "hello from a friend");
        Tries.signIn(me);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);
        UserTimeline profile = openFromFirstRow(home);
        assertEquals("@" + friend.screenName, text(profile, R.id.UserScreenName));
        assertEquals("Friend Name", text(profile, R.id.UserNameText));
        assertEquals("Osaka", text(profile, R.id.UserLocationText));
        assertEquals("I post things", text(profile, R.id.UserBioText));
        assertEquals("2", text(profile, R.id.UserTweetsCount));
        // The single follower is me, from the follow above.
        assertEquals("1", text(profile, R.id.UserFollowersCount));
        assertEquals(profile.getString(R.string.FOLLOWING_DIRECTION), text(profile, R.id.FollowingStatusButton));
        assertEquals("hello from a friend", profile.timelineAdapter.getTweet(0).screenNameLabel);
    }

    @Test
    public void followTurnRetweetsOffAndUnfollow() throws Exception {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User other = Tries.newUser("other");
        server.post(other, "a tweet");
        Tries.signIn(me);
        UserTimeline profile = open(other.screenName);
        // With no follow either way, the button offers a plain follow.
        assertEquals(profile.getString(R.string.FOLLOW), text(profile, R.id.FollowingStatusButton));
        profile.findViewById(R.id.MenuSettingsButton).performClick();
        // They don't follow me, so the relationship forbids a direct message.
        assertFalse(shown(R.id.DialogDirectMessage));
        ShadowDialog.getLatestDialog().findViewById(R.id.DialogFollow).performClick();

        // Both the dialog that ran and its effect on the server are checked.
        assertEquals(FriendshipsCreateDialog.class.getName(), runDialog(profile).getComponent().getClassName());
        assertTrue(server.isFollowing(me.id, other.id));
        // The retweet button appears only once the profile has taken the follow result.
        Tries.waitFor(() -> profile.findViewById(R.id.WantRetweetButton).getVisibility() == View.VISIBLE);
        assertEquals(profile.getString(R.string.FOLLOWING_DIRECTION), text(profile, R.id.FollowingStatusButton));

        menu(profile, R.id.DialogHideRetweet);
        assertEquals(FriendshipsUpdateDialog.class.getName(), runDialog(profile).getComponent().getClassName());
        profile.findViewById(R.id.MenuSettingsButton).performClick();
        // After hiding, the menu offers to show retweets and no longer to hide them.
        assertTrue(shown(R.id.DialogShowRetweet));
        assertFalse(shown(R.id.DialogHideRetweet));
        // Dismissing the menu makes the next dialog the newest one again.
        ShadowDialog.getLatestDialog().dismiss();

        // While following, tapping the status button asks for confirmation first; its positive
        // button starts the unfollow.
        profile.findViewById(R.id.FollowingStatusButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(FriendshipsDestroyDialog.class.getName(), runDialog(profile).getComponent().getClassName());
        assertFalse(server.isFollowing(me.id, other.id));
        assertEquals(profile.getString(R.string.FOLLOW), text(profile, R.id.FollowingStatusButton));
    }

    @Test
    public void aLockedAccountThatFollowsMeStillTakesAFollowRequest() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User locked = Tries.newUser("locked");
        server.setProtected(locked, true);
        server.follow(locked, me);
        Tries.signIn(me);
        UserTimeline profile = open(locked.screenName);
        // Being followed by the locked account doesn't lift the request: the button still asks to
        // send one.
        assertEquals(profile.getString(R.string.SEND_REQUEST), text(profile, R.id.FollowingStatusButton));
    }

    @Test
    public void aFriendWhoFollowsBackCanBeSentADirectMessage() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User other = Tries.newUser("other");
        // Unlike the other tests, this user follows me, which allows a direct message.
        server.follow(other, me);
        server.post(other, "a tweet");
        Tries.signIn(me);
        UserTimeline profile = open(other.screenName);
        profile.findViewById(R.id.MenuSettingsButton).performClick();
        assertTrue(shown(R.id.DialogDirectMessage));
    }

    @Test
    public void onApi1ANameNobodyHasShowsUserNotFound() {
        Tries.signIn(Tries.newUser("me"));
        // Both the preference and the endpoint switch are turned off, so the lookup runs on API 1
        // with a name that has no leading @.
        Tries.prefs().edit().putBoolean("general.api1_1", false).commit();
        TwitterEndpoints.useApi11(false);
        Intent intent = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", "nobody_here");
        UserTimeline profile = Robolectric.buildActivity(UserTimeline.class, intent).setup().get();
        // The profile closes itself and reports the missing user in a toast.
        Tries.waitFor(profile::isFinishing);
        assertEquals(profile.getString(R.string.USER_NOT_FOUND), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFollowTheServerRefusesShowsTheError() throws Exception {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User other = Tries.newUser("other");
        server.post(other, "a tweet");
        Tries.signIn(me);
        UserTimeline profile = open(other.screenName);
        // The block comes after the profile loaded, so the button still offers a follow and a tap
        // starts the follow dialog directly.
        server.block(other, me);
        profile.findViewById(R.id.FollowingStatusButton).performClick();
        // The refused follow still finishes its dialog, and runDialog hands that result back.
        runDialog(profile);
        assertEquals(profile.getString(R.string.FAILED_TO_FOLLOW), ShadowToast.getTextOfLatestToast());
        assertFalse(server.isFollowing(me.id, other.id));
    }
}
