/*
 * Drives the app's main activity under Robolectric and checks what its main page shows for days
 * seeded through DayData: the temperature line, the markers, the mucus quality text, the period
 * forecast, the woman logo and the pregnancy figures, as well as which screen a tap or a swipe
 * opens. Each test seeds its days first, and start() then recalculates and builds the activity.
 * Later changes go through today() or setting() and only appear after back(), which recalculates
 * again and pauses and resumes the activity. text() and image() give null for a view that is not
 * shown, so assertNull checks that a view is hidden.
 */
package ch.belvanor.ladycycle.ui.main;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.CycleDatabase;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainPageFragmentTest {

    private SharedPreferences prefs;
    private ActivityController<LadyCycle> main;

    @Before
    public void setUp() {
        // Each test starts from a fresh database, so days seeded by one test do not count in
        // another.
        DayData.freshDatabase();
        prefs = PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext);
    }

    private void start() {
        // Recalculating before the activity is built lets the first page already reflect the days
        // seeded before start().
        LadyCycle.database.recalculate();
        main = Robolectric.buildActivity(LadyCycle.class).setup();
    }

    /** A setting changed as the settings screen changes it. */
    private void setting(String key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        (value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
        LadyCycle.preferencesChanged = true;
    }

    /** Back on the main page after the days or the settings changed. */
    private void back() {
        LadyCycle.database.recalculate();
        // Pausing and resuming is how a return from another screen reaches the page. Idling the
        // main looper then runs the work the resume posted, so the views are current before the
        // asserts.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void emptyDatabase() {
        // The open database is closed before its file is deleted and a fresh one is made, so each
        // forecast case sees only the one period day added after it.
        LadyCycle.database.close();
        LadyCycle.appContext.deleteDatabase(CycleDatabase.DATABASE_NAME);
        DayData.freshDatabase();
    }

    private static void today(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // The arguments come as column and value pairs, and every value is stored as its string
        // form: ("gv", 3) puts "3" in column gv. An odd count fails with an index error on the
        // missing value.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // Only the existing row for today (offset 0) is changed, looked up by its ISO date, so
        // that day must already be in the database.
        LadyCycle.database.updateDay(values, LadyCycle.database.findDay(DayData.iso(0)).id);
    }

    private String text(int id) {
        View v = main.get().findViewById(id);
        return v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    private String image(int id) {
        ImageView v = (ImageView) main.get().findViewById(id);
        // The drawable is named by the resource entry it was created from, such as "heart2", which
        // is what the tests compare.
        return v.isShown() ? v.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId()) : null;
    }

    /** A tap when dx is 0, else a swipe; returns the screen it opened. */
    private String touch(float dx) {
        // The gesture goes to the root view of the fragment in main_container: down at (300, 500),
        // a move halfway, then up dx pixels away 40 ms later. So -200 is a left swipe, 200 a right
        // swipe and 0 a tap.
        View page = main.get().getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 500, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 500, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 500, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the next started activity is read, so a touch that opened nothing gives null.
        // Otherwise the short class name of the component, such as ".activity.DataEntryForm",
        // names the screen.
        android.content.Intent started = shadowOf(main.get()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getShortClassName();
    }

    @Test
    public void gesturesOpenEntryFormCycleSheetAndCalendar() {
        start();
        // With no cycles yet, a left swipe opens nothing and shows the nocycles toast instead.
        assertNull(touch(-200));
        assertEquals(main.get().getString(R.string.nocycles), ShadowToast.getTextOfLatestToast());
        assertEquals(".activity.DataEntryForm", touch(0));
        DayData.twoCycles();
        // The two new cycles only reach the page after back(); without it the next swipe would
        // still find no cycles.
        back();
        assertEquals(".activity.CycleDisplay", touch(-200));
        assertEquals(".activity.LCCalendar", touch(200));
    }

    @Test
    public void dayShowsTemperatureTimeAndMarkers() {
        DayData.addDay(13, "periode", 2);
        DayData.addDay(0, "temperatur", 36.45, "zwischenblutung", 1, "schmierblutung", 1, "gv", 2);
        start();
        assertEquals("36.45°C   7:00", text(R.id.temp_and_time));
        assertEquals("dropbrown", image(R.id.image_dropbrown));
        assertEquals("dropbrowly", image(R.id.image_dropbrowly));
        assertEquals("heart2", image(R.id.image_heart));
        assertNull(image(R.id.image_drop));
        // day 14 of an expected 28-day cycle, no temperature shift yet: ovulation expected
        assertEquals("ovulation_predicted", image(R.id.image_ovulation_predicted));
        today("gv", 3, "periode", 1, "temperatur", 0);
        // Degree "1" switches the display to Fahrenheit, as the 97.5°F check further down shows.
        setting("degree", "1");
        back();
        assertEquals("heart", image(R.id.image_heart));
        assertEquals("drop", image(R.id.image_drop));
        assertNull(text(R.id.temp_and_time));
        today("gv", 1, "temperatur", 97.5);
        setting("ovulationcalculationmethod", "2");
        back();
        assertEquals("97.5°F   7:00", text(R.id.temp_and_time));
        assertNull(image(R.id.image_heart));
        assertNull(image(R.id.image_ovulation_predicted));
    }

    @Test
    public void mucusQualityFollowsSensationAndAppearance() {
        DayData.addDay(0, "periode", 2);
        start();
        // sensation, appearance, lower quality, excluded -> text
        int[][] table = {{1, 1, 0, 0, R.string.zervix_quality1}, {2, 1, 0, 0, R.string.zervix_quality2},
                {3, 1, 0, 0, R.string.zervix_quality3}, {1, 2, 0, 0, R.string.zervix_quality4}, {2, 2, 0, 0, R.string.zervix_quality4},
                {3, 2, 0, 0, R.string.zervix_quality4}, {4, 1, 0, 0, R.string.zervix_quality5},
                {1, 3, 1, 0, R.string.zervix_quality45}, {0, 0, 0, 1, R.string.checkcycle_zervixexcluded},
                {0, 0, 0, 0, 0}, {3, 0, 0, 0, 0}};
        for (int[] row : table) {
            today("zervixschleim_empfinden", row[0], "zervixschleim_aussehen", row[1], "is_lower_zervixquality", row[2], "cervix_excluded", row[3]);
            back();
            // The sensation/appearance pair is used as the assertion message. A 0 in the text
            // column expects the text to be hidden, both when there is no data and when the
            // appearance is 0 with a sensation of 3.
            assertEquals(row[0] + "/" + row[1], row[4] == 0 ? null : main.get().getString(row[4]), text(R.id.zervixquali_string));
        }
    }

    @Test
    public void forecastAndWomanLogoFollowTheCycleDay() {
        DayData.addDay(20, "periode", 2);
        start();
        // the forecast only once the cycle has a temperature shift, unless the setting says otherwise
        assertNull(text(R.id.main_cycle_finished));
        setting("menspredictiononlyafterovu", false);
        // first period day so many days ago -> forecast (a 28-day cycle is expected), logo
        Object[][] cases = {{2, "Next period in 26 days", "womanlogo4_unfruchtbar3"},
                {20, "Next period in 8 days", "womanlogo4_fruchtbar3"}, {27, "Period expected tomorrow", null},
                {28, "Period expected today", null}, {29, "Period expected yesterday", null},
                {31, "Period overdue by 3 days", null}};
        for (Object[] c : cases) {
            // The database is emptied on every pass, so the forecast depends on this case's single
            // period day alone. For example, a period 2 days ago in an expected 28-day cycle
            // leaves 28 - 2 = 26 days.
            emptyDatabase();
            DayData.addDay((Integer) c[0], "periode", 2);
            back();
            assertEquals(c[1], text(R.id.main_cycle_finished));
            // A null logo column means the fertile logo is expected.
            assertEquals(c[2] == null ? "womanlogo4_fruchtbar3" : c[2], image(R.id.womanlogo));
        }
        // Today's mucus values (sensation 4, appearance 3) are added on top of the last case's
        // period 31 days ago, and they switch the logo to the highly fertile one.
        DayData.addDay(0, "zervixschleim_empfinden", 4, "zervixschleim_aussehen", 3);
        back();
        assertEquals("womanlogo4_hochfruchtbar3fly", image(R.id.womanlogo));
        // without fertile days the plain logo, in the style chosen
        setting("usage_determine_fertile_days", false);
        setting("selectedthemelady", "1");
        back();
        assertEquals("womanlogo1", image(R.id.womanlogo));
    }

    @Test
    public void pregnancyBlockCountsTheWeeks() {
        setting("usage", "pregnancy");
        DayData.twoCycles();
        start();
        // day 33 since the period, 20 days since ovulation on day 14 (19 days ago)
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -19);
        assertEquals("Conception\n" + LadyCycle.displayDateFormat.format(day.getTime()), text(R.id.mainpage_pregnancy_conception_id));
        // Worked through: 33 days = 4 × 7 + 5, shown as 4W 5D and counted as week 5. 20 days = 2 ×
        // 7 + 6, shown as 2W 6D and counted as week 3.
        assertEquals("Week of pregnancy (from period / from ovulation)\n5 / 3", text(R.id.mainpage_pregnancy_pregnancyweek_id));
        assertEquals("Since the last period\n4W 5D", text(R.id.mainpage_pregnancy_pregnancyweek_mens_id));
        assertEquals("Since ovulation\n2W 6D", text(R.id.mainpage_pregnancy_pregnancyweek_ovu_id));
        // from the first higher day: 7 days back, 3 months back, 1 year on
        day.add(Calendar.DAY_OF_MONTH, 1 - 7);
        day.add(Calendar.MONTH, -3);
        day.add(Calendar.YEAR, 1);
        assertEquals("Due date\n~" + LadyCycle.displayDateFormat.format(day.getTime()), text(R.id.mainpage_pregnancy_estimatedbabyday_id));
        // In pregnancy usage the period forecast is hidden and the pregnancy logo shows instead.
        assertNull(text(R.id.main_cycle_finished));
        assertEquals("womanlogo_schwanger3", image(R.id.womanlogo));
    }
}
