package ch.belvanor.ladycycle;

import android.content.ContentValues;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import ch.belvanor.ladycycle.helper.CycleDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Test data: a fresh database and days entered relative to today.
 */
public class DayData {

    /** Resets the app-wide state, marks the tutorial as done and opens an empty database. */
    public static CycleDatabase freshDatabase() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(LadyCycle.PREF_TUTORIAL_DONE, true)
                .putBoolean(LadyCycle.PREF_OVERLAY_TUTORIAL_SHOWN, true).commit();
        LadyCycle.appContext = RuntimeEnvironment.getApplication();
        LadyCycle.applySettings(LadyCycle.appContext, PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext));
        LadyCycle.importPending = LadyCycle.dataChanged = LadyCycle.entriesChanged = LadyCycle.recalculationNeeded = false;
        LadyCycle.showLadyOverlay = LadyCycle.cyclesRecalculated = LadyCycle.autoExportPending = false;
        LadyCycle.calculating = false;
        LadyCycle.database = new CycleDatabase(LadyCycle.appContext);
        LadyCycle.database.open();
        return LadyCycle.database;
    }

    public static String iso(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Stores a day: column, value, column, value ... */
    public static long addDay(int daysAgo, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("entrydate", iso(daysAgo));
        values.put("dt", iso(daysAgo) + " 07:00");
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return LadyCycle.database.insertDay(values);
    }

    /**
     * A cycle of the given length starting the given number of days ago: bleeding on days 1-5,
     * temperatures 36.4/36.5 up to day 14 and 36.9 from day 15 (up to today).
     */
    public static void cycle(int startDaysAgo, int length) {
        for (int day = 1; day <= length && startDaysAgo - day + 1 >= 0; day++) {
            double temperature = day < 15 ? (day % 2 == 0 ? 36.5 : 36.4) : 36.9;
            if (day <= 5) {
                addDay(startDaysAgo - day + 1, "temperatur", temperature, "periode", 2);
            } else {
                addDay(startDaysAgo - day + 1, "temperatur", temperature);
            }
        }
    }

    /** A closed cycle of 28 days from 60 days ago and the open one from 32 days ago up to today. */
    public static void twoCycles() {
        cycle(60, 28);
        cycle(32, 33);
    }
}
