/*
 * Covers saved searches from the search screen: saving the current query, picking a saved one,
 * deleting it, and the failure toasts. Each dialog is an activity. Its intent is taken from what
 * the search screen started, the dialog is built and waited on until it finishes, and its result
 * is fed back with receiveResult as the framework would. savedOnServer reads the stub server's
 * list, while SavedSearchCache is the app-side copy the toggle's label follows. Each test waits
 * for that cache to load before searching.
 */
package jp.r246.twicca.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.savedsearches.SavedSearch;
import jp.r246.twicca.savedsearches.SavedSearchCache;
import jp.r246.twicca.savedsearches.SavedSearchDialog;
import jp.r246.twicca.savedsearches.SavedSearchesCreateDialog;
import jp.r246.twicca.savedsearches.SavedSearchesDestroyDialog;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class SavedSearchesTest {
    /**
     * Keeps the server's order, which the List.of comparisons depend on.
     */
    private static List<String> savedOnServer(Store.User me) {
        List<String> out = new ArrayList<>();
        for (Store.SavedSearch s : Tries.server().savedSearches(me)) {
            out.add(s.query);
        }
        return out;
    }

    /** Taps the save toggle, runs the save dialog it opens and hands its result back. */
    private static int save(SearchTimeline search) {
        // With the query not yet saved, the toggle starts the create dialog.
        search.findViewById(R.id.SavedSearchToggle).performClick();
        Intent create = shadowOf(search).getNextStartedActivity();
        Activity creating = Robolectric.buildActivity(
                SavedSearchesCreateDialog.class, create).setup().get();
        Tries.waitFor(creating::isFinishing);
        // Only the result code is passed back; the data is null.
        shadowOf(search).receiveResult(create, shadowOf(creating).getResultCode(), null);
        return shadowOf(creating).getResultCode();
    }

    @Test
    public void savesPicksAndDeletesSearchesAndTheCacheFollows() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        server.saveSearch(me, "#tea");
        Store.User someone = Tries.newUser("someone");
        server.post(someone, "#tea at five");
        server.post(someone, "#tea time");
        Tries.signIn(me);

        SearchTimeline search = SearchTest.openSearch();
        // The toggle decides between save and remove from the cache, so it must be loaded before
        // searching.
        Tries.waitFor(() -> SavedSearchCache.getInstance().loaded);
        SearchTest.search(search, "#coffee");
        RadioButton toggle = (RadioButton) search.findViewById(R.id.SavedSearchToggle);
        assertEquals(search.getString(R.string.SAVE_THIS_SEARCH), toggle.getText().toString());

        // Save the current search.
        assertEquals(Activity.RESULT_OK, save(search));
        // The new query is appended after the one already saved.
        assertEquals(List.of("#tea", "#coffee"), savedOnServer(me));
        assertEquals(search.getString(R.string.REMOVE_THIS_SAVED_SEARCH), toggle.getText().toString());

        // Pick a saved search: it is searched.
        search.findViewById(R.id.MenuSavedSearchButton).performClick();
        Intent pick = shadowOf(search).getNextStartedActivity();
        assertEquals(SavedSearchDialog.class.getName(), pick.getComponent().getClassName());
        SavedSearchDialog picker = Robolectric.buildActivity(SavedSearchDialog.class, pick).setup().get();
        LinearLayout rows = (LinearLayout) picker.findViewById(R.id.SavedSearchContainer);
        // One radio row per saved search, in the same order as on the server.
        assertEquals(2, rows.getChildCount());
        assertEquals("#tea", ((RadioButton) rows.getChildAt(0)).getText().toString());
        rows.getChildAt(0).performClick();
        // The picked query comes back in the result intent, and the search screen runs it.
        shadowOf(search).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Tries.waitFor(() -> search.refreshTask == null && !search.hasMoreItems);
        assertEquals("#tea", ((EditText) search.findViewById(R.id.SearchQueryText)).getText().toString());
        // Both "#tea" posts are found, newest first.
        assertEquals(2, search.timelineAdapter.getCount());
        assertEquals("#tea time", SearchTest.textOf(search, 0));

        // Delete it.
        toggle.performClick();
        Intent destroy = shadowOf(search).getNextStartedActivity();
        Activity destroying = Robolectric.buildActivity(
                SavedSearchesDestroyDialog.class, destroy).setup().get();
        Tries.waitFor(destroying::isFinishing);
        shadowOf(search).receiveResult(destroy, shadowOf(destroying).getResultCode(), null);
        assertEquals(List.of("#coffee"), savedOnServer(me));
        // The cache drops the deleted entry locally, leaving only "#coffee".
        assertEquals(1, SavedSearchCache.getInstance().searches.size());
        assertEquals("#coffee", ((SavedSearch) SavedSearchCache.getInstance().searches.get(0)).name);
        assertTrue(toggle.isEnabled());
        // The toggle stays enabled and its label returns to the save text.
        assertEquals(search.getString(R.string.SAVE_THIS_SEARCH), toggle.getText().toString());

        // Deleting it again: the server no longer has it, and the dialog says so.
        Activity again = Robolectric.buildActivity(SavedSearchesDestroyDialog.class, destroy).setup().get();
        Tries.waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(search.getString(R.string.FAILED_TO_REMOVE_SAVED_SEARCH), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesAQueryWithACommaWholeAndSaysWhenTheServerRefuses() {
        Store.User me = Tries.newUser("me");
        Tries.signIn(me);
        SearchTimeline search = SearchTest.openSearch();
        Tries.waitFor(() -> SavedSearchCache.getInstance().loaded);
        // A comma inside the query is kept, and it is saved as one entry, not split in two.
        SearchTest.search(search, "cats,dogs");
        assertEquals(Activity.RESULT_OK, save(search));
        assertEquals(List.of("cats,dogs"), savedOnServer(me));

        // Saved from elsewhere after the cache loaded: the server refuses it with 403.
        Tries.server().saveSearch(me, "#tea");
        SearchTest.search(search, "#tea");
        assertEquals(Activity.RESULT_CANCELED, save(search));
        assertEquals(search.getString(R.string.FAILED_TO_SAVE_CURRENT_SEARCH_QUERY), ShadowToast.getTextOfLatestToast());
    }
}
