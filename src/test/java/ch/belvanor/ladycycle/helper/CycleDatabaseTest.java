/*
 * Robolectric tests of CycleDatabase on the empty store from DayData.freshDatabase. recalculate()
 * turns the stored days into cycles; the tests then read lengths, ovulation, fertile window, day
 * marks, statistics, predictions, export lines, and the links and samples stored per day. Period
 * start and end, mens end and day marks use 0-based day indices, while getOvulationDay gives the
 * day number. Settings come from the default shared preferences, and recalculate must run again
 * after each change to days or settings.
 */
package ch.belvanor.ladycycle.helper;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.cycle.CycleModel;
import ch.belvanor.ladycycle.cycle.Day;
import ch.belvanor.ladycycle.ibuttonreader.ReaderDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CycleDatabaseTest {

    private CycleDatabase db;

    @Before
    public void setUp() {
        db = DayData.freshDatabase();
    }

    @Test
    public void twoCyclesGiveOvulationAndFertileWindowThatSurviveARestart() {
        DayData.twoCycles();
        db.recalculate();
        // Index 1 is the open second cycle.
        assertEquals(1, db.getCurrentCycleIndex());
        assertEquals(28, db.getCycleLength(0));
        assertEquals(33, db.getCycleLength(1));
        // the first higher reading is on day 15, so ovulation is on day 14
        assertEquals(14, db.getOvulationDay(0));
        // fertile from day 6 (five-day rule) to day 17, the third higher reading
        assertEquals(5, db.getPeriodStart(0));
        // These are 0-based indices: 5 is day 6 and 16 is day 17.
        assertEquals(16, db.getPeriodEnd(0));
        CycleModel cycle = db.getCycle(0);
        // The four indices fall in the menses, inside the fertile window, on its last day and
        // after it.
        assertEquals(1, cycle.getDay(4).mark);
        assertEquals(2, cycle.getDay(10).mark);
        assertEquals(6, cycle.getDay(16).mark);
        assertEquals(4, cycle.getDay(20).mark);
        assertEquals(1, cycle.getDay(13).ovulation);

        // A new CycleDatabase on the same context proves the results come from stored data, not
        // memory. LadyCycle.database is pointed at it so both refer to the same object.
        db.close();
        db = new CycleDatabase(RuntimeEnvironment.getApplication());
        db.open();
        LadyCycle.database = db;
        db.recalculate();
        assertEquals(1, db.getCurrentCycleIndex());
        assertEquals(14, db.getOvulationDay(1));
        // recalculate also sets the static fertility status for the current cycle.
        assertEquals(4, LadyCycle.fertilityStatus);
    }

    @Test
    public void bleedingStartsACycleOnlyAfterABleedingFreeGap() {
        // A temperature reading without bleeding makes no cycle.
        DayData.addDay(40, "temperatur", 36.5);
        assertFalse(recalculated().hasCycles());
        DayData.addDay(30, "periode", 2);
        DayData.addDay(27, "periode", 1);
        // Bleeding 30 and 27 days ago lies within one cycle, and bleeding 10 days ago starts the
        // next, so the first cycle is 30 − 10 = 20 days long.
        DayData.addDay(10, "periode", 3);
        recalculated();
        assertEquals(1, db.getCurrentCycleIndex());
        assertEquals(20, db.getCycleLength(0));
        // the days before the first bleeding belong to no cycle; gaps are filled with empty days
        assertEquals(DayData.iso(30), db.getCycle(0).getFirstDateIso());
        // Index 1, 29 days ago, has no stored row and holds an empty day with id -1.
        assertEquals(-1, db.getCycle(0).getDay(1).id);
        // The last bleeding is at index 3, 27 days ago, yet the mens end reads 4.
        assertEquals(4, db.getMensEnd(0));
    }

    @Test
    public void fertileTimeFollowsMucusSettingsAndManualEnd() {
        DayData.cycle(30, 31);
        // S+ mucus up to day 18: the peak, so fertile up to day 21
        for (int day = 12; day <= 18; day++) {
            // Day n of a cycle that began 30 days ago is 31 − n days ago, so day 12 is 19 days
            // ago.
            db.updateDay(values("zervixschleim_empfinden", 4), db.findDay(DayData.iso(30 - day + 1)).id);
        }
        recalculated();
        // The last S+ day is 18, and three days later, day 21, is index 20.
        assertEquals(20, db.getPeriodEnd(0));
        // mucus from day 12 does not move the start before day 6; the minus-8 rule does
        assertEquals(5, db.getPeriodStart(0));
        // The setting is stored as text. With "12", recalculate moves the start to index 3.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("firsthigherday", "12").commit();
        assertEquals(3, recalculated().getPeriodStart(0));
        // a manually set end of the fertile time wins
        db.updateDay(values("is_day_x", 1), db.findDay(DayData.iso(30 - 19 + 1)).id);
        assertEquals(17, recalculated().getPeriodEnd(0));
        // after the pill the fertile time starts on day 1
        db.updateDay(values("postpill", 1), db.findDay(DayData.iso(30)).id);
        assertEquals(0, recalculated().getPeriodStart(0));
    }

    @Test
    public void predictionsAndStatisticsComeFromTheClosedCycles() {
        DayData.twoCycles();
        recalculated();
        // Only the closed cycle is counted; the open one is not.
        assertEquals(1, db.getCycleCount());
        assertEquals(1, db.getValidCycleCount());
        assertEquals(28, db.getAvgCycleLength(), 0.001);
        assertEquals(14, db.getAvgLutealLength(), 0.001);
        assertEquals(13, db.getOvulationDayIndex());
        assertEquals(0.4, db.getAvgPhaseTempDiff(), 0.06);
        // ovulation on day 14 and 14 luteal days: the next cycle was due on day 29, four days ago
        assertEquals(-4, db.getDaysToNextMens());
        assertEquals(13, db.getDefaultDayIndex());
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, -4);
        // The predicted ovulation falls on index 13 of the current cycle, the same index as
        // getOvulationDayIndex.
        assertTrue(db.isPredictedOvulationDay(db.getCycle(1).getFirstDatePlus(13)));
        assertEquals(2, db.getEntriesBefore(1)[0].markerType);
    }

    @Test
    public void exportCyclesWritesConfigThenTheDaysOfEachCycle() {
        DayData.twoCycles();
        recalculated();
        // One header line plus one line per day of the 28-day cycle gives 29. Splitting with -1
        // keeps trailing empty fields, so the 79 counts empty columns too.
        String[] lines = db.exportCycles(new boolean[]{true, true, true, true}, RuntimeEnvironment.getApplication(), true,
                "\nCYCLEREPORT_request_lang,en\n", true).toString().split("\n");
        assertEquals("CYCLEREPORT_request_lang,en", lines[0]);
        assertEquals(1 + 28, lines.length);
        assertTrue(lines[1].startsWith("0,"));
        assertEquals(79, lines[1].split(",", -1).length);
        assertTrue(lines[1].endsWith(",1"));
    }

    @Test
    public void dayXOnTheThirdDayGivesNoLatestDayAndNoCrash() {
        DayData.cycle(30, 31);
        // 28 days ago is day 3, index 2, of the cycle that began 30 days ago.
        db.updateDay(values("is_day_x", 1), db.findDay(DayData.iso(28)).id);
        CycleModel cycle = recalculated().getCycle(0);
        // day X on index 2 puts the ovulation index at -2, before the cycle
        assertEquals(-2, cycle.predictOvulationIndex());
        assertEquals(null, cycle.getConceptionOrOvulationDay());
        assertEquals(0, cycle.getPostCycleValues().length);
    }

    @Test
    public void linksAndSamplesAreStoredPerDay() {
        long id = DayData.addDay(1, "temperatur", 36.5);
        // A second set call replaces the first list, leaving only 40.
        db.setDayAussehenSpecifications((int) id, new ArrayList<Integer>(Arrays.asList(22, 30)));
        db.setDayEmpfindenSpecifications((int) id, new ArrayList<Integer>(Arrays.asList(15)));
        db.setDayAussehenSpecifications((int) id, new ArrayList<Integer>(Arrays.asList(40)));
        assertEquals(Arrays.asList(40), new ArrayList<Integer>(db.getDayAussehenSpecifications(id)));
        assertEquals(Arrays.asList(15), new ArrayList<Integer>(db.getDayEmpfindenSpecifications(id)));
        assertEquals(21, db.getAussehenSpecifications().size());
        assertFalse(db.isDayMarked((int) id));
        db.addDistractor("alcohol");
        // Linking the day to the newly added distractor is what makes the day count as marked.
        db.setDayDistractors((int) id, new ArrayList<Integer>(db.getDistractors().keySet()));
        assertTrue(db.isDayMarked((int) id));
        assertEquals("alcohol", db.getRelations((int) id, "50000").firstEntry().getValue());
        // a day that is not stored gets no links
        db.setDayDistractors(-1, new ArrayList<Integer>(db.getDistractors().keySet()));
        assertTrue(db.getDayDistractors(-1).isEmpty());

        ReaderDevice.Sample sample = new ReaderDevice.Sample();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 30);
        sample.date = c.getTime();
        sample.value = 37f;
        // With Celsius off, the 37 of the sample reads back as 98.6, since 37 × 9/5 + 32 = 98.6.
        LadyCycle.useCelsius = false;
        db.addSample(sample);
        Day day = db.findDay(DayData.iso(1));
        // The sample from yesterday at 6:30 lands on the row already stored for that date, not on
        // a new one.
        assertEquals(id, day.id);
        assertEquals(98.6, day.getTemperature(), 0.001);
        // A one-digit hour is padded with a leading space.
        assertEquals(" 6:30", day.getTimeText());
        // A date with nothing stored gives a Day whose id is -1.
        assertEquals(-1, db.findDay(DayData.iso(3)).id);
    }

    private CycleDatabase recalculated() {
        db.recalculate();
        return db;
    }

    private static android.content.ContentValues values(String column, int value) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(column, value);
        return values;
    }
}
