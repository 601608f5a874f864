/*
 * Robolectric tests for the cycle sheet. The sheet shows one cycle at a time, with achartengine
 * charts, an info panel and a menu of dialogs that edit the cycle. setUp loads a fresh database
 * with the twoCycles fixture. Each test optionally writes extra columns with store, then calls
 * open, which recalculates before building the activity so the sheet reads computed cycles. The
 * helpers read chart series straight from each GraphicalView's dataset. They drive the sheet
 * through touch listeners, menu clicks and dialog buttons, draining the main looper after each so
 * posted work has run. Stored results are read back through LadyCycle.database.
 */
package ch.belvanor.ladycycle.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYValueSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.CycleDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CycleDisplayTest {

    private CycleDatabase db;
    /**
     * This holds the activity built by the latest open(). Tests that open twice replace it, and
     * the earlier instance is left finishing.
     */
    private CycleDisplay sheet;

    @Before
    public void setUp() {
        db = DayData.freshDatabase();
        DayData.twoCycles();
    }

    private void open() {
        // Recalculation must come first, otherwise values added with store would not be reflected
        // in the cycles the sheet loads.
        db.recalculate();
        sheet = Robolectric.buildActivity(CycleDisplay.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return sheet.getString(id);
    }

    private GraphicalView chart(int layoutId) {
        // The chart is expected as the first child the sheet places into the layout container.
        return (GraphicalView) ((ViewGroup) sheet.findViewById(layoutId)).getChildAt(0);
    }

    private XYSeries readings() {
        // Index 3 is the temperature readings in the order the sheet adds its series. Excluded
        // days appear there as Double.MAX_VALUE.
        return chart(R.id.checkcycleLayout).dataset.series.get(3);
    }

    private static ch.belvanor.ladycycle.cycle.Day day(int daysAgo) {
        return LadyCycle.database.findDay(DayData.iso(daysAgo));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(sheet);
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // A negative count moves forward, so daysAgo(-1) is tomorrow.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    /** Stores values on a stored day: column, value, column, value ... */
    static void store(int daysAgo, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // The arguments are read in column/value pairs and every value is stored as its
        // String.valueOf text. For example, store(20, "gv", 3) puts "3" into column gv of the day
        // 20 days ago. An odd number of arguments throws on the missing value.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // The update targets the id of an existing stored day, so it is meant for days the fixture
        // already created.
        LadyCycle.database.updateDay(values, day(daysAgo).id);
    }

    /** A fling of dx pixels to the side through the view's touch listener. */
    static void swipe(View v, float dx) {
        View.OnTouchListener l = shadowOf(v).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // Six events are sent 10 ms apart: down at x=500, four moves, and up at x=500+dx. With
        // dx=400 the x values run 500, 580, 660, 740, 820, 900, all at y=200.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            l.onTouch(v, MotionEvent.obtain(t, t + 10 * i, action, 500 + dx * i / 5, 200, 0));
        }
        // Handlers that the fling posted must run before the sheet's new state is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog menu(int itemId) {
        shadowOf(sheet).clickMenuItem(itemId);
        // This returns the latest alert dialog whether or not the item opened one, so it is only
        // meaningful for items that show a dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returning the latest dialog after the button allows chaining: a button that opens a
        // follow-up dialog hands that dialog to the next click.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an item of the menu item's list, then in the date picker the day the given number of days ago. */
    private void pick(int menuItem, int item, int daysAgo) {
        shadowOf(menu(menuItem)).clickOnItem(item);
        // Only item 0 opens a date picker. Other items act at once, so daysAgo is then ignored.
        if (item == 0) {
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar c = daysAgo(daysAgo);
            picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            picker.getButton(BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int daysAgo) {
        return LadyCycle.displayDateFormat.format(daysAgo(daysAgo).getTime());
    }

    @Test
    public void sheetShowsTheLatestCycleWithItsChartsAndInfo() {
        // The cycle starts 32 days ago, so the day 20 days ago is cycle day 13. That is why the
        // cervix point below sits at x=13.
        store(20, "gbm_lage", 2, "gbm_oeffnung", 3, "gbm_festigkeit", 1);
        open();
        assertEquals(str(R.string.analyse_currentcycle), text(R.id.checkycycle_title_id));
        assertEquals("normal cycle " + str(R.string.def_automatic), text(R.id.checkycycle_cycletype_id));
        assertEquals(str(R.string.no) + " " + str(R.string.def_automatic), text(R.id.def_usebreak_id));
        // From 32 days ago through today inclusive gives the 33-day duration checked next.
        assertEquals(shown(32), text(R.id.checkycycle_startday_id));
        assertEquals(shown(0), text(R.id.checkycycle_endday_id));
        assertEquals("33", text(R.id.checkycycle_duration_id));
        assertEquals("14", text(R.id.checkycycle_ovulationday_id));
        // fertile from day 6 to day 17; the next menstruation, expected on day 29, is overdue
        assertEquals(shown(27), text(R.id.checkycycle_fertilstart_id));
        assertEquals(shown(16), text(R.id.checkycycle_fertilend_id));
        assertEquals(str(R.string.checkycycle_ovulationday_notfound), text(R.id.checkycycle_menspredict_id));

        // Only the first six bars of the first bar series are compared.
        assertEquals(Arrays.asList(2.0, 2.0, 2.0, 2.0, 2.0, 0.0), chart(R.id.checkcycleBarLayout).dataset.series.get(0).ys.subList(0, 6));
        XYValueSeries cervix = (XYValueSeries) chart(R.id.checkcycleGBMLayout).dataset.series.get(0);
        assertEquals(Arrays.asList(13.0, 1.5), Arrays.asList(cervix.xs.get(0), cervix.ys.get(0)));
        GraphicalView temperatures = chart(R.id.checkcycleLayout);
        // One renderer per series is required: achartengine pairs renderers and series by
        // position.
        assertEquals(temperatures.renderer.getSeriesRendererCount(), temperatures.dataset.series.size());
        assertEquals(Arrays.asList(5.5, 17.0), temperatures.dataset.series.get(1).xs);
        // There is one reading per cycle day, 33 in all. The first and last are the fixture's
        // day-1 and today values.
        assertEquals(33, readings().ys.size());
        assertEquals(Arrays.asList(36.4, 36.9), Arrays.asList(readings().ys.get(0), readings().ys.get(32)));
    }

    @Test
    public void aDayXOnTheThirdDayGivesNoOvulationDay() {
        // The day 30 days ago is cycle day 3 of the latest cycle.
        store(30, "is_day_x", 1);
        open();
        assertEquals(str(R.string.checkycycle_ovulationday_notfound), text(R.id.checkycycle_ovulationday_id));
    }

    @Test
    public void nextMenstruationIsPredictedOnTheLatestCycleOnly() {
        // Closing and deleting the database file removes the setUp fixture so that only the two
        // cycles below exist.
        db.close();
        RuntimeEnvironment.getApplication().deleteDatabase(CycleDatabase.DATABASE_NAME);
        db = DayData.freshDatabase();
        DayData.cycle(55, 28);
        DayData.cycle(27, 28);
        open();
        assertEquals("1", text(R.id.checkycycle_menspredict_id));
        // The predicted date is tomorrow.
        assertEquals(shown(-1), text(R.id.checkycycle_menspredictday_id));
        // A right swipe moves to the older cycle, where no prediction is shown.
        swipe(sheet.findViewById(R.id.checkcycleLayoutParent), 400);
        assertEquals(View.GONE, sheet.findViewById(R.id.checkycycle_menspredict_id).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.checkycycle_menspredictday_id).getVisibility());
    }

    @Test
    public void swipesMoveBetweenCyclesAndCloseOnTheLatest() {
        open();
        View parent = sheet.findViewById(R.id.checkcycleLayoutParent);
        for (int i = 0; i < 2; i++) {
            // The second right swipe stays on cycle 1, because there is no older cycle to move to.
            swipe(parent, 400);
            assertEquals(str(R.string.analyse_cycle_prefix) + " 1", text(R.id.checkycycle_title_id));
        }
        assertEquals("28", text(R.id.checkycycle_duration_id));
        // The older cycle has 28 readings, one per day, matching its duration.
        assertEquals(28, readings().ys.size());
        swipe(parent, -400);
        assertEquals(str(R.string.analyse_currentcycle), text(R.id.checkycycle_title_id));
        assertFalse(sheet.isFinishing());
        swipe(parent, -400);
        // A left swipe on the latest cycle closes the sheet instead of moving.
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void tableCheckboxExcludesATemperature() {
        // The distractor goes onto cycle day 3. addDistractor returns a long id, which
        // setDayDistractors takes as an int in a mutable list.
        db.setDayDistractors(day(30).id, new ArrayList<>(Collections.singletonList((int) db.addDistractor("Alcohol"))));
        open();
        // The switch swaps the info panel for the distractor table.
        sheet.findViewById(R.id.switch1).performClick();
        assertEquals(View.GONE, sheet.findViewById(R.id.cycleinfo).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tempdist_info).getVisibility());
        TableLayout table = sheet.findViewById(R.id.tempdist_table);
        assertEquals(1, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(0);
        assertEquals(str(R.string.checkcycle_day) + " 3:  Alcohol \n", ((TextView) row.getChildAt(1)).getText().toString());

        // The row's first child is the exclude checkbox. Ticking it writes temperatureExcluded,
        // marks an import as pending and redraws.
        row.getChildAt(0).performClick();
        assertEquals(1, day(30).temperatureExcluded);
        assertTrue(LadyCycle.importPending);
        // Index 2 is cycle day 3. Its excluded reading is plotted as Double.MAX_VALUE.
        assertEquals(Double.MAX_VALUE, readings().ys.get(2), 0);
        row.getChildAt(0).performClick();
        assertEquals(0, day(30).temperatureExcluded);
        // Unticking restores the real reading in the chart.
        assertEquals(36.4, readings().ys.get(2), 0);
    }

    @Test
    public void legendShowsTheChartColours() {
        open();
        menu(R.id.ctx_cycledisplay_legend);
        android.app.Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        for (int id : new int[]{R.id.fertile_period, R.id.infertile_period, R.id.gv_protected, R.id.gv_unprotected, R.id.gbm_view1, R.id.gbm_view2, R.id.gbm_view3}) {
            // Each legend icon must carry a colour filter, which is how it takes the chart's
            // colour.
            assertNotNull(((ImageView) legend.findViewById(id)).getDrawable().getColorFilter());
        }
    }

    @Test
    public void measuringTimesToggleLabelsTheDays() {
        open();
        assertTrue(chart(R.id.checkcycleLayout).renderer.xTextLabels.isEmpty());
        menu(R.id.ctx_messzeit);
        assertTrue(prefs().getBoolean("cyclesheet_messzeit_visible", false));
        // Once measuring times are shown, the label at x=1.0 is the first day's time. A
        // single-digit hour is padded with a space.
        assertEquals(" 7:00", chart(R.id.checkcycleLayout).renderer.xTextLabels.get(1.0));
        menu(R.id.ctx_messzeit);
        assertTrue(chart(R.id.checkcycleLayout).renderer.xTextLabels.isEmpty());
    }

    @Test
    public void gvToggleHidesAndShowsTheIntercourseChart() {
        store(20, "gv", 3);
        open();
        // The intercourse value stored on cycle day 13 appears at x=13 in the second series of
        // that chart.
        assertEquals(Arrays.asList(13.0), chart(R.id.checkcycleGVLayout).dataset.series.get(1).xs);
        menu(R.id.ctx_gv_toggle);
        assertFalse(prefs().getBoolean("cyclesheet_gv_visible", true));
        assertEquals(View.GONE, sheet.findViewById(R.id.checkcycleGVLayout).getVisibility());
        menu(R.id.ctx_gv_toggle);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.checkcycleGVLayout).getVisibility());
    }

    /** Enters max and min into the scale dialog and presses OK or Automatic. */
    private void scale(String max, String min, int button) {
        AlertDialog dialog = menu(R.id.ctx_cycledisplay_skala);
        // In the dialog's view, children 1 and 3 are the max and min fields.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(1)).setText(max);
        ((EditText) fields.getChildAt(3)).setText(min);
        click(dialog, button);
    }

    @Test
    public void scaleRefusesMinAboveMaxEmptyOrOutOfRangeValuesStoresValidOnesAndResets() {
        open();
        double automaticMax = chart(R.id.checkcycleLayout).renderer.yMax;
        // The cases are: min above max, empty max, min below the accepted range, max above it, and
        // a non-number. None of them may store a maximum.
        for (String[] values : new String[][]{{"36", "37"}, {"", "36"}, {"37", "29.5"}, {"40.5", "36"}, {"x", "36"}}) {
            scale(values[0], values[1], BUTTON_POSITIVE);
            assertFalse(values[0] + "/" + values[1], prefs().contains("cyclesheet_temperature_maxvalue"));
        }
        scale("37.5", "36", BUTTON_POSITIVE);
        assertEquals(37.5f, prefs().getFloat("cyclesheet_temperature_maxvalue", 0), 0);
        assertEquals(36f, prefs().getFloat("cyclesheet_temperature_minvalue", 0), 0);
        assertEquals(36.0, chart(R.id.checkcycleLayout).renderer.yMin, 0);
        assertEquals(37.5, chart(R.id.checkcycleLayout).renderer.yMax, 0);
        // Automatic stores 0 rather than removing the key, which is why the default of 1 is used
        // to tell the two apart. The chart then returns to its computed maximum.
        scale("", "", BUTTON_NEGATIVE);
        assertEquals(0f, prefs().getFloat("cyclesheet_temperature_maxvalue", 1), 0);
        assertEquals(automaticMax, chart(R.id.checkcycleLayout).renderer.yMax, 0);
    }

    @Test
    public void cycleTypeIsKeptOnOkWithoutChoiceChosenFromTheListAndMadeAutomaticByNo() {
        store(0, "cycletype", 1);
        open();
        // No on the first question leads to the type list. OK there without choosing an item keeps
        // the stored type 1, which is now shown without the automatic suffix.
        click(click(menu(R.id.ctx_setcycletype), BUTTON_NEGATIVE), BUTTON_POSITIVE);
        assertEquals("normal cycle", text(R.id.checkycycle_cycletype_id));
        assertEquals(1, day(0).cycleType);
        assertTrue(LadyCycle.importPending);
        AlertDialog list = click(menu(R.id.ctx_setcycletype), BUTTON_NEGATIVE);
        // Item 1 gives cycle type 2, which also switches usage to pregnancy and sets the static
        // pregnancyUsage flag.
        shadowOf(list).clickOnItem(1);
        click(list, BUTTON_POSITIVE);
        assertEquals("pregnancy cycle", text(R.id.checkycycle_cycletype_id));
        assertEquals(2, day(0).cycleType);
        assertEquals("pregnancy", prefs().getString("usage", ""));
        assertTrue(LadyCycle.pregnancyUsage);
        // OK on the first question returns the type to automatic, stored as 0.
        click(menu(R.id.ctx_setcycletype), BUTTON_POSITIVE);
        assertEquals("normal cycle " + str(R.string.def_automatic), text(R.id.checkycycle_cycletype_id));
        assertEquals(0, day(0).cycleType);
    }

    @Test
    public void useBreakIsSetManuallyOrAutomatic() {
        open();
        // both questions have Yes on the negative button
        click(click(menu(R.id.ctx_setusebreak), BUTTON_NEGATIVE), BUTTON_NEGATIVE);
        assertEquals(str(R.string.yes), text(R.id.def_usebreak_id));
        assertEquals(1, day(32).useBreak);
        click(click(menu(R.id.ctx_setusebreak), BUTTON_NEGATIVE), BUTTON_POSITIVE);
        assertEquals(2, day(32).useBreak);
        click(menu(R.id.ctx_setusebreak), BUTTON_POSITIVE);
        assertEquals(str(R.string.no) + " " + str(R.string.def_automatic), text(R.id.def_usebreak_id));
        assertEquals(0, day(32).useBreak);
    }

    @Test
    public void conceptionDayIsSetOnADayOfTheCycleAndReset() {
        open();
        // The day 40 days ago belongs to the older cycle, so it is refused with a toast and the
        // sheet stays open.
        pick(R.id.ctx_setconceptionday, 0, 40);
        assertEquals(str(R.string.day_not_in_current), ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isFinishing());
        pick(R.id.ctx_setconceptionday, 0, 20);
        // The refused day stays unmarked; only the accepted day gets conception=1.
        assertEquals(0, day(40).conception);
        assertEquals(1, day(20).conception);
        assertEquals("pregnancy", prefs().getString("usage", ""));
        assertTrue(LadyCycle.importPending && sheet.isFinishing());

        // Type 2 is stored on the conception day so the reset below can be seen to clear it too.
        store(20, "cycletype", 2);
        open();
        // Item 1 is the reset: it clears both conception and the stored cycle type and closes the
        // sheet.
        pick(R.id.ctx_setconceptionday, 1, 0);
        assertEquals(0, day(20).conception);
        assertEquals(0, day(20).cycleType);
        assertEquals(str(R.string.def_resetconceptionfromcycle), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void endOfFertilePeriodIsSetFromDayTenOnKeptOnARefusalAndCancelled() {
        // The day 10 days ago is cycle day 23. It holds the existing day X that a new choice must
        // replace.
        store(10, "is_day_x", 1);
        open();
        // cycle day 9 (24 days ago) is too early, a day of the older cycle is not in this one
        pick(R.id.ctx_end_of_fertile_period, 0, 24);
        assertEquals(str(R.string.manual_day_x_too_early), ShadowToast.getTextOfLatestToast());
        pick(R.id.ctx_end_of_fertile_period, 0, 40);
        assertEquals(str(R.string.day_not_in_current), ShadowToast.getTextOfLatestToast());
        assertEquals(1, day(10).getIsDayX());
        assertFalse(sheet.isFinishing());
        // The day 23 days ago is cycle day 10, the first allowed day. Setting it moves day X: the
        // old mark is cleared and the sheet closes.
        pick(R.id.ctx_end_of_fertile_period, 0, 23);
        assertEquals(1, day(23).getIsDayX());
        assertEquals(0, day(10).getIsDayX());
        assertEquals(str(R.string.change_is_day_x_set_done), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());

        open();
        // Item 1 cancels the manual day X without a date.
        pick(R.id.ctx_end_of_fertile_period, 1, 0);
        assertEquals(0, day(23).getIsDayX());
        assertEquals(str(R.string.change_is_day_x_cancel_done), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());
    }
}
