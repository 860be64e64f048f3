/*
 * Drives the search screen from end to end against the stub server. A user opens the screen from
 * Home's menu and types a query, and the tests check which tweets fill the timeline and in what
 * order. TrendsTest reuses the static helpers openSearch, search and textOf, so a change to what
 * they wait for or return affects both files. Each test seeds the server and signs in before it
 * opens the screen.
 */
package jp.r246.twicca.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.settings.SettingsSearch;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class SearchTest {
    /**
     * Builds a fresh row view for the adapter position instead of reading the list's children, so
     * it also works for rows that were never laid out.
     */
    static String textOf(SearchTimeline search, int row) {
        TextView text = search.timelineAdapter.getView(row, null, search.timelineList).findViewById(R.id.TextTweet);
        return text.getText().toString();
    }

    /** Opens search from Home's menu. */
    static SearchTimeline openSearch() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Menu item 5 is expected to start SearchTimeline, and the assert below fails if the menu
        // order changes.
        shadowOf(home).clickMenuItem(5);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchTimeline.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent Home started, so any extras Home puts in it
        // reach the activity.
        return Robolectric.buildActivity(SearchTimeline.class, intent).setup().get();
    }

    static void search(SearchTimeline search, String query) {
        ((EditText) search.findViewById(R.id.SearchQueryText)).setText(query);
        search.findViewById(R.id.SearchSendQueryButton).performClick();
        // A null refreshTask is taken to mean the search request has finished.
        Tries.waitFor(() -> search.refreshTask == null);
    }

    @Test
    public void findsTweetsAndPagesToTheOlderOnes() {
        Store server = Tries.server();
        Store.User someone = Tries.newUser("someone");
        // 25 tagged tweets are more than one page of 20 but fewer than two pages, so one extra
        // page holding 5 is expected.
        for (int i = 1; i <= 25; i++) {
            server.post(someone, "#kittens photo " + i);
        }
        // This tweet has no tag and must not match, so the count stays at 25 instead of 26.
        server.post(someone, "no tag here");
        Tries.signIn(Tries.newUser("me"));

        SearchTimeline search = openSearch();
        search(search, "#kittens");
        // A page is 20; scrolling down lets the auto pager read on.
        assertEquals(20, search.timelineAdapter.getCount());
        // Row 18 of 20 puts the list near its end, which is what lets the pager ask for the next
        // page.
        search.timelineList.setSelection(18);
        // The wait also checks the count, so it only passes once the second page has been added:
        // 20 + 5 = 25.
        Tries.waitFor(() -> search.refreshTask == null && search.timelineAdapter.getCount() == 25);
        // The list shows newest first: tweet 25 was posted last and leads, and tweet 1 ends the
        // list at index 24.
        assertEquals("#kittens photo 25", textOf(search, 0));
        assertEquals("#kittens photo 1", textOf(search, 24));
    }

    @Test
    public void theSearchSettingsLeaveOutRetweetsAndOtherLanguages() {
        Store server = Tries.server();
        Store.User someone = Tries.newUser("someone");
        // The first tweet's id is kept so that the fan can retweet it.
        long original = server.post(someone, "#ramen is good");
        server.post(someone, "#ramen おいしい");
        // Of the four ramen entries, this retweet and the Japanese tweet should be filtered out,
        // which leaves 2.
        server.retweet(Tries.newUser("fan"), original);
        server.post(someone, "#ramen again");
        Tries.signIn(Tries.newUser("me"));

        SettingsSearch settings = Robolectric.buildActivity(SettingsSearch.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.SettingsSearchExcludeRetweets)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.SettingsSearchLang)).setSelection(1);
        // Saving stores the settings, and the search screen opened after this point reads them.
        settings.findViewById(R.id.SettingsSave).performClick();

        SearchTimeline search = openSearch();
        search(search, "#ramen");
        // The auto pager reads on until a page comes back empty.
        Tries.waitFor(() -> search.refreshTask == null && !search.hasMoreItems);
        // 2 is the original tweet plus "#ramen again", with the retweet and the other-language
        // tweet left out.
        assertEquals(2, search.timelineAdapter.getCount());
        // "#ramen again" was posted last, so it comes before "#ramen is good".
        assertEquals("#ramen again", textOf(search, 0));
        assertEquals("#ramen is good", textOf(search, 1));
    }
}
