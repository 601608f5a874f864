/*
 * Checks that options-menu items start the expected screens. With an empty database, a cycle
 * screen shows a toast and starts nothing. Once two cycles are stored and recalculated, each
 * titled item starts its activity. setUp must run freshDatabase before building the activity, so
 * that it opens on an empty database.
 */
package ch.belvanor.ladycycle;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LadyCycleMenuTest {

    private LadyCycle main;
    private Menu menu;

    @Before
    public void setUp() {
        DayData.freshDatabase();
        main = Robolectric.buildActivity(LadyCycle.class).setup().get();
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill; it is never
        // shown.
        menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
        main.onCreateOptionsMenu(menu);
    }

    /** Picks the menu item with this title; returns the screen it started. */
    private Intent choose(int title) {
        // Matching is by the displayed title text, so every item with that title is selected. The
        // returned intent is the next started activity not yet taken from the queue, or null if
        // none was started.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(main.getString(title))) {
                main.onOptionsItemSelected(item);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        // a screen of a cycle says when there is none
        assertNull(choose(R.string.diary_activity));
        assertEquals(main.getString(R.string.nocycles), ShadowToast.getTextOfLatestToast());
        DayData.twoCycles();
        // The stored days alone are not cycles; recalculate builds them so the cycle screens have
        // something to show.
        LadyCycle.database.recalculate();
        Object[][] items = {{R.string.diary_activity, ".activity.Diary"}, {R.string.main_statistics, ".activity.Statistics"},
                {R.string.drawer_analysis, ".activity.analyse.AnalyseDisplay"},
                {R.string.def_correlation_title, ".activity.analyse.Correlation"},
                {R.string.weightchart_weight, ".activity.analyse.WeightChart"},
                {R.string.configuration_activity, ".activity.ConfigurationActivity"},
                {R.string.menu_manual, ".activity.ManualWebView"}, {R.string.drawer_ibutton, ".ibuttonreader.IButtonActivity"},
                {R.string.menu_premium, ".activity.PremiumActivity"}};
        for (Object[] item : items) {
            assertEquals(item[1], choose((Integer) item[0]).getComponent().getShortClassName());
        }
        assertEquals("firststeps", choose(R.string.menu_manual).getStringExtra("jumper"));
    }
}
