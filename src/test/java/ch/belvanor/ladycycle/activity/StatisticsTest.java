/*
 * Robolectric tests of the Statistics screen. Each test prepares the static LadyCycle.database in
 * one of two ways: real days from DayData followed by recalculate(), or an anonymous CycleDatabase
 * from figures() that returns fixed numbers. It then builds the activity and compares the texts of
 * the output and info views with expected strings. The data is always in place before open(),
 * because the views are read straight after setup. Expected interpretations are fetched with
 * string(), so the checks follow the string resources rather than fixed wording.
 */
package ch.belvanor.ladycycle.activity;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.CycleDatabase;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Set by open(). A test that changes the data calls open() again to get a screen built on the
     * new data.
     */
    private Statistics screen;

    @Before
    public void setUp() {
        // Every test starts from an empty store, so days entered by one test cannot leak into the
        // next.
        DayData.freshDatabase();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its views are filled
        // when get() returns.
        screen = Robolectric.buildActivity(Statistics.class).setup().get();
    }

    private String shown(int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void showsTheCountsAveragesAndInterpretationsOfTheCycles() {
        DayData.twoCycles();
        // Turns the stored days into cycles; without this step the screen finds no cycles to
        // count.
        LadyCycle.database.recalculate();
        open();
        // Two cycles give one closed cycle and one open one, and only the closed cycle is counted
        // here.
        assertEquals("1 / 1", shown(R.id.stat_numvalidcycle_out_id));
        assertEquals(string(R.string.stat_numvalidcycle_out_b), shown(R.id.stat_numvalidcycle_info_id));
        assertEquals("28 days", shown(R.id.stat_avgcyclength_out_id));
        assertEquals(string(R.string.stat_avgcyclength_out_b), shown(R.id.stat_avgcyclength_info_id));
        assertEquals("5 days", shown(R.id.stat_avgmenslength_out_id));
        assertEquals("day 14", shown(R.id.stat_avgovulationday_out_id));
        // Every reading taken at the same time of day gives a standard deviation of 0 minutes.
        assertEquals("07:00 (0 Min SD)", shown(R.id.stat_avgmesszeit_out_id));
        // a first completed cycle also says that the figures are only a first impression
        assertEquals(string(R.string.stat_avgmissingvalue_out_a) + "\n\n" + string(R.string.stat_avgmissingvalue_out_h),
                shown(R.id.stat_avgmissingvalue_info_id));
    }

    @Test
    public void hidesTheCycleFiguresUntilACycleIsCompleted() {
        // A single cycle that is still open yields no closed cycle, so the counts are 0 / 0 and
        // the ovulation row is hidden.
        DayData.cycle(20, 21);
        LadyCycle.database.recalculate();
        open();
        assertEquals("0 / 0", shown(R.id.stat_numvalidcycle_out_id));
        // GONE also removes the row from the layout, which is stronger than making it invisible.
        assertEquals(View.GONE, screen.findViewById(R.id.stat_avgovulationday_rellayout_id).getVisibility());
    }

    /** A database giving these figures: cycles, valid cycles, length, missing values, mucus days,
     * phase difference, measuring time and its deviation. */
    private static void figures(final double... v) {
        // Only these eight getters are overridden, and every other call reaches the real
        // CycleDatabase. v needs at least eight entries, or the getter that reads past its end
        // throws ArrayIndexOutOfBoundsException.
        LadyCycle.database = new CycleDatabase(RuntimeEnvironment.getApplication()) {
            @Override public int getCycleCount() { return (int) v[0]; }
            @Override public int getValidCycleCount() { return (int) v[1]; }
            @Override public double getAvgCycleLength() { return v[2]; }
            @Override public int getMissingValueCount() { return (int) v[3]; }
            @Override public double getAvgCervixMucus() { return v[4]; }
            @Override public double getAvgPhaseTempDiff() { return v[5]; }
            @Override public double getAvgMeasureTime() { return v[6]; }
            @Override public double getSdMeasureTime() { return v[7]; }
        };
        // This database is never recalculated, so the loaded flag is set by hand for the screen to
        // use it.
        LadyCycle.cycleDataLoaded = true;
    }

    @Test
    public void eachFigureGetsTheTextOfItsBand() {
        LadyCycle.temperatureStep = 0.1;
        // Traced: 24.6 shows as "25 days", so the length is rounded. 445.8 minutes shows as 07:25
        // (7·60 + 25.8), and 29.9 shows as 29 Min, so the time and its deviation keep only whole
        // minutes.
        figures(4, 2, 24.6, 12, 10, 0.149, 445.8, 29.9);
        open();
        assertEquals(string(R.string.stat_numvalidcycle_out_c), shown(R.id.stat_numvalidcycle_info_id));
        assertEquals("25 days", shown(R.id.stat_avgcyclength_out_id));
        assertEquals(string(R.string.stat_avgcyclength_out_a), shown(R.id.stat_avgcyclength_info_id));
        assertEquals(string(R.string.stat_avgmissingvalue_out_c), shown(R.id.stat_avgmissingvalue_info_id));
        assertEquals(string(R.string.stat_avgzervixschleimeintrag_out_d), shown(R.id.stat_avgzervixschleimeintrag_info_id));
        assertEquals(string(R.string.stat_avgphase_avgtempdiff_out_b), shown(R.id.stat_avgphase_avgtempdiff_info_id));
        assertEquals("07:25 (29 Min SD)", shown(R.id.stat_avgmesszeit_out_id));
        assertEquals(string(R.string.stat_avgmesszeit_out_a), shown(R.id.stat_avgmesszeit_info_id));

        // in contraception mode too many gaps and too few mucus entries add a warning
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("usage", "contraception").commit();
        // Here the valid count of 10 exceeds the cycle count of 3, the length is 34 and the time
        // is 0; each figure lands in a different band than in the first set. The contraception
        // setting written above stays in force for this second screen.
        figures(3, 10, 34, 13, 9.5, 0.16, 0, 30);
        open();
        assertEquals(string(R.string.stat_numvalidcycle_out_e), shown(R.id.stat_numvalidcycle_info_id));
        assertEquals(string(R.string.stat_avgcyclength_out_c), shown(R.id.stat_avgcyclength_info_id));
        assertEquals(string(R.string.stat_avgmissingvalue_out_c) + "\n\n" + string(R.string.stat_avgmissingvalue_out_f)
                + "\n\n" + string(R.string.stat_avgmissingvalue_out_h), shown(R.id.stat_avgmissingvalue_info_id));
        assertEquals(string(R.string.stat_avgzervixschleimeintrag_out_d) + "\n\n"
                + string(R.string.stat_avgzervixschleimeintrag_out_f), shown(R.id.stat_avgzervixschleimeintrag_info_id));
        assertEquals(string(R.string.stat_avgphase_avgtempdiff_out_c), shown(R.id.stat_avgphase_avgtempdiff_info_id));
        assertEquals(string(R.string.stat_avgmesszeit_out_b), shown(R.id.stat_avgmesszeit_info_id));
    }
}
