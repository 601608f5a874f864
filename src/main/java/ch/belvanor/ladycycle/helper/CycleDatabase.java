/*
 * Stores each day's entry in an SQLite table, with link tables for distractors and mucus
 * specifications, and rebuilds cycles from those days. recalculate reads all days in date order
 * and starts a cycle at each bleeding day that follows a gap. It then marks each cycle's fertile
 * phase and computes statistics over the completed cycles. The cycle list and the statistics array
 * are swapped in whole, and the many getters read them for charts, the calendar, predictions and
 * export. open must run before any query, and recalculate must run before any cycle or statistic
 * is read.
 */
package ch.belvanor.ladycycle.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.cycle.CycleModel;
import ch.belvanor.ladycycle.cycle.Day;
import ch.belvanor.ladycycle.ibuttonreader.ReaderDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The app's SQLite store of days, and the cycles built from them. Cycles are indexed from 0 (the
 * oldest) to getCurrentCycleIndex() (the open one, which ends today).
 */
public class CycleDatabase {

    public static final String DATABASE_NAME = "LadyCycleDBX.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DAYS = "days";

    /** A bleeding day opens a new cycle when no bleeding day lies within this many days before it. */
    private static final int BLEEDING_GAP = 3;

    /**
     * Each name becomes an INTEGER column defaulting to 0 when the table is created; renaming one
     * here changes the schema of new databases only, since onUpgrade does nothing.
     */
    private static final String[] INT_COLUMNS = {"messweise", "periode", "zwischenblutung",
            "schmierblutung", "is_lower_zervixquality", "zervixschleim_empfinden",
            "zervixschleim_aussehen", "is_day_x", "conception", "gv", "gbm_lage", "gbm_oeffnung",
            "gbm_festigkeit", "cycletype", "usebreak", "postpill", "temperaturvalue_excluded",
            "cervix_excluded"};
    private static final String[] TEXT_COLUMNS = {"dt", "timezone", "comment_text",
            "body_other_text", "psych_other_text", "medication_text", "commentadv_text",
            "specialrule", "cervix_excluded_reason", "usage"};

    private final Context context;
    private final Helper helper;
    private SQLiteDatabase db;

    /**
     * Replaced as a whole rather than modified, and readers copy the reference into a local first,
     * so a list swapped in by another thread cannot change between a size check and a get.
     */
    private volatile List<CycleModel> cycles = new ArrayList<CycleModel>();
    /**
     * Indexed by the constants below. It is replaced whole by computeStatistics and release, and
     * starts as all zeros, which the getters return until recalculate has run.
     */
    private volatile double[] cycleStats = new double[STAT_COUNT];

    private static final int STAT_COUNT = 21;
    private static final int CYCLE_COUNT = 0, VALID_CYCLES = 1, AVG_LENGTH = 2, SD_LENGTH = 3,
            AVG_MENS = 4, MISSING = 5, AVG_MISSING = 6, AVG_MUCUS = 7, AVG_TIME = 8, SD_TIME = 9,
            AVG_FOLLICLE_TEMP = 10, SD_FOLLICLE_TEMP = 11, AVG_LUTEAL_TEMP = 12, SD_LUTEAL_TEMP = 13,
            AVG_CYCLE_TEMP = 14, SD_CYCLE_TEMP = 15, AVG_FOLLICLE = 16, AVG_LUTEAL = 17,
            OVULATION_INDEX = 18, PHASE_DIFF = 19, DEFAULT_INDEX = 20;

    public CycleDatabase(Context context) {
        this.context = context.getApplicationContext();
        this.helper = new Helper(this.context);
    }

    private class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // the backup and import tasks copy the database file alone
            setWriteAheadLoggingEnabled(false);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the days table from fixed columns, INT_COLUMNS, one INTEGER column per
            // symptom from Day.NAMES starting at index 1, and TEXT_COLUMNS. Only the *_other_text
            // columns get an empty-string default.
            StringBuilder sql = new StringBuilder("CREATE TABLE " + DAYS
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, entrydate TEXT UNIQUE NOT NULL,"
                    + " temperatur REAL DEFAULT 0, weight REAL DEFAULT 0");
            for (String column : INT_COLUMNS) {
                sql.append(", ").append(column).append(" INTEGER DEFAULT 0");
            }
            for (int i = 1; i < Day.NAMES.length; i++) {
                sql.append(", ").append(Day.symptomName(i)).append(" INTEGER DEFAULT 0");
            }
            for (String column : TEXT_COLUMNS) {
                sql.append(", ").append(column).append(column.endsWith("_other_text") ? " TEXT DEFAULT ''" : " TEXT");
            }
            db.execSQL(sql.append(")").toString());
            db.execSQL("CREATE TABLE distractors (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
            db.execSQL("CREATE TABLE day_distractors (day_id INTEGER NOT NULL, distractor_id INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE specifications (_id INTEGER PRIMARY KEY, category TEXT NOT NULL, name TEXT NOT NULL)");
            db.execSQL("CREATE TABLE day_specifications (day_id INTEGER NOT NULL, specification_id INTEGER NOT NULL)");
            // The two categories get fixed ids starting at 10 and 22, so the first array must hold
            // at most 12 names, or its ids would collide with those of the second.
            insertSpecifications(db, "empfinden", 10, R.array.def_zervixschleim_empfinden_specifications);
            insertSpecifications(db, "aussehen", 22, R.array.def_zervixschleim_aussehen_specifications);
        }

