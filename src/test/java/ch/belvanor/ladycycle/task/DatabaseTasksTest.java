/*
 * Each test starts from a fresh database with AsyncTasks run inline, triggers the work through a
 * menu item, an activity start or a directly built task, and then checks the files under the
 * backup directory, the toast shown and whether LadyCycle.database was replaced. Automatic backups
 * go into an auto/yyyy/MM folder with one file per day, named by the day of the month, and the
 * month field points at the current one. Import tests first make a manual backup, then change a
 * day so the backup and the live data differ.
 */
package ch.belvanor.ladycycle.task;

import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.DataImporter;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Backup, automatic backup, import and CSV export as LadyCycle starts them (menu, start). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTasksTest {

    /**
     * The name today's automatic backup gets: the two-digit day of the month, followed by the
     * database file name.
     */
    private final String today = new SimpleDateFormat("dd").format(new Date()) + "-LadyCycle.db";
    private File month;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DayData.freshDatabase();
        // Folder holding this month's automatic backups.
        month = new File(DataImporter.getBackupDirectory(), "auto/" + new SimpleDateFormat("yyyy/MM").format(new Date()));
    }

    private static LadyCycle start() {
        return Robolectric.buildActivity(LadyCycle.class).setup().get();
    }

    private static void menu(LadyCycle activity, int id) {
        // The menu click runs the activity's item handling, and idling delivers what the task
        // posts back.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File manualBackup(LadyCycle activity) {
        menu(activity, R.id.menu_backup);
        // Takes the first file in the manual folder, expected to be the backup just written.
        return new File(DataImporter.getBackupDirectory(), "manual").listFiles()[0];
    }

    private static void markBleeding(int daysAgo) {
        ContentValues values = new ContentValues();
        // Writes the column value directly and then recalculates, so the cycle indexes reflect the
        // change.
        values.put("periode", 2);
        LadyCycle.database.updateDay(values, LadyCycle.database.findDay(DayData.iso(daysAgo)).id);
        LadyCycle.database.recalculate();
    }

    @Test
    public void manualBackupWritesItsFileAndSaysWhere() {
        DayData.addDay(3, "temperatur", 36.5);
        LadyCycle activity = start();
        File backup = manualBackup(activity);
        // The backup is expected to be the same size as the live database file.
        assertEquals(activity.getDatabasePath(CycleDatabase.DATABASE_NAME).length(), backup.length());
        assertEquals("Export successful:  to " + backup.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoexportWritesTheDaysBackupOnceAtStart() {
        PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext).edit().putBoolean("autoexport", true).commit();
        start();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one file, named for today.
        assertEquals(Arrays.asList(today), Arrays.asList(month.list()));
        assertTrue(new File(DataImporter.getBackupDirectory(), "current/current-LadyCycle.db").exists());
        // A second start on the same day still leaves just one file in the month.
        start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, month.list().length);
    }

    @Test
    public void automaticBackupSkipsAnExistingDayAndDropsTheOldestOfFive() throws Exception {
        LadyCycle activity = start();
        month.mkdirs();
        // Four older files plus an empty one for today; the two-letter names get the database
        // suffix, while today's name already has it.
        for (String name : new String[] {"a0", "a1", "a2", "a3", today}) {
            assertTrue(new File(month, name.length() == 2 ? name + "-LadyCycle.db" : name).createNewFile());
        }
        // execute().get() waits for the task and returns its boolean result.
        assertTrue(new DatabaseBackupTask(false, activity).execute().get());
        assertEquals(5, month.list().length);
        // Today's file is still empty, so an existing day is skipped rather than overwritten.
        assertEquals(0, new File(month, today).length());

        // Renaming frees today's name while keeping five files, so the next run has to write today
        // and remove one old file.
        assertTrue(new File(month, today).renameTo(new File(month, "a4-LadyCycle.db")));
        assertTrue(new DatabaseBackupTask(false, activity).execute().get());
        List<String> names = Arrays.asList(month.list());
        assertEquals(5, names.size());
        // a0, the first one created, is the file removed.
        assertTrue(names.contains(today) && !names.contains("a0-LadyCycle.db"));
    }

    @Test
    public void importingABackupBringsTheOldDataBackAndRecalculates() {
        DayData.twoCycles();
        LadyCycle.database.recalculate();
        LadyCycle activity = start();
        File backup = manualBackup(activity);
        markBleeding(1);
        CycleDatabase changed = LadyCycle.database;
        // The backup was made before the change; after it the current cycle index is 2, against 1
        // once the backup is restored.
        assertEquals(2, changed.getCurrentCycleIndex());

        menu(activity, R.id.menu_import);
        // Item 0 of the import list is the backup just made.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The import replaces the database object instead of updating the old one in place.
        assertNotSame(changed, LadyCycle.database);
        assertEquals(0, LadyCycle.database.findDay(DayData.iso(1)).period);
        assertEquals(1, LadyCycle.database.getCurrentCycleIndex());
        assertEquals("Backup imported from " + backup.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importWithoutNotifyShowsNothingAndOnlyWarnsWhileCalculating() {
        DayData.twoCycles();
        LadyCycle activity = start();
        File backup = manualBackup(activity);
        markBleeding(1);
        // Clears the backup's toast, so the count below covers only the import.
        ShadowToast.reset();
        // With false, the import shows no toast at all, as the zero count confirms.
        new DatabaseImportTask(backup, false, activity).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, LadyCycle.database.getCurrentCycleIndex());

        // While the calculating flag is set, the import warns even without notify, and the
        // expected index is -1 rather than the 1 seen above.
        LadyCycle.calculating = true;
        new DatabaseImportTask(backup, false, activity).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.parsing_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, LadyCycle.database.getCurrentCycleIndex());
    }

    @Test
    public void importIsRefusedWhenTheCurrentDatabaseCannotBeSavedFirst() {
        DayData.twoCycles();
        LadyCycle activity = start();
        File backup = manualBackup(activity);
        markBleeding(1);
        // A directory occupies the path where the current database is saved before importing, so
        // that save fails and the import has to stop.
        assertTrue(new File(backup.getParentFile(), "autoimportbackup-" + CycleDatabase.DATABASE_NAME).mkdir());
        new DatabaseImportTask(backup, true, activity).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Import failed from " + backup.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The live data still holds the value written by markBleeding.
        assertEquals(2, LadyCycle.database.findDay(DayData.iso(1)).period);
    }

    @Test
    public void csvExportWritesTheDaysAndSaysWhenItFails() throws Exception {
        DayData.addDay(3, "temperatur", 36.5);
        DayData.addDay(2, "temperatur", 36.6);
        LadyCycle activity = start();
        menu(activity, R.id.menu_export_csv);
        File csv = new File(DataImporter.getBackupDirectory(), "my_exported_cycle_days.csv");
        assertEquals("Export successful\n" + csv.getAbsolutePath() + "\n", ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(csv.toPath());
        // One line per stored day, and two days were added.
        assertEquals(2, lines.size());
        Date day = LadyCycle.database.findDay(DayData.iso(3)).getDate();
        // Fields are tab-separated, and each line begins with the year, month and day without
        // leading zeros.
        assertTrue(lines.get(0).startsWith(new SimpleDateFormat("yyyy\tM\td\t").format(day)));
        // Fields a day does not have are not written out as the text null.
        assertFalse(lines.get(0).contains("null"));

        // A directory at the file's path makes the next export fail.
        assertTrue(csv.delete() && csv.mkdir());
        menu(activity, R.id.menu_export_csv);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export failed: "));
    }
}
