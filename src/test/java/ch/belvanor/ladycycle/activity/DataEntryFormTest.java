/*
 * Robolectric tests for the basic day form, together with static helpers that the advanced-form
 * test reuses through a static import. A form is opened with the same date extras the calendar
 * sends, or from a tap on the main page. It is then filled through its widgets and dialogs. Saving
 * is done with save-and-quit or by moving to the previous or next day. After each step the tests
 * check the Day stored in LadyCycle.database, the toasts, and the labels shown on reopening. Every
 * test starts from a fresh database, with AsyncTasks run inline. The helpers drain the main looper
 * after clicks so posted work has finished before asserting.
 */
package ch.belvanor.ladycycle.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.cycle.Day;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The basic day form, tried as a user: open it, fill it in, save, move, reopen. */
@RunWith(RobolectricTestRunner.class)
public class DataEntryFormTest {

    @Before
    public void setUp() {
        DayData.freshDatabase();
        // AsyncTasks then run on the calling thread, so their database writes are done when a
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Draining the main looper runs everything posted so far, such as dialog callbacks and
        // activity starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void seek(Activity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
    }

    static int progress(Activity a, int id) {
        return ((SeekBar) a.findViewById(id)).getProgress();
    }

    static Day stored(int daysAgo) {
        // A day that is not stored comes back with id -1, which the future-date tests rely on.
        return LadyCycle.database.findDay(DayData.iso(daysAgo));
    }

    /** The intent the calendar sends for a day. */
    static Intent calendarIntent(Class<? extends Activity> form, int daysAgo) {
        Calendar c = Calendar.getInstance();
        // A negative daysAgo gives a future date. The month extra is Calendar's zero-based month.
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new Intent(RuntimeEnvironment.getApplication(), form).putExtra("mYear", c.get(Calendar.YEAR))
                .putExtra("mMonth", c.get(Calendar.MONTH)).putExtra("mDay", c.get(Calendar.DAY_OF_MONTH));
    }

    private static DataEntryForm open(int daysAgo) {
        return Robolectric.buildActivity(DataEntryForm.class, calendarIntent(DataEntryForm.class, daysAgo)).setup().get();
    }

