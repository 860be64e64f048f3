package jp.r246.twicca.users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.base.view.MoreButton;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.dialog.StatusDialog;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class UserTimelineTest {
    static UserTimeline open(String screenName) {
        Intent intent = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", "@" + screenName);
        UserTimeline profile = Robolectric.buildActivity(UserTimeline.class, intent).setup().get();
        Tries.waitFor(() -> profile.refreshTask == null && profile.findViewById(R.id.Relationship).getVisibility() == View.VISIBLE
                && profile.findViewById(R.id.UserContainer).getVisibility() == View.VISIBLE);
        return profile;
    }

    static String text(android.app.Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aNameChipOpensTheProfileWithItsTweetsAndTheRelationship() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        server.follow(me, friend);
        server.updateProfile(friend, "Friend Name", null, "Osaka", "I post things");
        server.post(friend, "an older one");
        server.post(friend, "hello from a friend");
        Tries.signIn(me);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);
        home.timelineList.performItemClick(null, home.timelineList.getHeaderViewsCount(), 0);
        Intent status = shadowOf(home).getNextStartedActivity();
        StatusDialog dialog = Robolectric.buildActivity(StatusDialog.class, status).setup().get();
        ViewGroup users = dialog.findViewById(R.id.StatusDialogUserContainer);
        MoreButton chip = (MoreButton) users.getChildAt(0);
        ((ViewGroup) chip).getChildAt(((ViewGroup) chip).getChildCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ShowThisUser).performClick();
        Intent show = shadowOf(dialog).getNextStartedActivity();
        assertEquals(UserTimeline.class.getName(), show.getComponent().getClassName());

        UserTimeline profile = Robolectric.buildActivity(UserTimeline.class, show).setup().get();
        Tries.waitFor(() -> profile.refreshTask == null && profile.timelineAdapter.getCount() > 0
                && profile.findViewById(R.id.Relationship).getVisibility() == View.VISIBLE);
        assertEquals("@" + friend.screenName, text(profile, R.id.UserScreenName));
        assertEquals("Friend Name", text(profile, R.id.UserNameText));
        assertEquals("Osaka", text(profile, R.id.UserLocationText));
        assertEquals("I post things", text(profile, R.id.UserBioText));
        assertEquals("2", text(profile, R.id.UserTweetsCount));
        assertEquals("1", text(profile, R.id.UserFollowersCount));
        assertEquals(profile.getString(R.string.FOLLOWING_DIRECTION), text(profile, R.id.FollowingStatusButton));
        assertEquals("hello from a friend", profile.timelineAdapter.getTweet(0).screenNameLabel);
    }
}