        private void insertSpecifications(SQLiteDatabase db, String category, int firstId, int arrayId) {
            String[] names = context.getResources().getStringArray(arrayId);
            for (int i = 0; i < names.length; i++) {
                ContentValues values = new ContentValues();
                values.put("_id", firstId + i);
                values.put("category", category);
                values.put("name", names[i]);
                db.insert("specifications", null, values);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Must run before any other method that touches db, since db is null until then and again
     * after close.
     */
    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        db = null;
    }

    /** Drops the cycles built from the data. */
    public void release() {
        // Fresh empty objects replace the old ones instead of clearing them, so a reader holding
        // the old list keeps a consistent view.
        cycles = new ArrayList<CycleModel>();
        cycleStats = new double[STAT_COUNT];
        LadyCycle.cycleDataLoaded = false;
    }

    /** Writes everything into the database file, so that it can be copied. */
    public void flush() {
        // rawQuery is lazy, so the cursor has to be moved for the checkpoint statement to actually
        // run before it is closed.
        Cursor c = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
        c.moveToFirst();
        c.close();
    }

    // ---------------------------------------------------------------------------------------
    // days

    /** The stored day of an ISO date ("yyyy-MM-dd"), or an empty day with id -1. */
    public Day findDay(String isoDate) {
        Cursor c = db.query(DAYS, null, "entrydate = ?", new String[]{isoDate}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return new Day(c);
            }
        } finally {
            c.close();
        }
        return new Day(parseIso(isoDate), isoDate);
    }

    public long insertDay(ContentValues values) {
        return db.insert(DAYS, null, values);
    }