    /** Taps the main page and returns the intent of the screen it opens. */
    static Intent tapMainPage(LadyCycle main) {
        // The first child of the main container is the page that takes the tap.
        View page = ((ViewGroup) main.findViewById(R.id.main_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap. The screen it opens is
        // read from the next started intent, which is null if nothing started.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens a specify dialog, leaves just the given boxes checked and presses OK. */
    private static void specify(DataEntryForm form, String kind, int... boxes) {
        click(form, kind.equals("aussehen") ? R.id.def_zervixschleim_aussehen_specify_id : R.id.def_zervixschleim_empfinden_specify_id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The appearance dialog has boxes 0 to 20 and the sensation dialog 0 to 11. Their ids are
        // found by name, so a missing id returns 0 and findViewById fails on it.
        for (int i = 0; i < (kind.equals("aussehen") ? 21 : 12); i++) {
            CheckBox box = dialog.findViewById(form.getResources().getIdentifier(
                    "def_zervixschleim_" + kind + "_" + i, "id", form.getPackageName()));
            // Only boxes whose state differs are clicked, so the result is exactly the given set
            // whatever was ticked before. binarySearch needs the boxes given in ascending order.
            if (box.isChecked() != (Arrays.binarySearch(boxes, i) >= 0)) {
                box.performClick();
            }
        }
        dialog.findViewById(form.getResources().getIdentifier("def_zervixschleim_" + kind + "_ok", "id",
                form.getPackageName())).performClick();
        idle();
    }

    @Test
    public void basicFormStoresADayWithEveryObservation() {
        // Without an intent the form opens today, which is why the results are read from
        // stored(0).
        DataEntryForm form = Robolectric.buildActivity(DataEntryForm.class).setup().get();
        type(form, R.id.def_temperatur_value_id, "36.55");
        click(form, R.id.def_time_title_out_id);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 6:45 is stored and later read back with a padded hour, as " 6:45".
        time.updateTime(6, 45);
        positive(time);
        seek(form, R.id.def_zwischenblutung_seekbar_id, 1);
        // Sensation boxes 1 and 6 give value 4, and appearance box 3 gives value 2, as asserted
        // after saving.
        specify(form, "empfinden", 1, 6);
        specify(form, "aussehen", 3);
        seek(form, R.id.def_gbm_lage_seekbar_id, 2);
        seek(form, R.id.def_gbm_oeffnung_seekbar_id, 1);
        seek(form, R.id.def_gbm_festigkeit_seekbar_id, 3);
        click(form, R.id.def_gv_title_out_id_all);
        AlertDialog gv = (AlertDialog) ShadowDialog.getLatestDialog();
        // List item 3 becomes gv value 3.
        shadowOf(gv).clickOnItem(3);
        positive(gv);
        // a new disturbance: "Other…", its name, confirm, then OK in the list where it is checked
        click(form, R.id.def_temp_distractor_title_out_id_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText("short night");
        positive(prompt);
        positive(ShadowDialog.getLatestDialog());
        positive(ShadowDialog.getLatestDialog());
        // The disturbance dialogs already wrote the exclusion before save, so it is in the
        // database at this point.
        assertEquals(1, stored(0).temperatureExcluded);
        type(form, R.id.def_weight_value_id, "61.5");
        type(form, R.id.def_comment_value_id, "slept badly");
        click(form, R.id.save_and_quit);
        assertTrue(form.isFinishing());

        Day day = stored(0);
        assertEquals(36.55, day.getTemperature(), 0.001);
        assertEquals(" 6:45", day.getTimeText());
        assertEquals(1, day.interBleeding);
        assertEquals(4, day.mucusSensation);
        assertEquals(2, day.mucusAppearance);
        assertEquals(Arrays.asList(2, 1, 3, 3), Arrays.asList(day.gbmLage, day.gbmOeffnung, day.gbmFestigkeit, day.gv));
        assertEquals(61.5, day.weight, 0.001);
        assertEquals("slept badly", day.commentText);
        assertEquals(1, day.temperatureExcluded);
        assertEquals(new HashSet<>(Arrays.asList(11, 16)), LadyCycle.database.getDayEmpfindenSpecifications(day.id));
        assertEquals(new HashSet<>(Arrays.asList(25)), LadyCycle.database.getDayAussehenSpecifications(day.id));
        // Under this relation key the day holds just the new distractor's name.
        assertEquals("[short night]", LadyCycle.database.getRelations(day.id, "50").values().toString());
    }

    @Test
    public void reopeningADayShowsWhatWasStored() {
        // The arguments are column/value pairs for the day 1 day ago. Specifications and
        // distractors live in separate tables, so they are set by id afterwards.
        long id = DayData.addDay(1, "temperatur", 36.7, "messweise", 1, "schmierblutung", 2, "zervixschleim_aussehen", 3,
                "gv", 2, "weight", 60.2, "comment_text", "cold", "temperaturvalue_excluded", 1);
        LadyCycle.database.setDayAussehenSpecifications((int) id, new ArrayList<>(Arrays.asList(33)));
        LadyCycle.database.setDayDistractors((int) id, new ArrayList<>(Arrays.asList(
                (int) LadyCycle.database.addDistractor("alcohol"))));
        DataEntryForm form = open(1);
        assertEquals("36.7", text(form, R.id.def_temperatur_value_id));
        assertEquals("07:00", text(form, R.id.def_time_title_out_id));
        // messweise 1 is shown as "vaginal".
        assertEquals("vaginal", text(form, R.id.def_messweise_title_out_id));
        assertEquals("medium", text(form, R.id.def_schmierblutung_title_out_id));
        // With a stored specification, the appearance label shows that specification's text
        // instead of the category name.
        assertEquals(form.getString(R.string.spec_aussehen_11), text(form, R.id.def_zervixschleim_aussehen_title_out_id));
        assertEquals("protected", text(form, R.id.def_gv_title_out_id));
        assertEquals("alcohol", text(form, R.id.def_temp_distractor_title_out_id));
        // The stored exclusion ticks the exclude box next to the distractor.
        assertTrue(((CheckBox) form.findViewById(R.id.def_tempdistractor_exclude_id)).isChecked());
        assertEquals("60.2", text(form, R.id.def_weight_value_id));
        assertEquals("cold", text(form, R.id.def_comment_value_id));
    }

    @Test
    public void aFutureDateIsRefused() {
        DataEntryForm form = open(0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        click(form, R.id.def_date_title_out_id);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // The date is changed through the picker. The form accepts it, but saving must refuse it.
        positive(date);
        type(form, R.id.def_temperatur_value_id, "36.5");
        click(form, R.id.save_and_quit);
        assertEquals(form.getString(R.string.day_not_in_future), ShadowToast.getTextOfLatestToast());
        // The refused save keeps the form open and stores no row for tomorrow.
        assertFalse(form.isFinishing());
        assertEquals(-1, stored(-1).id);
    }

    @Test
    public void previousAndNextDaySaveTheShownDayAndMove() {
        DataEntryForm form = open(2);
        type(form, R.id.def_temperatur_value_id, "36.4");
        // Scrolling first shows that moving to another day scrolls the form back to the top.
        form.findViewById(R.id.def_basic_scrollview_id).scrollTo(0, 400);
        click(form, R.id.nextday);
        assertEquals(0, form.findViewById(R.id.def_basic_scrollview_id).getScrollY());
        assertEquals(36.4, stored(2).getTemperature(), 0.001);
        // Day 1 was never stored, so its temperature field is empty.
        assertEquals("", text(form, R.id.def_temperatur_value_id));
        type(form, R.id.def_temperatur_value_id, "36.5");
        click(form, R.id.previousday);
        assertEquals(36.5, stored(1).getTemperature(), 0.001);
        // Going back shows the value just saved for day 2.
        assertEquals("36.4", text(form, R.id.def_temperatur_value_id));
    }

    @Test
    public void saveAndQuitFromTheMainPageRecalculatesSoTheMainPageShowsTheDay() {
        // A period 2 days ago, followed by a recalculation, gives the database a current cycle for
        // the check after saving.
        DayData.addDay(2, "periode", 3);
        LadyCycle.database.recalculate();
        ActivityController<LadyCycle> main = Robolectric.buildActivity(LadyCycle.class).setup();
        Intent opened = tapMainPage(main.get());
        assertEquals(DataEntryForm.class.getName(), opened.getComponent().getClassName());

        DataEntryForm form = Robolectric.buildActivity(DataEntryForm.class, opened).setup().get();
        type(form, R.id.def_temperatur_value_id, "36.55");
        click(form, R.id.save_and_quit);
        assertTrue(form.isFinishing());
        // The saved temperature must already be on the current cycle's last day, so the save
        // recalculated before finishing.
        Day last = LadyCycle.database.getCycle(LadyCycle.database.getCurrentCycleIndex()).getLastDay();
        assertEquals(36.55, last.getTemperature(), 0.001);
        main.pause().resume();
        idle();
        // After resuming, the main page shows the new temperature.
        assertTrue(text(main.get(), R.id.temp_and_time).startsWith("36.55"));
    }

    @Test
    public void basicFormHandsOnToTheAdvancedForm() {
        // With the advanced form on, save-and-quit on the basic form starts the advanced form for
        // the same day.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_advanced_form", true).commit();
        DataEntryForm form = open(1);
        type(form, R.id.def_temperatur_value_id, "36.6");
        seek(form, R.id.def_periode_seekbar_id, 2);
        click(form, R.id.save_and_quit);
        assertTrue(form.isFinishing());
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(DataEntryFormAdvanced.class.getName(), next.getComponent().getClassName());

        DataEntryFormAdvanced advanced = Robolectric.buildActivity(DataEntryFormAdvanced.class, next).setup().get();
        // The period value 2 from the basic form is shown on the advanced form as "medium".
        assertEquals("medium", text(advanced, R.id.defadv_periode_title_out_id));
        seek(advanced, R.id.def_pain_headache_eletitle_seekbar_id, 2);
        click(advanced, R.id.save_and_quit_advanced);
        Day day = stored(1);
        // Both saves land on the same row: the basic temperature survives the advanced save.
        assertEquals(36.6, day.getTemperature(), 0.001);
        assertEquals(2, day.headache);
    }

    @Test
    public void temperatureRangeDependsOnTheUnit() {
        // Celsius accepts 33 to 42: 32.9 and 42.1 are refused, and so is text that is not a
        // number.
        assertRange(R.string.temp_is_not_in_range_celcius, "32.9", "33", "42.1", "42", "abc");
        PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext).edit().putString("degree", "1").commit();
        // The preference alone is not enough. applySettings copies it into the app's settings
        // before the next form opens.
        LadyCycle.applySettings(LadyCycle.appContext, PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext));
        // Fahrenheit accepts 91.4 to 108, so the Celsius value 36.5 is refused.
        assertRange(R.string.temp_is_not_in_range_fahrenheit, "91.3", "91.4", "108.1", "108", "36.5");
    }

    /** Saves each value in turn: lowest and highest are stored, the others refused with the unit's message. */
    private static void assertRange(int message, String below, String lowest, String above, String highest, String other) {
        // One form is used for all five values. stored follows the value the database should hold.
        // In Celsius it stays at the initial value after 32.9, becomes 33, stays 33 after 42.1,
        // becomes 42 and stays 42 after abc.
        DataEntryForm form = open(0);
        double stored = stored(0).getTemperature();
        for (String value : new String[]{below, lowest, above, highest, other}) {
            // Toasts are reset every round, so null means this save showed no toast.
            ShadowToast.reset();
            type(form, R.id.def_temperatur_value_id, value);
            click(form, R.id.save_and_quit);
            boolean valid = value.equals(lowest) || value.equals(highest);
            stored = valid ? Double.parseDouble(value) : stored;
            // The value is passed as the assertion message, so a failure names the input that
            // broke.
            assertEquals(value, valid ? null : form.getString(message), ShadowToast.getTextOfLatestToast());
            assertEquals(value, stored, stored(0).getTemperature(), 0.001);
        }
    }

    @Test
    public void mucusQualityLabelFollowsTheTable() {
        int q1 = R.string.zervix_quality1, q2 = R.string.zervix_quality2, q3 = R.string.zervix_quality3,
                q4 = R.string.zervix_quality4, q5 = R.string.zervix_quality5;
        // Rows are sensation 0 to 4 and columns are appearance 0 to 3. A 0 entry means an empty
        // label. For example, sensation 1 with appearance 2 gives quality 4.
        int[][] table = {{0, q2, q4, q5}, {q1, q1, q4, q5}, {q2, q2, q4, q5}, {q3, q3, q4, q5}, {q5, q5, q5, q5}};
        DataEntryForm form = open(0);
        for (int sensation = 0; sensation < 5; sensation++) {
            for (int appearance = 0; appearance < 4; appearance++) {
                seek(form, R.id.def_zervixschleim_empfinden_seekbar_id, sensation);
                seek(form, R.id.def_zervixschleim_aussehen_seekbar_id, appearance);
                int expected = table[sensation][appearance];
                assertEquals(sensation + "/" + appearance, expected == 0 ? "" : form.getString(expected),
                        text(form, R.id.def_aggregate_zervixquality_title_out_id));
                // The lower-quality box is visible only when the label is quality 5.
                assertEquals(expected == q5, form.findViewById(R.id.def_is_lower_zervix_eletitle_id).getVisibility() == View.VISIBLE);
            }
        }
        // The loops end at sensation 4 and appearance 3, which is quality 5, so the box is visible
        // and can be clicked.
        click(form, R.id.def_is_lower_zervix_eletitle_id);
        assertEquals(form.getString(R.string.zervix_quality45), text(form, R.id.def_aggregate_zervixquality_title_out_id));
        click(form, R.id.save_and_quit);
        assertEquals(1, stored(0).isLowerZervixQuality);
    }

    @Test
    public void specifyDialogsSetTheHighestCheckedCategory() {
        DataEntryForm form = open(0);
        // Each case maps ticked appearance boxes to a seek bar value, and the highest category
        // wins: {0} gives 1, but {0, 20} gives 3.
        int[][] aussehen = {{0}, {9}, {10}, {0, 1}, {0, 20}};
        int[] aussehenValue = {1, 2, 3, 2, 3};
        for (int i = 0; i < aussehen.length; i++) {
            specify(form, "aussehen", aussehen[i]);
            assertEquals(aussehenValue[i], progress(form, R.id.def_zervixschleim_aussehen_seekbar_id));
        }
        // {1, 4, 6} gives 4 although {4} alone gives 2.
        int[][] empfinden = {{5}, {3}, {4}, {11}, {0}, {1, 4, 6}};
        int[] empfindenValue = {3, 1, 2, 4, 1, 4};
        for (int i = 0; i < empfinden.length; i++) {
            specify(form, "empfinden", empfinden[i]);
            assertEquals(empfindenValue[i], progress(form, R.id.def_zervixschleim_empfinden_seekbar_id));
        }
        int id = stored(0).id;
        // Only the last selection of each dialog remains stored, so each OK replaces the day's
        // specifications in the database.
        assertEquals(new HashSet<>(Arrays.asList(11, 14, 16)), LadyCycle.database.getDayEmpfindenSpecifications(id));
        assertEquals(new HashSet<>(Arrays.asList(22, 42)), LadyCycle.database.getDayAussehenSpecifications(id));
        // the label lists the checked specifications of the shown category; nothing checked keeps the value
        specify(form, "aussehen", 1, 2, 12);
        seek(form, R.id.def_zervixschleim_aussehen_seekbar_id, 2);
        assertEquals(form.getString(R.string.spec_aussehen_1) + ", " + form.getString(R.string.spec_aussehen_2),
                text(form, R.id.def_zervixschleim_aussehen_title_out_id));
        // OK with nothing ticked leaves the seek bar at 2.
        specify(form, "aussehen");
        assertEquals(2, progress(form, R.id.def_zervixschleim_aussehen_seekbar_id));
    }

    @Test
    public void rejectedSaveFromTheSpecifyDialogsAppliesNothing() {
        DataEntryForm form = open(0);
        // 50 is outside the Celsius range, so the save that each specify dialog's OK triggers is
        // refused.
        type(form, R.id.def_temperatur_value_id, "50");
        Object[][] dialogs = {{"aussehen", 3, R.id.def_zervixschleim_aussehen_seekbar_id},
                {"empfinden", 6, R.id.def_zervixschleim_empfinden_seekbar_id}};
        for (Object[] d : dialogs) {
            specify(form, (String) d[0], (Integer) d[1]);
            assertEquals(form.getString(R.string.temp_is_not_in_range_celcius), ShadowToast.getTextOfLatestToast());
            // On a refused save the dialog stays open and its category is not applied to the seek
            // bar.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, progress(form, (Integer) d[2]));
        }
    }

    @Test
    public void rejectedSaveKeepsNextAndPreviousDayOnTheShownDay() {
        DataEntryForm form = open(1);
        String date = text(form, R.id.def_date_title_out_id);
        type(form, R.id.def_temperatur_value_id, "50");
        for (int button : new int[]{R.id.nextday, R.id.previousday}) {
            // A refused save does not move: the same date and the typed value remain for both the
            // next and previous buttons.
            click(form, button);
            assertEquals(date, text(form, R.id.def_date_title_out_id));
            assertEquals("50", text(form, R.id.def_temperatur_value_id));
        }
    }
}
