package jp.r246.twicca.statuses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class PostTest {
    @Test
    public void postsATweetThatTheHomeTimelineShows() {
        Store.User me = Tries.newUser("me");
        Tries.server().post(me, "an earlier tweet");
        Tries.signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Tries.waitFor(() -> home.refreshTask == null);
        home.findViewById(R.id.MenuStatusUpdateButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        Send send = Robolectric.buildActivity(Send.class, intent).setup().get();
        ((EditText) send.findViewById(R.id.StatusUpdateEditText)).setText("hello from the composer");
        send.findViewById(R.id.StatusUpdateSendButton).performClick();
        Tries.waitFor(send::isFinishing);

        // Back on Home, the user refreshes.
        home.findViewById(R.id.MenuRefreshButton).performClick();
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 1);
        View row = home.timelineAdapter.getView(0, null, home.timelineList);
        assertEquals("hello from the composer", ((TextView) row.findViewById(R.id.TextTweet)).getText().toString());
    }
}
