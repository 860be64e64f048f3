/*
 * Checks the menu widget: its icons reflect the bits in "notification.status", each of its five
 * buttons starts its own screen, and opening the direct-message inbox clears that screen's bit and
 * redraws the widget. The Launcher shadow lets updates sent to the whole provider reach each
 * widget id, so getViewFor always returns the latest views.
 */
package jp.r246.twicca.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.directmessages.DirectMessageInbox;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.Mentions;

@RunWith(TryRunner.class)
@Config(shadows = MenuWidgetTest.Launcher.class)
public class MenuWidgetTest {
    /** Robolectric's widget host, which also takes updates addressed to the provider as a whole. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Resolving the provider to its ids and reusing the per-id update means getViewFor
            // shows views sent to the provider as a whole.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static int iconOf(View widget, int id) {
        // Compares icons by the drawable resource each ImageView was set from, not by pixels.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theButtonsOpenTheScreensAndTheIconsShowTheMarks() {
        Tries.signIn(Tries.newUser("me"));
        // 2 | 4 = 6 turns on two marks; the checks below show 2 lighting the mentions icon and 4
        // the direct-message icon.
        Tries.prefs().edit().putInt("notification.status", 2 | 4).commit();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int widget = launcher.createWidget(MenuWidget.class, R.layout.widget);
        View view = launcher.getViewFor(widget);
        assertEquals(R.drawable.button_home, iconOf(view, R.id.ImageHome));
        assertEquals(R.drawable.button_mentions_new, iconOf(view, R.id.ImageMentions));
        assertEquals(R.drawable.button_direct_messages_new, iconOf(view, R.id.ImageDM));

        int[] buttons = { R.id.ContainerUpdate, R.id.ContainerHome, R.id.ContainerMentions,
                R.id.ContainerSearch, R.id.ContainerDM };
        Class<?>[] screens = { Send.class, Home.class, Mentions.class, SearchTimeline.class,
                DirectMessageInbox.class };
        Intent opened = null;
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            // Idling the main looper lets the click's work run before the started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            // The widget starts screens through the application, so the application's shadow
            // records them.
            opened = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }

        // The DM screen the last button opened, once it has read the messages, clears its mark.
        Robolectric.buildActivity(DirectMessageInbox.class, opened).setup();
        // 6 drops to 2: only the direct-message bit (4) is cleared, and the mentions bit stays.
        Tries.waitFor(() -> Tries.prefs().getInt("notification.status", 0) == 2);
        // The view is fetched again, since the widget was redrawn after the bit changed.
        view = launcher.getViewFor(widget);
        assertEquals(R.drawable.button_mentions_new, iconOf(view, R.id.ImageMentions));
        assertEquals(R.drawable.button_direct_messages, iconOf(view, R.id.ImageDM));
    }
}
