/*
 * Robolectric tests for the symptom form, which is reached from the main page or opened for a
 * calendar day. The tests reuse the static helpers of the basic-form test to set seek bars, tick
 * boxes, type text, click and read back the stored Day. Each test starts from an empty database. A
 * test fills the form, saves or moves to another day, and checks the stored columns or the labels
 * shown when a day is reopened.
 */
package ch.belvanor.ladycycle.activity;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.cycle.Day;

import java.util.Arrays;

import static ch.belvanor.ladycycle.activity.DataEntryFormTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The advanced (symptom) form, tried as a user. */
@RunWith(RobolectricTestRunner.class)
public class DataEntryFormAdvancedTest {

    @Before
    public void setUp() {
        DayData.freshDatabase();
    }

    private static DataEntryFormAdvanced open(int daysAgo) {
        // The intent carries the calendar extras for the day daysAgo before today. A negative
        // value gives a future day.
        return Robolectric.buildActivity(DataEntryFormAdvanced.class,
                calendarIntent(DataEntryFormAdvanced.class, daysAgo)).setup().get();
    }

    @Test
    public void advancedFormFromTheMainPageStoresSymptomStrengthsAndTexts() {
        // With the basic form off and the advanced form on, a tap on the main page must open the
        // advanced form directly.
        PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext).edit()
                .putBoolean("show_basic_form", false).putBoolean("show_advanced_form", true).commit();
        Intent opened = tapMainPage(Robolectric.buildActivity(LadyCycle.class).setup().get());
        assertEquals(DataEntryFormAdvanced.class.getName(), opened.getComponent().getClassName());

        DataEntryFormAdvanced form = Robolectric.buildActivity(DataEntryFormAdvanced.class, opened).setup().get();
        seek(form, R.id.def_zwischenblutung_seekbaradv_id, 2);
        seek(form, R.id.def_schmierblutungadv_seekbaradv_id, 1);
        seek(form, R.id.def_stimmung_seekbar_id, 4);
        seek(form, R.id.def_stresslevel_seekbar_id, 3);
        seek(form, R.id.def_pain_headache_eletitle_seekbar_id, 2);
        seek(form, R.id.def_psych_tired_eletitle_seekbar_id, 3);
        seek(form, R.id.def_ovulationtest_eletitle_seekbar_id, 2);
        click(form, R.id.def_appetite_full_eletitle_id);
        click(form, R.id.def_body_sweatnight_eletitle_id);
        type(form, R.id.def_body_other_value_id, "itching");
        type(form, R.id.def_psych_other_value_id, "restless");
        type(form, R.id.def_medication_value_id, "ibuprofen");
        type(form, R.id.def_comment_value_id, "long day");
        type(form, R.id.def_weight_value_id, "62.3");
        click(form, R.id.save_and_quit_advanced);
        assertTrue(form.isFinishing());
        assertTrue(LadyCycle.importPending);

        // The tap opened today's day, so the values are stored on stored(0).
        Day day = stored(0);
        assertEquals(Arrays.asList(2, 1, 4, 3, 2, 3, 2), Arrays.asList(day.interBleeding, day.spotting, day.mood,
                day.stress, day.headache, day.psychTired, day.ovulationTest));
        // The sweat box was not clicked and must stay 0, so clicking one box does not tick its
        // neighbour.
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(day.appetiteFull, day.bodySweatNight, day.bodySweat));
        // The advanced comment goes to its own column, so the basic comment stays "".
        assertEquals(Arrays.asList("itching", "restless", "ibuprofen", "long day", ""), Arrays.asList(day.bodyOtherText,
                day.psychOtherText, day.medicationText, day.commentAdvText, day.commentText));
        assertEquals(62.3, day.weight, 0.001);
    }

    @Test
    public void reopeningShowsEachStoredValueInItsField() {
        // The arguments are column/value pairs for the day 1 day ago, covering bleeding, comments,
        // scales, a checkbox, medication and weight.
        DayData.addDay(1, "zwischenblutung", 1, "schmierblutung", 3, "comment_text", "basic note",
                "commentadv_text", "symptom note", "stresslevel", 2, "pain_tenselips", 3,
                "body_bloodpressdecr", 1, "medication_text", "iron", "weight", 58);
        DataEntryFormAdvanced form = open(1);
        // The label text depends on the value: 1 shows "light" and 3 shows "heavy".
        assertEquals("light", text(form, R.id.defadv_zwischenblutung_title_out_id));
        assertEquals("heavy", text(form, R.id.defadv_schmierblutung_title_out_id));
        assertEquals("low", text(form, R.id.def_stresslevel_title_out_id));
        assertEquals("strong", text(form, R.id.def_pain_tenselips_eletitle_out_id));
        assertTrue(((CheckBox) form.findViewById(R.id.def_body_bloodpressdecr_eletitle_id)).isChecked());
        // The comment field shows commentadv_text, not the basic comment.
        assertEquals("symptom note", text(form, R.id.def_comment_value_id));
        assertEquals("iron", text(form, R.id.def_medication_value_id));
        // The integer weight 58 is shown in its decimal form, "58.0".
        assertEquals("58.0", text(form, R.id.def_weight_value_id));
    }

    @Test
    public void previousAndNextDaySaveTheShownDayAndMove() {
        DataEntryFormAdvanced form = open(2);
        seek(form, R.id.def_pain_headache_eletitle_seekbar_id, 1);
        // Moving to the next day saves the shown day first. The now-empty day 1 shows "none".
        click(form, R.id.nextday);
        assertEquals(1, stored(2).headache);
        assertEquals("none", text(form, R.id.def_pain_headache_eletitle_out_id));
        seek(form, R.id.def_stimmung_seekbar_id, 5);
        // Moving back saves day 1's mood and shows day 2 again with its stored headache, 1,
        // labelled "light".
        click(form, R.id.previousday);
        assertEquals(5, stored(1).mood);
        assertEquals("light", text(form, R.id.def_pain_headache_eletitle_out_id));
    }

    @Test
    public void aFutureDateIsRefused() {
        DataEntryFormAdvanced form = open(-1);
        seek(form, R.id.def_pain_headache_eletitle_seekbar_id, 2);
        click(form, R.id.save_and_quit_advanced);
        assertEquals(form.getString(R.string.day_not_in_future), ShadowToast.getTextOfLatestToast());
        // No row is created for the future day: an unknown day comes back with id -1, and no
        // import is marked pending.
        assertEquals(-1, stored(-1).id);
        assertFalse(LadyCycle.importPending);
    }
}
