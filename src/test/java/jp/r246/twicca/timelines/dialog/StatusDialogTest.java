/*
 * Holds the tests of the StatusDialog that a timeline row opens, plus helpers that ChipActionsTest
 * shares. home signs the user in and waits for Home's first load, and open taps a row and builds
 * the dialog the row starts. child, runChild and handBack build a child the dialog started for a
 * result, wait for it to finish and return its result. close returns the dialog's own result to
 * the timeline. Results are handed back by hand in the order child to dialog, then dialog to
 * timeline, before the timeline's rows are checked. open keeps the dialog's intent in a static
 * field that close reads.
 */
package jp.r246.twicca.timelines.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.colorlabel.ColorLabelDialog;
import jp.r246.twicca.favorites.FavoritesCreateDialog;
import jp.r246.twicca.favorites.FavoritesDestroyDialog;
import jp.r246.twicca.statuses.StatusesDestroyDialog;
import jp.r246.twicca.statuses.StatusesRetweetDialog;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.TimelineActivity;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class StatusDialogTest {
    /**
     * Home for the user after the friend posted a filler and then the texts (the newest on top, the
     * filler last).
     */
    public static Home home(Store.User me, Store.User friend, String... texts) {
        // The filler gives a second, older row, so row 0 is the tweet under test and tests can
        // rely on two rows.
        Tries.server().follow(me, friend);
        Tries.server().post(friend, "filler");
        for (String text : texts) {
            Tries.server().post(friend, text);
        }
        Tries.signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Returns only after the first refresh has ended with rows, so callers can read row 0 at
        // once.
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);
        return home;
    }

    /**
     * Holds the intent of the dialog last started by open. close passes it back as the request, so
     * open must come before close for the same dialog.
     */
    private static Intent opened;

    /** Taps a row of the timeline as a user does and opens the action dialog it starts. */
    public static StatusDialog open(TimelineActivity timeline, int row) {
        // The header count is added because list positions include header views, while row indices
        // count adapter items only.
        timeline.timelineList.performItemClick(null, row + timeline.timelineList.getHeaderViewsCount(), 0);
        // The dialog is started for a result, and that result is how its outcome reaches the
        // timeline.
        opened = shadowOf(timeline).getNextStartedActivityForResult().intent;
        assertEquals(StatusDialog.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(StatusDialog.class, opened).setup().get();
    }

    /** The child screen the parent started for a result. */
    public static <T extends Activity> T child(Activity parent, Class<T> type) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a closed child's result back to the parent that started it. */
    public static void handBack(Activity parent, Activity child) {
        // The child's start intent identifies the request, and the child's result code and data go
        // with it.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** Runs the child dialog the parent started until it finishes, and hands its result back. */
    public static <T extends Activity> T runChild(Activity parent, Class<T> type) {
        T child = child(parent, type);
        // The child is expected to finish on its own once its request is done.
        Tries.waitFor(child::isFinishing);
        handBack(parent, child);
        return child;
    }

    /** Hands the closed status dialog's result back to the timeline. */
    public static void close(TimelineActivity timeline, StatusDialog dialog) {
        // Asserting that the dialog has finished first makes sure its result is the final one.
        assertTrue(dialog.isFinishing());
        shadowOf(timeline).receiveResult(opened, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Says yes to the confirmation the dialog shows. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the test looks for a started
        // child.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean starShown(TimelineActivity timeline, int row) {
        View view = timeline.timelineAdapter.getView(row, null, timeline.timelineList);
        // A row marks a favourite by making its star image visible.
        return view.findViewById(R.id.ImageFavorite).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theDialogShowsChipsForTheTweetsLinksUsersTagsAndLists() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        // The text gives one URL, one tag, one list and, with the author, two users.
        StatusDialog dialog = open(home(me, friend,
                "see http://example.com/a with @" + me.screenName + " #tag @" + friend.screenName + "/club"), 0);

        assertEquals(1, ((LinearLayout) dialog.findViewById(R.id.StatusDialogUrlContainer)).getChildCount());
        // the author and the one named
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.StatusDialogUserContainer)).getChildCount());
        assertEquals(1, ((LinearLayout) dialog.findViewById(R.id.StatusDialogHashtagContainer)).getChildCount());
        assertEquals(1, ((LinearLayout) dialog.findViewById(R.id.StatusDialogListContainer)).getChildCount());
        // The tweet is the friend's, so retweet shows and delete is hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.StatusDialogRetweet).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.StatusDialogDestroy).getVisibility());
    }

    @Test
    public void favouritesAndUnfavouritesAndTheStarFollows() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Home home = home(me, friend, "nice one");
        long id = home.timelineAdapter.getTweet(0).tweetId;
        assertFalse(starShown(home, 0));

        StatusDialog dialog = open(home, 0);
        dialog.findViewById(R.id.StatusDialogAddToFavorite).performClick();
        // runChild returns the favourite request's result to the dialog. close then returns the
        // dialog's result to Home, after which the star must show.
        runChild(dialog, FavoritesCreateDialog.class);
        close(home, dialog);
        assertTrue(Tries.server().isFavourite(me, id));
        assertTrue(starShown(home, 0));

        dialog = open(home, 0);
        // Once the tweet is a favourite, the add action is hidden and only remove is used.
        assertEquals(View.GONE, dialog.findViewById(R.id.StatusDialogAddToFavorite).getVisibility());
        dialog.findViewById(R.id.StatusDialogRemoveFromFavorite).performClick();
        runChild(dialog, FavoritesDestroyDialog.class);
        close(home, dialog);
        assertFalse(Tries.server().isFavourite(me, id));
        assertFalse(starShown(home, 0));
    }

    @Test
    public void aFailedFavouriteShowsTheError() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Home home = home(me, friend, "soon gone");
        // Deleting the tweet on the server makes the favourite request fail.
        Tries.server().deleteStatus(home.timelineAdapter.getTweet(0).tweetId);

        StatusDialog dialog = open(home, 0);
        dialog.findViewById(R.id.StatusDialogAddToFavorite).performClick();
        runChild(dialog, FavoritesCreateDialog.class);
        assertEquals(dialog.getString(R.string.FAILED_TO_ADD_TO_FAVORITE), ShadowToast.getTextOfLatestToast());
        close(home, dialog);
        // The row keeps no star after the failed request.
        assertFalse(starShown(home, 0));
    }

    @Test
    public void retweetsAndDeletesOwnTweetsWhichLeaveTheTimeline() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Home home = home(me, friend, "worth sharing");
        long id = home.timelineAdapter.getTweet(0).tweetId;

        StatusDialog dialog = open(home, 0);
        dialog.findViewById(R.id.StatusDialogRetweet).performClick();
        // Retweeting asks for confirmation before the child starts.
        confirm();
        runChild(dialog, StatusesRetweetDialog.class);
        close(home, dialog);
        assertEquals(home.getString(R.string.SUCCESSFULLY_RETWEETED), ShadowToast.getTextOfLatestToast());
        assertTrue(Tries.server().retweetBy(me, id) != null);

        long mine = Tries.server().post(me, "oops");
        home.findViewById(R.id.MenuRefreshButton).performClick();
        // Waits until the user's own new tweet is row 0.
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getTweet(0).tweetId == mine);
        int before = home.timelineAdapter.getCount();
        dialog = open(home, 0);
        // On the user's own tweet, retweet is hidden and delete is offered.
        assertEquals(View.GONE, dialog.findViewById(R.id.StatusDialogRetweet).getVisibility());
        dialog.findViewById(R.id.StatusDialogDestroy).performClick();
        confirm();
        runChild(dialog, StatusesDestroyDialog.class);
        close(home, dialog);
        assertNull(Tries.server().status(mine));
        // The row leaves the adapter once the dialog's result is handed back, without a refresh.
        assertEquals(before - 1, home.timelineAdapter.getCount());
        assertNull(home.timelineAdapter.findById(mine));
    }

    @Test
    public void aFailedRetweetShowsTheError() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Home home = home(me, friend, "already shared");
        // retweeted elsewhere since the timeline was read: the server refuses a second one
        Tries.server().retweet(me, home.timelineAdapter.getTweet(0).tweetId);

        StatusDialog dialog = open(home, 0);
        dialog.findViewById(R.id.StatusDialogRetweet).performClick();
        confirm();
        runChild(dialog, StatusesRetweetDialog.class);
        close(home, dialog);
        assertEquals(home.getString(R.string.FAILED_TO_RETWEET), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aColourLabelShowsOnTheUsersTweets() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Home home = home(me, friend, "label me");

        StatusDialog dialog = open(home, 0);
        dialog.findViewById(R.id.StatusDialogSetGroup).performClick();
        // The label screen is started without a result, so nothing is handed back. The rows below
        // must show the label anyway.
        Intent intent = shadowOf(dialog).getNextStartedActivity();
        ColorLabelDialog labels = Robolectric.buildActivity(ColorLabelDialog.class, intent).setup().get();
        labels.findViewById(R.id.ColorBlueContainer).performClick();
        assertTrue(labels.isFinishing());

        int blue = home.getResources().getColor(R.color.LABEL_BLUE);
        // Rows 0 and 1, the tweet and the filler, are both the friend's, so both must carry the
        // blue label.
        for (int row = 0; row < 2; row++) {
            View view = home.timelineAdapter.getView(row, null, home.timelineList);
            assertEquals(blue, ((ColorDrawable) view.findViewById(R.id.Label).getBackground()).getColor());
        }
    }
}
