/*
 * Builds the calendar overlay on a fresh database and presses its OK button. It then checks that
 * the shown flag is stored in the default preferences and that the activity is finishing.
 */
package ch.belvanor.ladycycle.activity;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalendarOverlayActivityTest {

    @Test
    public void okRemembersTheOverlayWasSeenAndCloses() {
        DayData.freshDatabase();
        CalendarOverlayActivity overlay = Robolectric.buildActivity(CalendarOverlayActivity.class).setup().get();
        overlay.findViewById(R.id.calendar_overlay_ok_id).performClick();
        // getBoolean defaults to false, so this passes only if OK stored true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(overlay).getBoolean(LadyCycle.calendarOverlayShownKey, false));
        assertTrue(overlay.isFinishing());
    }
}
