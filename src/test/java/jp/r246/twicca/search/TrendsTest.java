/*
 * Tests the trends menu of the search screen. Each menu entry starts a picker activity that fills
 * a LinearLayout with trend rows, and tapping a row hands a query back to the search screen, which
 * then runs that search. runPicker builds and waits for the picker, shown and shownOf read its
 * rows, and pick taps a row and passes the picker's result to the caller by hand with
 * receiveResult. The region list in search settings goes through the same picker helpers, with its
 * own row container.
 */
package jp.r246.twicca.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.settings.SettingsGeneral;
import jp.r246.twicca.settings.SettingsSearch;
import jp.r246.twicca.trends.AvailableLocationDialog;
import jp.r246.twicca.trends.TrendsCurrentDialog;
import jp.r246.twicca.trends.TrendsLocationDialog;
import jp.r246.twicca.trends.TrendsTodayDialog;
import jp.r246.twicca.trends.TrendsWeekDialog;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class TrendsTest {
    /** Opens the search screen's trends menu, picks one of its entries and runs the list it starts. */
    private static Activity openTrends(SearchTimeline search, int entry, Class<? extends Activity> list) {
        // The dialog this opens is taken as the latest one, so no other dialog may be shown
        // between the click and the lookup.
        search.findViewById(R.id.MenuTrendsButton).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(entry).performClick();
        // Every trends list keeps its rows in TrendsContainer.
        return runPicker(shadowOf(search).getNextStartedActivity(), list, R.id.TrendsContainer);
    }

    private static Activity runPicker(Intent started, Class<? extends Activity> type, int container) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(type, started).setup().get();
        // The picker fills its rows in the background, so this waits for at least one row. A list
        // that stays empty keeps the condition false.
        Tries.waitFor(() -> ((LinearLayout) picker.findViewById(container)).getChildCount() > 0);
        return picker;
    }

    private static List<String> shown(Activity picker, int container) {
        LinearLayout rows = (LinearLayout) picker.findViewById(container);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each child is cast to TextView, so a row of any other view type throws
            // ClassCastException.
            out.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /** The rows among the given ones, in the order shown (other tests' tweets trend too). */
    private static List<String> shownOf(Activity picker, String... rows) {
        List<String> out = shown(picker, R.id.TrendsContainer);
        // retainAll keeps the display order and drops every row not named, so the result follows
        // the screen and not the order of the arguments.
        out.retainAll(List.of(rows));
        return out;
    }

    /** Taps a row of the picker and hands its result back to the screen that started it. */
    private static void pick(Activity caller, Activity picker, int container, String row) {
        LinearLayout rows = (LinearLayout) picker.findViewById(container);
        // The row is found by its text. A missing text gives index -1, getChildAt returns null for
        // it, and the click then throws NullPointerException.
        rows.getChildAt(shown(picker, container).indexOf(row)).performClick();
        // The picker's own start intent is passed as the request, so the caller receives the
        // result as the answer to that start.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    private static void postTags(Store.User who, String... texts) {
        for (String text : texts) {
            Tries.server().post(who, text);
        }
    }

    @Test
    public void currentTrendsAndThoseOfTheChosenRegionAreSearched() {
        Store.User tokyo = Tries.newUser("tokyo");
        // The locations decide which region counts a user's tags: later, the Tokyo list shows only
        // this user's tags.
        tokyo.location = "Tokyo, Japan";
        Store.User london = Tries.newUser("london");
        london.location = "London";
        postTags(tokyo, "#sushi lunch", "#tempura dinner", "more #sushi");
        postTags(london, "#scones one", "#scones two", "#scones three");
        Tries.signIn(Tries.newUser("me"));

        SearchTimeline search = SearchTest.openSearch();
        Activity current = openTrends(search, R.id.DialogTrendsCurrent, TrendsCurrentDialog.class);
        // #scones is in three tweets, #sushi in two and #tempura in one, which matches the order
        // asserted.
        assertEquals(List.of("#scones", "#sushi", "#tempura"), shownOf(current, "#scones", "#sushi", "#tempura"));
        pick(search, current, R.id.TrendsContainer, "#scones");
        // The picked trend starts a search, and the wait lasts until paging reports no more items.
        Tries.waitFor(() -> search.refreshTask == null && !search.hasMoreItems);
        assertEquals("#scones", ((EditText) search.findViewById(R.id.SearchQueryText)).getText().toString());
        // The search finds all three #scones tweets.
        assertEquals(3, search.timelineAdapter.getCount());

        // Choose the region in the search settings.
        SettingsSearch settings = Robolectric.buildActivity(SettingsSearch.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.SettingsSearchUseLocalTrends)).setChecked(true);
        settings.findViewById(R.id.SettingsSearchSelectRegion).performClick();
        // The region picker keeps its rows in SavedSearchContainer, not in TrendsContainer.
        Activity regions = runPicker(shadowOf(settings).getNextStartedActivity(), AvailableLocationDialog.class,
                R.id.SavedSearchContainer);
        pick(settings, regions, R.id.SavedSearchContainer, "Japan, Tokyo");
        settings.findViewById(R.id.SettingsSave).performClick();
        // The region is saved as a string under trends.region.woeid, and the value asserted is the
        // one that picking the Tokyo row yields.
        assertEquals("1118370", Tries.prefs().getString("trends.region.woeid", null));

        // A new search screen is opened so that it reads the saved region.
        SearchTimeline again = SearchTest.openSearch();
        Activity local = openTrends(again, R.id.DialogLocalTrends, TrendsLocationDialog.class);
        // shown is used without a filter here, because only the Tokyo user's tags trend in that
        // region. #sushi comes first because it has two tweets.
        assertEquals(List.of("#sushi", "#tempura"), shown(local, R.id.TrendsContainer));
        pick(again, local, R.id.TrendsContainer, "#sushi");
        Tries.waitFor(() -> again.refreshTask == null && !again.hasMoreItems);
        assertEquals(2, again.timelineAdapter.getCount());
        // "more #sushi" was posted after "#sushi lunch", so it is the newest and comes first.
        assertEquals("more #sushi", SearchTest.textOf(again, 0));
    }

    @Test
    public void onApi1TodaysAndThisWeeksTrendsAreSearched() {
        Store.User someone = Tries.newUser("someone");
        postTags(someone, "#mochi and #matcha", "#mochi again");
        Tries.signIn(Tries.newUser("me"));
        SettingsGeneral general = Robolectric.buildActivity(SettingsGeneral.class).setup().get();
        ((CheckBox) general.findViewById(R.id.SettingsGeneralApi11)).setChecked(false);
        // Saving with the Api11 box cleared switches the app to API 1, which this test's today and
        // week entries rely on.
        general.findViewById(R.id.SettingsSave).performClick();

        SearchTimeline search = SearchTest.openSearch();
        Activity week = openTrends(search, R.id.DialogTrendsWeek, TrendsWeekDialog.class);
        // #mochi is in two tweets and #matcha in one, so #mochi ranks first in both lists.
        assertEquals(List.of("#mochi", "#matcha"), shownOf(week, "#mochi", "#matcha"));
        // The same search screen opens the second picker. Its start is the next started activity,
        // because the week list's start has already been taken.
        Activity today = openTrends(search, R.id.DialogTrendsToday, TrendsTodayDialog.class);
        assertEquals(List.of("#mochi", "#matcha"), shownOf(today, "#mochi", "#matcha"));
        pick(search, today, R.id.TrendsContainer, "#mochi");
        Tries.waitFor(() -> search.refreshTask == null && !search.hasMoreItems);
        assertEquals(2, search.timelineAdapter.getCount());
        // Both tweets contain #mochi, and "#mochi and #matcha" is older, so "#mochi again" is at
        // index 0.
        assertEquals("#mochi again", SearchTest.textOf(search, 0));
    }
}
