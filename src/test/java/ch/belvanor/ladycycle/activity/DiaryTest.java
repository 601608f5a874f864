/*
 * Robolectric tests for the Diary activity. Each test starts from a fresh database seeded with two
 * cycles and may store extra fields for today. It then calls open(), which recalculates the cycles
 * and builds the activity once. The tests read the title, the cycle type and the per-day cards in
 * the diary list. Entries must be stored before open(), because later changes are not shown in the
 * activity that is already built. Card sections are flattened into "label=value" strings so that a
 * whole table can be compared as a list.
 */
package ch.belvanor.ladycycle.activity;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.CycleDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    /**
     * Kept so that open() can recalculate the cycles after a test has stored its own entries.
     */
    private CycleDatabase db;
    private Diary diary;

    @Before
    public void setUp() {
        db = DayData.freshDatabase();
        DayData.twoCycles();
    }

    private void open() {
        // Recalculation runs before the activity is built, so entries stored by the test count
        // toward the cycles the diary shows.
        db.recalculate();
        diary = Robolectric.buildActivity(Diary.class).setup().get();
    }

    private ViewGroup list() {
        return diary.findViewById(R.id.def_diary_list_id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches the whole window, which covers views outside the list such as the title and the
        // cycle type.
        return text(diary.getWindow().getDecorView(), id);
    }

    private String str(int id) {
        return diary.getString(id);
    }

    /** The rows of a card's section as "label=value". */
    private static List<String> section(View card, int tableId) {
        // Each row's first child is the label, and every further child is appended after '='. A
        // row with only a label gives the bare label, as the digest row does in the first test.
        TableLayout table = card.findViewById(tableId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            StringBuilder s = new StringBuilder(((TextView) row.getChildAt(0)).getText());
            for (int k = 1; k < row.getChildCount(); k++) {
                s.append('=').append(((TextView) row.getChildAt(k)).getText());
            }
            rows.add(s.toString());
        }
        return rows;
    }

    @Test
    public void diaryShowsEachStoredDayOfTheLatestCycle() {
        CycleDisplayTest.store(0, "zervixschleim_empfinden", 3, "stimmung", 4, "pain_headache", 2, "digest_wind", 1,
                "zwischenblutung", 1, "comment_text", "tired", "weight", 60.5);
        open();
        assertEquals(str(R.string.analyse_currentcycle), text(R.id.diary_title_id));
        assertEquals("normal cycle " + str(R.string.def_automatic), text(R.id.diary_cycletype_value_id));
        // The latest cycle runs from 32 days ago (cycle day 1) to today (cycle day 33), so there
        // are 33 cards, oldest first.
        assertEquals(33, list().getChildCount());

        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -32);
        View card = list().getChildAt(0);
        // The expected title is the locale's short weekday name, the display date, the literal " 2
        // - ", the cycle-day label and the number 1.
        assertEquals(new SimpleDateFormat("EEE", LadyCycle.getSelectedLocale(diary.getResources(), PreferenceManager.getDefaultSharedPreferences(diary))).format(first.getTime()) + " "
                + LadyCycle.displayDateFormat.format(first.getTime()) + " 2 - " + str(R.string.diary_cycleday) + " 1",
                text(card, R.id.day_title_id));
        // A day that carries only a temperature hides the cervix section title.
        assertEquals(View.GONE, card.findViewById(R.id.diary_zervix_title_id).getVisibility());
        // The temperature row shows the value and then the same value again in brackets.
        assertEquals(Arrays.asList(str(R.string.checkcycle_temp) + "=36.4 ° C (36.4 ° C)"), section(card, R.id.diary_other_table_id));

        card = list().getChildAt(32);
        assertTrue(text(card, R.id.day_title_id).endsWith(" 33"));
        // Only the first row of the cervix section is checked.
        assertEquals(str(R.string.def_zervixschleim_empfinden_title) + "=moist (f)", section(card, R.id.diary_zervix_table_id).get(0));
        assertEquals(Arrays.asList(str(R.string.analyse_STIMMUNG) + "=good"), section(card, R.id.diary_psych_table_id));
        // The digest value stored as 1 yields a row that holds only its label, with no '=' part.
        assertEquals(Arrays.asList(str(R.string.analyse_PAIN_HEADACHE) + "=medium", str(R.string.analyse_DIGEST_WIND)),
                section(card, R.id.diary_body_table_id));
        assertEquals(Arrays.asList(str(R.string.def_zwischenblutung_title) + "=light",
                str(R.string.diary_comment) + "=tired", str(R.string.def_weight_title) + "=60.5 kg",
                str(R.string.checkcycle_temp) + "=36.9 ° C (36.9 ° C)"), section(card, R.id.diary_other_table_id));
    }

    @Test
    public void buttonsAndSwipesMoveBetweenCycles() {
        open();
        // The earlier cycle is titled with the cycle prefix and its number 1. The latest cycle
        // uses its own string.
        String older = str(R.string.analyse_cycle_prefix) + " 1", latest = str(R.string.analyse_currentcycle);
        diary.findViewById(R.id.prev_cycle).performClick();
        assertEquals(older, text(R.id.diary_title_id));
        // The earlier cycle has 28 day cards.
        assertEquals(28, list().getChildCount());
        // A second "previous" click on the first cycle leaves the title unchanged, so paging stops
        // at the oldest cycle.
        diary.findViewById(R.id.prev_cycle).performClick();
        assertEquals(older, text(R.id.diary_title_id));
        diary.findViewById(R.id.next_cycle).performClick();
        assertEquals(latest, text(R.id.diary_title_id));
        // A "next" click on the latest cycle stays on it, which the 33 cards confirm.
        diary.findViewById(R.id.next_cycle).performClick();
        assertEquals(33, list().getChildCount());

        // A positive swipe distance moves to the older cycle and a negative one moves back to the
        // latest.
        CycleDisplayTest.swipe(list(), 400);
        assertEquals(older, text(R.id.diary_title_id));
        CycleDisplayTest.swipe(list(), -400);
        assertEquals(latest, text(R.id.diary_title_id));
    }
}
