/*
 * Opens settings screens the way a user does. Menu item 14 on a timeline starts Settings, and the
 * row whose label matches an entry in the SETTINGS_MENU string array starts the target screen,
 * which is built from the started intent. Each step asserts the class that was started, so a
 * changed menu or label fails with a clear mismatch.
 */
package jp.r246.twicca.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import org.robolectric.Robolectric;

import jp.r246.twicca.R;

/** Opens a settings screen as a user does: timeline menu, Settings, then the screen's row. */
final class Hub {
    /**
     * The class holds only static helpers and is never instantiated.
     */
    private Hub() {
    }

    static Settings open(Activity timeline) {
        shadowOf(timeline).clickMenuItem(14);
        Intent next = shadowOf(timeline).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, next).setup().get();
    }

    static <T extends Activity> T open(Activity timeline, String row, Class<T> screen) {
        Settings settings = open(timeline);
        // The list is taken as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // The row position is the label's index in SETTINGS_MENU. An unknown label gives -1.
        int position = Arrays.asList(settings.getResources().getStringArray(R.array.SETTINGS_MENU)).indexOf(row);
        shadowOf(list).performItemClick(position);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }
}