    /** Updates the day with the given id and returns that id. */
    public long updateDay(ContentValues values, int id) {
        db.update(DAYS, values, "_id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    /** A day is marked when distractors are linked to it. */
    public boolean isDayMarked(int id) {
        return !getDayDistractors(id).isEmpty();
    }

    /** Stores an imported reading as its day's temperature and time. */
    public void addSample(ReaderDevice.Sample sample) {
        // The date key uses the default time zone, so a reading belongs to the local calendar day
        // on which it was taken.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
        String date = iso.format(sample.date);
        double value = sample.value;
        if (!LadyCycle.useCelsius) {
            // Readings arrive in Celsius and are stored in the unit of the settings: 36.5 becomes
            // 36.5 * 9 / 5 + 32 = 97.7. Both are then rounded to two decimals.
            value = value * 9 / 5 + 32;
        }
        ContentValues values = new ContentValues();
        values.put("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(sample.date));
        values.put("temperatur", Math.round(value * 100) / 100d);
        // The measuring method comes from the settings and must parse as an int.
        values.put("messweise", Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("messweise", "0")));
        Day day = findDay(date);
        // A new day also gets its date key and time zone name; an existing day keeps its own and
        // gets only the temperature, time and method overwritten.
        if (day.id == -1) {
            values.put("entrydate", date);
            values.put("timezone", TimeZone.getDefault().getDisplayName());
            insertDay(values);
        } else {
            updateDay(values, day.id);
        }
    }

    // ---------------------------------------------------------------------------------------
    // distractors and mucus specifications

    public TreeMap<Integer, String> getDistractors() {
        return queryNames("SELECT _id, name FROM distractors ORDER BY _id", new String[0]);
    }

    public long addDistractor(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return db.insert("distractors", null, values);
    }

    public Set<Integer> getDayDistractors(long dayId) {
        return queryIds("SELECT distractor_id FROM day_distractors WHERE day_id = ?", dayId);
    }

    public void setDayDistractors(int dayId, ArrayList<Integer> ids) {
        replaceLinks("day_distractors", "distractor_id", dayId, ids, null);
    }

    /** The names of the distractors linked to a day, at most limit of them. */
    public TreeMap<Integer, String> getRelations(int dayId, String limit) {
        return queryNames("SELECT d._id, d.name FROM distractors d JOIN day_distractors l ON l.distractor_id = d._id"
                + " WHERE l.day_id = ? ORDER BY d._id LIMIT ?", new String[]{String.valueOf(dayId), limit});
    }

    public TreeMap<Integer, String> getEmpfindenSpecifications() {
        return queryNames("SELECT _id, name FROM specifications WHERE category = ? ORDER BY _id", new String[]{"empfinden"});
    }

    public TreeMap<Integer, String> getAussehenSpecifications() {
        return queryNames("SELECT _id, name FROM specifications WHERE category = ? ORDER BY _id", new String[]{"aussehen"});
    }

    public Set<Integer> getDayEmpfindenSpecifications(long dayId) {
        return queryIds("SELECT l.specification_id FROM day_specifications l JOIN specifications s ON s._id = l.specification_id"
                + " WHERE l.day_id = ? AND s.category = 'empfinden'", dayId);
    }

    public Set<Integer> getDayAussehenSpecifications(long dayId) {
        return queryIds("SELECT l.specification_id FROM day_specifications l JOIN specifications s ON s._id = l.specification_id"
                + " WHERE l.day_id = ? AND s.category = 'aussehen'", dayId);
    }

    public void setDayEmpfindenSpecifications(int dayId, ArrayList<Integer> ids) {
        replaceLinks("day_specifications", "specification_id", dayId, ids, "empfinden");
    }

    public void setDayAussehenSpecifications(int dayId, ArrayList<Integer> ids) {
        replaceLinks("day_specifications", "specification_id", dayId, ids, "aussehen");
    }

    private TreeMap<Integer, String> queryNames(String sql, String[] args) {
        TreeMap<Integer, String> names = new TreeMap<Integer, String>();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            names.put(c.getInt(0), c.getString(1));
        }
        c.close();
        return names;
    }

    private Set<Integer> queryIds(String sql, long dayId) {
        Set<Integer> ids = new HashSet<Integer>();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(dayId)});
        while (c.moveToNext()) {
            ids.add(c.getInt(0));
        }
        c.close();
        return ids;
    }

    /** Replaces the links of a stored day; a day that is not stored (id -1) has none. */
    private void replaceLinks(String table, String column, int dayId, ArrayList<Integer> ids, String category) {
        // Links need a stored day id, so a day that is not yet stored leaves the tables untouched
        // and the given ids are dropped.
        if (dayId == -1) {
            return;
        }
        // The delete and the inserts run in one transaction, so a failure part way through keeps
        // the old links. Without a category every link of the day is removed; with one, only links
        // to specifications of that category are removed, so that setting one mucus category keeps
        // the other.
        db.beginTransaction();
        try {
            if (category == null) {
                db.delete(table, "day_id = ?", new String[]{String.valueOf(dayId)});
            } else {
                db.delete(table, "day_id = ? AND " + column + " IN (SELECT _id FROM specifications WHERE category = ?)",
                        new String[]{String.valueOf(dayId), category});
            }
            for (Integer id : ids) {
                ContentValues values = new ContentValues();
                values.put("day_id", dayId);
                values.put(column, id);
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------------------------------
    // cycles

    /**
     * Builds the cycles from the stored days: each bleeding day after a bleeding-free gap starts
     * a cycle, which ends the day before the next one; the last cycle ends today. Then marks their
     * phases and computes the statistics.
     */
    public void recalculate() {
        // A new list is built here and only published at the end, so readers see either the old
        // cycles or the complete new ones.
        List<CycleModel> built = new ArrayList<CycleModel>();
        Cursor c = db.query(DAYS, null, null, null, null, null, "entrydate");
        try {
            List<Integer> starts = new ArrayList<Integer>();
            List<String> dates = new ArrayList<String>();
            Date lastBleeding = null;
            while (c.moveToNext()) {
                String date = c.getString(c.getColumnIndex("entrydate"));
                dates.add(date);
                if (c.getInt(c.getColumnIndex("periode")) > 0) {
                    Date d = parseIso(date);
                    // Each bleeding day updates lastBleeding, so a run of bleeding days counts the
                    // gap from the latest one, and the first bleeding day ever always starts a
                    // cycle. Days before the first bleeding day belong to no cycle.
                    if (lastBleeding == null || daysBetween(lastBleeding, d) > BLEEDING_GAP) {
                        starts.add(c.getPosition());
                    }
                    lastBleeding = d;
                }
            }
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            for (int k = 0; k < starts.size(); k++) {
                // A cycle covers cursor rows from its start up to the next start, or up to the
                // last stored day.
                int end = k + 1 < starts.size() ? starts.get(k + 1) : dates.size();
                CycleModel cycle = new CycleModel();
                int storedType = 0;
                for (int pos = starts.get(k); pos < end; pos++) {
                    c.moveToPosition(pos);
                    cycle.loadRawDay(c);
                    // The highest cycle type stored on any of the cycle's days wins, and 0 leaves
                    // the type CycleModel sets itself.
                    storedType = Math.max(storedType, c.getInt(c.getColumnIndex("cycletype")));
                }
                if (k + 1 < starts.size()) {
                    // A completed cycle is anchored at the next cycle's first date with -1, which
                    // the class comment describes as ending the day before.
                    cycle.setAnchorDate(dates.get(end), -1);
                } else {
                    String last = dates.get(end - 1);
                    // ISO dates compare as text in date order. The open cycle reaches today, or
                    // the last stored day when that lies in the future.
                    cycle.setAnchorDate(last.compareTo(today) > 0 ? last : today, 0);
                }
                cycle.rebuildDays();
                if (storedType != 0) {
                    cycle.setCycleType(storedType);
                }
                built.add(cycle);
            }
        } finally {
            c.close();
        }
        for (CycleModel cycle : built) {
            // Phases are marked only after every cycle is built, and before the list is published.
            markCycle(cycle);
        }
        // Assigned before computeStatistics because that method's getMensEnd reads through
        // getCycle, which uses this field.
        cycles = built;
        computeStatistics(built);
        LadyCycle.cycleDataLoaded = true;
        // Must follow the publication above, since it reads the current cycle through getCycle.
        updateCycleInfo();
    }

    /** Marks the phases of a cycle and its ovulation day. */
    private void markCycle(CycleModel cycle) {
        int start = getFertileStart(cycle);
        int end = getFertileEnd(cycle, start);
        Vector<Day> days = cycle.getDays();
        // While the end of the fertile time is open, every day from its start on gets mark 2
        // directly.
        if (end == -1) {
            for (int i = start; i < days.size(); i++) {
                days.get(i).mark = 2;
            }
        }
        cycle.markPhases(start, end, start, -1, -1);
        int ovulation = cycle.predictOvulationIndex();
        if (ovulation >= 0 && ovulation < days.size()) {
            // A predicted index outside the cycle's days is ignored.
            days.get(ovulation).ovulation = 1;
        }
    }

    /**
     * First fertile day: day 6, or earlier by the minus-8 rule (earliest first higher day) or the
     * minus-20 rule (shortest cycle) from the settings, or the first day with mucus; day 1 after
     * the pill.
     */
    private int getFertileStart(CycleModel cycle) {
        // A flagged first day makes the cycle fertile from its first day on, before the settings
        // are consulted.
        if (cycle.isFirstDayFlagged()) {
            return 0;
        }
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The index is 0-based, so 5 is day 6. With a first higher day of 12 the index is 12 - 9 =
        // 3 (day 4, that is 12 - 8). With a shortest cycle of 26 it is 26 - 21 = 5 (day 6, that is
        // 26 - 20). The smallest candidate wins, and negative ones clamp to 0. Both settings must
        // parse as ints when set.
        int start = 5;
        String firstHigherDay = prefs.getString("firsthigherday", "");
        if (!firstHigherDay.equals("")) {
            start = Math.min(start, Integer.parseInt(firstHigherDay) - 9);
        }
        String minCycle = prefs.getString("mincycleduration", "");
        if (!minCycle.equals("")) {
            start = Math.min(start, Integer.parseInt(minCycle) - 21);
        }
        // The index findFirstRiseIndex gives can move the start earlier, never later.
        int mucus = cycle.findFirstRiseIndex();
        if (mucus != -1) {
            start = Math.min(start, mucus);
        }
        return Math.max(start, 0);
    }

    /**
     * Last fertile day: the day before a manually set end, else the later of the completed
     * temperature shift and three days after the mucus peak; -1 while either is open.
     */
    private int getFertileEnd(CycleModel cycle, int start) {
        int marked = cycle.findFirstMarkedIndex();
        if (marked != -1) {
            // A marked day ends the fertile time on the day before it, but never before start; a
            // mark on day 0 with start 0 gives 0.
            return Math.max(marked - 1, start);
        }
        int temperature = cycle.findOvulationIndex();
        // Without a completed temperature shift the end stays open.
        if (temperature == -1) {
            return -1;
        }
        int mucus = cycle.findLatePeakIndex();
        if (mucus == -1) {
            // With no late peak, a found threshold keeps the end open; otherwise the temperature
            // index stands in for the mucus one.
            if (cycle.findThresholdIndex() != -1) {
                return -1;
            }
            mucus = temperature;
        }
        int end = Math.max(Math.max(temperature, mucus), start);
        // The result is the later of the two indexes, at least start. An end on or beyond the
        // cycle's last index counts as not yet reached and gives -1.
        return end < cycle.getDayTotal() ? end : -1;
    }

    public CycleModel getCycle(int index) {
        // The local copy keeps the bounds check and the get on the same list. An index out of
        // range gives null, which most per-cycle getters below dereference, so they need a valid
        // index.
        List<CycleModel> all = cycles;
        if (index < 0 || index >= all.size()) {
            return null;
        }
        return all.get(index);
    }

    public int getCurrentCycleIndex() {
        return cycles.size() - 1;
    }

    public boolean hasCycles() {
        return !cycles.isEmpty();
    }

    /** Reads today's fertility status from the phase mark of the current cycle's last day. */
    public void updateCycleInfo() {
        CycleModel cycle = getCycle(getCurrentCycleIndex());
        // Without a current cycle or with an empty one the status is 0.
        if (cycle == null || cycle.getDayTotal() == 0) {
            LadyCycle.fertilityStatus = 0;
            return;
        }
        LadyCycle.fertilityStatus = cycle.getLastDay().mark;
    }

    public boolean isPremiumActive() {
        return LadyCycle.premium;
    }

    // per-cycle values

    public int getCycleLength(int cycle) {
        CycleModel model = getCycle(cycle);
        return model == null ? 0 : model.getDayTotal();
    }

    /** Temperature of each day, Double.MAX_VALUE where there is no valid one. */
    public double[] getCycleDays(int cycle) {
        // The index must be valid, since getCycle gives null otherwise.
        return getCycle(cycle).getDayValues();
    }

    /** Number of days in all cycles. */
    public int getCycleDays() {
        int total = 0;
        for (CycleModel cycle : cycles) {
            total += cycle.getDayTotal();
        }
        return total;
    }

    public double[] getMensValues(int cycle) {
        // Each entry is the stored bleeding value of that day.
        Day[] days = getCycle(cycle).getDayArray();
        double[] values = new double[days.length];
        for (int i = 0; i < days.length; i++) {
            values[i] = days[i].period;
        }
        return values;
    }

    /** Mucus score of each day whose mucus is not excluded. */
    public double[] getZervixQuality(int cycle) {
        return getCycle(cycle).getMeasuredValues();
    }

    /** 1 on days whose mucus is excluded. */
    public double[] getZervixExcluded(int cycle) {
        Day[] days = getCycle(cycle).getDayArray();
        double[] values = new double[days.length];
        for (int i = 0; i < days.length; i++) {
            values[i] = days[i].isCervixIncluded() ? 0 : 1;
        }
        return values;
    }

    /** Cervix signs of each day: position, opening and firmness. */
    public int[][] getCervixSigns(int cycle) {
        return getCycle(cycle).getFlagMatrix();
    }

    /**
     * Each entry is that day's gv value, in day order.
     */
    public int[] getGvFlags(int cycle) {
        Day[] days = getCycle(cycle).getDayArray();
        int[] flags = new int[days.length];
        for (int i = 0; i < days.length; i++) {
            flags[i] = days[i].gv;
        }
        return flags;
    }

    /** The six readings the temperature shift was measured against; Double.MAX_VALUE elsewhere. */
    public double[] getLowValues(int cycle) {
        return shiftReadings(getCycle(cycle), false);
    }

    /** The higher readings of the temperature shift; Double.MAX_VALUE elsewhere. */
    public double[] getHighValues(int cycle) {
        return shiftReadings(getCycle(cycle), true);
    }

    private double[] shiftReadings(CycleModel cycle, boolean high) {
        Day[] days = cycle.getDayArray();
        double[] values = new double[days.length];
        java.util.Arrays.fill(values, Double.MAX_VALUE);
        // No readings are given when there is no completed shift or when a day is marked manually,
        // which matches getFertileEnd's choice of the marked day over the temperature shift.
        int last = cycle.findOvulationIndex();
        if (last == -1 || cycle.findFirstMarkedIndex() != -1) {
            return values;
        }
        int first = cycle.findOvulationDay();
        if (high) {
            // The higher readings run from findOvulationDay through findOvulationIndex inclusive,
            // with excluded or invalid days left at Double.MAX_VALUE.
            for (int i = first; i <= last; i++) {
                if (days[i].isValidAndNotExcluded()) {
                    values[i] = days[i].getTemperature();
                }
            }
        } else {
            int count = 0;
            // The lower readings walk back from the day before the shift and collect up to six
            // valid days, skipping invalid ones, so gaps can stretch them over more than six days.
            for (int i = first - 1; i >= 0 && count < 6; i--) {
                if (days[i].isValidAndNotExcluded()) {
                    values[i] = days[i].getTemperature();
                    count++;
                }
            }
        }
        return values;
    }

    /** First fertile day of a cycle, 0-based. */
    public int getPeriodStart(int cycle) {
        // Reads the settings and the cycle on each call, so it matches the marks set by the last
        // recalculate only while the settings are unchanged.
        return getFertileStart(getCycle(cycle));
    }

    /** Last fertile day of a cycle, 0-based; -1 while it is not known. */
    public int getPeriodEnd(int cycle) {
        CycleModel model = getCycle(cycle);
        // Computed the same way as in markCycle, including -1 while the end is open.
        return getFertileEnd(model, getFertileStart(model));
    }

    /** Ovulation day of a cycle as a day number (1-based); -1 when none was found. */
    public int getOvulationDay(int cycle) {
        int index = getCycle(cycle).predictOvulationIndex();
        // The 0-based index 13 gives day 14, and a negative index gives -1.
        return index < 0 ? -1 : index + 1;
    }

    /** Day number (1-based) of the last bleeding day at the start of a cycle. */
    public int getMensEnd(int cycle) {
        Day[] days = getCycle(cycle).getDayArray();
        int end = 0;
        // The search reaches up to BLEEDING_GAP days past the last bleeding day found. With
        // bleeding at indexes 0, 1 and 4, index 4 is still within 1 + 3 and becomes the end, and
        // the search then stops after index 7, returning 5. Without bleeding at index 0 the result
        // is still 1.
        for (int i = 0; i < days.length && i <= end + BLEEDING_GAP; i++) {
            if (days[i].period > 0) {
                end = i;
            }
        }
        return end + 1;
    }

    public String getDateText(int cycle, int day) {
        // day is the index in the cycle's days, and the text uses the display format of the
        // selected locale.
        return LadyCycle.displayDateFormat.format(getCycle(cycle).getDay(day).getDate());
    }

    public double[] getSymptomValues(int cycle, int symptom) {
        Day[] days = getCycle(cycle).getDayArray();
        double[] values = new double[days.length];
        for (int i = 0; i < days.length; i++) {
            // valueFor decides the value for the symptom number, which must be one Day accepts.
            values[i] = days[i].valueFor(symptom);
        }
        return values;
    }

    public double[] getWeights(int cycle) {
        Day[] days = getCycle(cycle).getDayArray();
        double[] values = new double[days.length];
        for (int i = 0; i < days.length; i++) {
            // Each entry is the stored weight of that day, in day order.
            values[i] = days[i].weight;
        }
        return values;
    }

    /** The two symptoms' values on each stored day with either of them, or null without such days. */
    public List<double[]> getCorrelationData(int symptomA, int symptomB) {
        List<Day> stored = new ArrayList<Day>();
        for (CycleModel cycle : cycles) {
            // Only the days loaded from the database are used, not the days rebuilt between them.
            for (int i = 0; i < cycle.getRawDayCount(); i++) {
                Day day = cycle.getRawDay(i);
                if (day.valueFor(symptomA) > 0 || day.valueFor(symptomB) > 0) {
                    stored.add(day);
                }
            }
        }
        if (stored.isEmpty()) {
            return null;
        }
        double[] a = new double[stored.size()];
        double[] b = new double[stored.size()];
        for (int i = 0; i < a.length; i++) {
            // Values are capped at 5, so a stored 7 counts as 5.
            a[i] = Math.min(5, stored.get(i).valueFor(symptomA));
            b[i] = Math.min(5, stored.get(i).valueFor(symptomB));
        }
        List<double[]> data = new ArrayList<double[]>();
        data.add(a);
        data.add(b);
        return data;
    }

    // predictions

    /** Ovulation day (0-based) expected from the average cycle length. */
    public int getDefaultDayIndex() {
        // Set by computeStatistics to the expected cycle length less 15, so 28 gives index 13,
        // which is day 14.
        return (int) cycleStats[DEFAULT_INDEX];
    }

    private int getExpectedCycleLength() {
        // With at least one completed cycle the rounded average length is used, and 28.6 gives 29.
        // Otherwise the average set in the settings is used, and 28 when none is set; that setting
        // must parse as an int.
        if (cycleStats[CYCLE_COUNT] > 0) {
            return (int) Math.round(cycleStats[AVG_LENGTH]);
        }
        String avg = PreferenceManager.getDefaultSharedPreferences(context).getString("avgcycleduration", "");
        return avg.equals("") ? 28 : Integer.parseInt(avg);
    }

    private int getExpectedLutealLength() {
        // Falls back to 14 days when no completed cycle has an ovulation.
        return cycleStats[VALID_CYCLES] > 0 ? (int) Math.round(cycleStats[AVG_LUTEAL]) : 14;
    }

    /** Index in the current cycle at which the next one is expected to start. */
    private int getNextMensIndex(CycleModel cycle) {
        int ovulation = cycle.predictOvulationIndex();
        if (ovulation >= 0) {
            // For example, ovulation at index 13 and a luteal length of 14 give index 28, the day
            // after a 28-day cycle. Without an ovulation the expected cycle length is used.
            return ovulation + getExpectedLutealLength() + 1;
        }
        return getExpectedCycleLength();
    }

    private Date getNextMensDate() {
        CycleModel cycle = getCycle(getCurrentCycleIndex());
        if (cycle == null) {
            return null;
        }
        return cycle.getFirstDatePlus(getNextMensIndex(cycle));
    }

    /** Days from today to the expected start of the next cycle; negative when overdue. */
    public int getDaysToNextMens() {
        Date next = getNextMensDate();
        if (next == null) {
            return -1;
        }
        // Counts from today's midnight. -1 is also returned when there is no cycle.
        return daysBetween(startOfDay(new Date()), next);
    }

    public String getNextMensDateText() {
        Date next = getNextMensDate();
        return next == null ? "" : LadyCycle.displayDateFormat.format(next);
    }

    /** Whether a date is the expected ovulation day of the current cycle. */
    public boolean isPredictedOvulationDay(Date date) {
        CycleModel cycle = getCycle(getCurrentCycleIndex());
        if (cycle == null || getDefaultDayIndex() < 0) {
            return false;
        }
        // Compares calendar days through daysBetween, so the time of day of date does not matter.
        return daysBetween(cycle.getFirstDatePlus(getDefaultDayIndex()), date) == 0;
    }

    // calendar

    /** The days of the cycles from one date to another, in date order, null where none is stored. */
    public Day[] getEntriesBetween(Date from, Date to, int count) {
        // The array holds at least count slots and at least one per day in the range. Index 0 is
        // the day of from, and days outside the array are dropped.
        Day[] entries = new Day[Math.max(count, daysBetween(from, to) + 1)];
        for (CycleModel cycle : cycles) {
            // A date covered by two cycles keeps the day of the later one, since later cycles
            // overwrite.
            for (Day day : cycle.getDays()) {
                int i = daysBetween(startOfDay(from), day.getDate());
                if (i >= 0 && i < entries.length) {
                    entries[i] = day;
                }
            }
        }
        return entries;
    }

    /** Prediction markers of the next cycles that lie before today (an overdue period). */
    public Day[] getEntriesBefore(int cycleCount) {
        return predictions(cycleCount, true);
    }

    /** Prediction markers of the next cycles from today on. */
    public Day[] getEntriesAfter(int cycleCount) {
        return predictions(cycleCount, false);
    }

    private Day[] predictions(int cycleCount, boolean past) {
        List<Day> markers = new ArrayList<Day>();
        Date next = getNextMensDate();
        if (next != null) {
            Date today = startOfDay(new Date());
            // Each predicted period lasts the rounded average bleeding length, at least 1 day, so
            // an average of 0 from no completed cycle still gives one marker.
            int mensLength = Math.max(1, (int) Math.round(cycleStats[AVG_MENS]));
            for (int k = 0; k < cycleCount; k++) {
                // Cycle k is predicted k expected lengths after the next start, so the spacing
                // comes from the statistics rather than the current cycle.
                Date cycleStart = plusDays(next, k * getExpectedCycleLength());
                for (int d = 0; d < mensLength; d++) {
                    addMarker(markers, plusDays(cycleStart, d), 2, today, past);
                }
                // The ovulation marker is skipped when the expected index is 0 or less, as with an
                // expected length of 15 or less.
                if (getDefaultDayIndex() > 0) {
                    addMarker(markers, plusDays(cycleStart, getDefaultDayIndex()), 4, today, past);
                }
            }
        }
        return markers.toArray(new Day[0]);
    }

    private static void addMarker(List<Day> markers, Date date, int type, Date today, boolean past) {
        // A marker is kept only on its side of today, so together getEntriesBefore and
        // getEntriesAfter hold each marker exactly once.
        if (date.before(today) == past) {
            Day marker = new Day(date, new SimpleDateFormat("yyyy-MM-dd").format(date));
            marker.markerType = type;
            markers.add(marker);
        }
    }

    /**
     * Markers of the current cycle: its expected ovulation day while none was found, and the
     * coming infertile days once its fertile time has ended.
     */
    public Day[] getSpecialEntries() {
        List<Day> markers = new ArrayList<Day>();
        CycleModel cycle = getCycle(getCurrentCycleIndex());
        if (cycle != null) {
            Date today = startOfDay(new Date());
            // The expected ovulation marker is shown only while the current cycle has no predicted
            // ovulation, and only when it lies today or later.
            if (cycle.predictOvulationIndex() == -1 && getDefaultDayIndex() > 0) {
                addMarker(markers, cycle.getFirstDatePlus(getDefaultDayIndex()), 4, today, false);
            }
            // Once the fertile time has an end, the days from the cycle's current length up to the
            // expected next start are marked infertile (type 3), from today on.
            if (getFertileEnd(cycle, getFertileStart(cycle)) != -1) {
                for (int i = cycle.getDayTotal(); i < getNextMensIndex(cycle); i++) {
                    addMarker(markers, cycle.getFirstDatePlus(i), 3, today, false);
                }
            }
        }
        return markers.toArray(new Day[0]);
    }

    // ---------------------------------------------------------------------------------------
    // statistics over the completed cycles

    private void computeStatistics(List<CycleModel> all) {
        double[] stats = new double[STAT_COUNT];
        // The last cycle is the open one and is left out, so a single cycle gives no statistics.
        int completed = Math.max(all.size() - 1, 0);
        List<Double> lengths = new ArrayList<Double>();
        List<Double> mensLengths = new ArrayList<Double>();
        List<Double> follicleLengths = new ArrayList<Double>();
        List<Double> lutealLengths = new ArrayList<Double>();
        List<Double> ovulations = new ArrayList<Double>();
        List<Double> follicleTemps = new ArrayList<Double>();
        List<Double> lutealTemps = new ArrayList<Double>();
        List<Double> cycleTemps = new ArrayList<Double>();
        List<Double> times = new ArrayList<Double>();
        int missing = 0;
        int mucusDays = 0;
        for (int k = 0; k < completed; k++) {
            CycleModel cycle = all.get(k);
            lengths.add((double) cycle.getDayTotal());
            // getMensEnd reads the published list, so k must index the same cycle there as in all;
            // recalculate publishes before calling this.
            mensLengths.add((double) getMensEnd(k));
            for (Day day : cycle.getDays()) {
                if (day.isValidAndNotExcluded()) {
                    cycleTemps.add(day.getTemperature());
                    // Only valid temperatures that have a recorded time count for the measuring
                    // time, which is in minutes after midnight.
                    if (day.getTimeText() != null) {
                        times.add((double) day.getMinutesOfDay());
                    }
                } else {
                    missing++;
                }
                if (day.mucusSensation > 0 || day.mucusAppearance > 0) {
                    mucusDays++;
                }
            }
            int ovulation = cycle.predictOvulationIndex();
            if (ovulation >= 0) {
                ovulations.add((double) ovulation);
                // The follicular length counts days up to and including the ovulation index, so
                // index 13 gives 14.
                follicleLengths.add((double) ovulation + 1);
                lutealLengths.add((double) cycle.getDaysAfterPeak());
                for (double t : cycle.getPreCycleValues()) {
                    follicleTemps.add(t);
                }
                for (double t : cycle.getPostCycleValues()) {
                    lutealTemps.add(t);
                }
            }
        }
        stats[CYCLE_COUNT] = completed;
        stats[VALID_CYCLES] = ovulations.size();
        stats[AVG_LENGTH] = Statistics.mean(toArray(lengths));
        stats[SD_LENGTH] = Statistics.standardDeviation(toArray(lengths));
        stats[AVG_MENS] = Statistics.mean(toArray(mensLengths));
        stats[MISSING] = missing;
        stats[AVG_MISSING] = completed == 0 ? 0 : (double) missing / completed;
        stats[AVG_MUCUS] = completed == 0 ? 0 : (double) mucusDays / completed;
        stats[AVG_TIME] = Statistics.mean(toArray(times));
        stats[SD_TIME] = Statistics.standardDeviation(toArray(times));
        stats[AVG_FOLLICLE_TEMP] = Statistics.mean(toArray(follicleTemps));
        stats[SD_FOLLICLE_TEMP] = Statistics.standardDeviation(toArray(follicleTemps));
        stats[AVG_LUTEAL_TEMP] = Statistics.mean(toArray(lutealTemps));
        stats[SD_LUTEAL_TEMP] = Statistics.standardDeviation(toArray(lutealTemps));
        stats[AVG_CYCLE_TEMP] = Statistics.mean(toArray(cycleTemps));
        stats[SD_CYCLE_TEMP] = Statistics.standardDeviation(toArray(cycleTemps));
        stats[AVG_FOLLICLE] = Statistics.mean(toArray(follicleLengths));
        stats[AVG_LUTEAL] = Statistics.mean(toArray(lutealLengths));
        stats[OVULATION_INDEX] = ovulations.isEmpty() ? -1 : Math.round(Statistics.mean(toArray(ovulations)));
        stats[PHASE_DIFF] = stats[AVG_LUTEAL_TEMP] - stats[AVG_FOLLICLE_TEMP];
        // Any NaN result is set to 0, except the three temperature standard deviations, which keep
        // NaN.
        for (int i = 0; i < STAT_COUNT; i++) {
            if (Double.isNaN(stats[i]) && i != SD_FOLLICLE_TEMP
                    && i != SD_LUTEAL_TEMP && i != SD_CYCLE_TEMP) {
                stats[i] = 0;
            }
        }
        // Published before the next line because getExpectedCycleLength reads cycleStats, and it
        // must see this run's count and average length. The two entries set afterwards change the
        // same array in place.
        cycleStats = stats;
        stats[DEFAULT_INDEX] = getExpectedCycleLength() - 15;
        if (ovulations.isEmpty()) {
            // Without any ovulation found, the usual ovulation index falls back to the one
            // expected from the cycle length.
            stats[OVULATION_INDEX] = stats[DEFAULT_INDEX];
        }
    }

    private static double[] toArray(List<Double> values) {
        double[] array = new double[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    public int getCycleCount() {
        return (int) cycleStats[CYCLE_COUNT];
    }

    /** Completed cycles in which an ovulation was found. */
    public int getValidCycleCount() {
        return (int) cycleStats[VALID_CYCLES];
    }

    public double getAvgCycleLength() {
        return cycleStats[AVG_LENGTH];
    }

    public double getSdCycleLength() {
        return cycleStats[SD_LENGTH];
    }

    public double getAvgMenstruationLength() {
        return cycleStats[AVG_MENS];
    }

    /** Days of the completed cycles without a valid temperature. */
    public int getMissingValueCount() {
        return (int) cycleStats[MISSING];
    }

    /** Missing, invalid or excluded temperatures per completed cycle. */
    public double getAvgMissingTempDistr() {
        return cycleStats[AVG_MISSING];
    }

    /** Days with a mucus observation per completed cycle. */
    public double getAvgCervixMucus() {
        return cycleStats[AVG_MUCUS];
    }

    /** Measuring time in minutes after midnight. */
    public double getAvgMeasureTime() {
        return cycleStats[AVG_TIME];
    }

    public double getSdMeasureTime() {
        return cycleStats[SD_TIME];
    }

    public double getAvgTempFollicle() {
        return cycleStats[AVG_FOLLICLE_TEMP];
    }

    public double getSdTempFollicle() {
        return cycleStats[SD_FOLLICLE_TEMP];
    }

    public double getAvgTempLuteal() {
        return cycleStats[AVG_LUTEAL_TEMP];
    }

    public double getSdTempLuteal() {
        return cycleStats[SD_LUTEAL_TEMP];
    }

    public double getAvgTempCycle() {
        return cycleStats[AVG_CYCLE_TEMP];
    }

    public double getSdTempCycle() {
        return cycleStats[SD_CYCLE_TEMP];
    }

    public double getAvgFollicleLength() {
        return cycleStats[AVG_FOLLICLE];
    }

    public double getAvgLutealLength() {
        return cycleStats[AVG_LUTEAL];
    }

    /** The usual ovulation day, 0-based; the one expected from the cycle length when none was found. */
    public int getOvulationDayIndex() {
        return (int) cycleStats[OVULATION_INDEX];
    }

    /** Mean temperature of the luteal phase less that of the follicular phase. */
    public double getAvgPhaseTempDiff() {
        return cycleStats[PHASE_DIFF];
    }

    /** Average weight of each cycle, 0 without weights. */
    public double[] getCycleWeights() {
        List<CycleModel> all = cycles;
        double[] weights = new double[all.size()];
        for (int i = 0; i < weights.length; i++) {
            // Each entry comes from the cycle's own getAverageWeight and covers every cycle,
            // including the open one.
            weights[i] = all.get(i).getAverageWeight();
        }
        return weights;
    }

    // ---------------------------------------------------------------------------------------
    // export

    /** All stored days as tab-separated lines with readable values. */
    public CharSequence exportCsv(Context ctx) {
        StringBuilder sb = new StringBuilder();
        Cursor c = db.query(DAYS, null, null, null, null, null, "entrydate");
        while (c.moveToNext()) {
            // Lines come out in date order and use the given context's resources for the readable
            // values.
            sb.append(new Day(c).toExportLine(ctx.getResources())).append("\n");
        }
        c.close();
        return sb;
    }

    /**
     * The stored days of the cycles as CSV lines, each led by its cycle's index, after the given
     * config lines.
     *
     * @param exportFilter        value groups to write, see Day.toCsv
     * @param onlyCompleteCycles  leaves out the open cycle
     */
    public CharSequence exportCycles(boolean[] exportFilter, Context ctx, boolean forExport, String config,
                                     boolean onlyCompleteCycles) {
        StringBuilder sb = new StringBuilder();
        if (config != null) {
            // The config is trimmed and written as the first line, before any cycle lines.
            sb.append(config.trim()).append("\n");
        }
        // The tag from the usage setting applies until a day carries its own usage text.
        int usageTag = Day.parseCycleType(PreferenceManager.getDefaultSharedPreferences(ctx).getString("usage", "fertility"));
        List<CycleModel> all = cycles;
        // With onlyCompleteCycles and no cycles the count is -1, and the loop writes nothing.
        int count = onlyCompleteCycles ? all.size() - 1 : all.size();
        for (int k = 0; k < count; k++) {
            CycleModel cycle = all.get(k);
            for (int i = 0; i < cycle.getRawDayCount(); i++) {
                Day day = cycle.getRawDay(i);
                sb.append(k).append(",").append(day.toCsv(exportFilter, forExport, usageTag)).append("\n");
                if (day.usage != null && !day.usage.equals("")) {
                    // A day's usage text switches the tag for the days after it; the day itself is
                    // still written with the previous tag.
                    usageTag = Day.parseCycleType(day.usage);
                }
            }
        }
        return sb;
    }

    // ---------------------------------------------------------------------------------------
    // dates

    private static Date parseIso(String isoDate) {
        try {
            // Parsed in the default time zone; text that does not parse gives null.
            return new SimpleDateFormat("yyyy-MM-dd").parse(isoDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Sets the time to midnight in the default time zone, so two dates on the same calendar day
     * compare equal.
     */
    private static Date startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date plusDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Calendar days from one date to another. */
    private static int daysBetween(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        a.setTime(startOfDay(from));
        Calendar b = Calendar.getInstance();
        b.setTime(startOfDay(to));
        // The zone and daylight offsets are added so that a 23- or 25-hour day across a time
        // change still counts as one. Rounding to whole days covers what remains, and a date
        // earlier than from gives a negative count.
        long utcA = a.getTimeInMillis() + a.get(Calendar.ZONE_OFFSET) + a.get(Calendar.DST_OFFSET);
        long utcB = b.getTimeInMillis() + b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET);
        return (int) Math.round((utcB - utcA) / 86400000d);
    }
}
