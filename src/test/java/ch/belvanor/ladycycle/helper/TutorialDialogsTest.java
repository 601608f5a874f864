/*
 * Drives the first-run tutorial dialogs of the main activity as a user would, by pressing buttons
 * and picking list items, and then checks the preferences, the static app fields, the stored days
 * and the activities started afterwards. Each test starts from a fresh database, and AsyncTask
 * work runs inline. firstRun clears both tutorial flags before launching, so a single test can
 * restart the flow several times. The helpers always act on the latest alert dialog, so each press
 * has to come after the step it targets has been shown.
 */
package ch.belvanor.ladycycle.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.activity.ConfigurationActivity;
import ch.belvanor.ladycycle.activity.TutorialOverlayMainpageActivity;

import java.util.Calendar;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialDialogsTest {

    private SharedPreferences prefs;
    /**
     * Activity from the latest firstRun; shows resolves string resources through it.
     */
    private LadyCycle main;

    @Before
    public void setUp() {
        DayData.freshDatabase();
        // Runs AsyncTask work on the calling thread, so its results are in place once the main
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext);
    }

    /** Starts the app as on its first run. */
    private void firstRun() {
        // Clearing both flags makes the activity treat its next launch as a first run.
        prefs.edit().putBoolean(LadyCycle.PREF_TUTORIAL_DONE, false).putBoolean(LadyCycle.PREF_OVERLAY_TUTORIAL_SHOWN, false).commit();
        main = Robolectric.buildActivity(LadyCycle.class).setup().get();
    }

    private static AlertDialog dialog() {
        // This is the latest alert dialog shown anywhere in the test, and the helpers treat it as
        // the tutorial's current step.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs posted work, such as showing the next dialog, before the
        // next step or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(BUTTON_POSITIVE);
    }

    private void shows(int message) {
        // Compares the visible message with the resource text, so reaching the wrong step fails
        // with both texts shown.
        assertEquals(main.getString(message), shadowOf(dialog()).getMessage().toString());
    }

    private String started(Activity activity) {
        // The short class name is relative to the app package, which is why the expected values
        // begin with a dot.
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void tutorialRunsToItsEndAndItsChoicesShowInTheSettings() {
        firstRun();
        shows(R.string.tutorial_introtext);
        press(BUTTON_POSITIVE);
        shadowOf(dialog()).clickOnItem(2);                 // no ovulation
        press(BUTTON_POSITIVE);
        shows(R.string.def_tut_want_pregnancy);
        press(BUTTON_NEGATIVE);                            // no: contraception and its info
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);                            // temperature
        press(BUTTON_POSITIVE);                            // mucus
        shadowOf(dialog()).clickOnItem(1);                 // vaginal
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);                            // after the pill: yes, and its info
        press(BUTTON_POSITIVE);
        type("12");                                        // shortest cycle, out of range: asked again
        // The toast names the lower limit of 20, and since 12 is below it the same question comes
        // back for the next answer.
        assertEquals(main.getString(R.string.pref_min_mincycleduration) + " 20", ShadowToast.getTextOfLatestToast());
        type("25");
        press(BUTTON_POSITIVE);                            // no password
        // 1990 answers the birth year and 29 the average cycle length, as the settings check at
        // the end confirms.
        type("1990");
        type("29");
        press(BUTTON_NEGATIVE);                            // automatic backup: yes
        shows(R.string.tutorial_enter_last_mens);
        press(BUTTON_POSITIVE);
        // A first period day ten days back makes that day day 1 of the cycle, so today shows as
        // Day 11.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -10);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH));
        picker.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LadyCycle.measureMethod);          // the answers apply at once

        // the first period day is stored, the cycles recalculated and shown on the main page
        assertEquals(1, LadyCycle.database.findDay(DayData.iso(10)).period);
        // The post-pill answer is also stored on that first period day.
        assertTrue(LadyCycle.database.findDay(DayData.iso(10)).postpill);
        assertEquals("Day 11", ((TextView) main.findViewById(R.id.main_cycle_duration)).getText().toString());
        shows(R.string.tutorial_endmsg_contra);
        press(BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(LadyCycle.PREF_TUTORIAL_DONE, false));

        // then the overlay tutorial, which leads to the woman logo overlay
        assertEquals(".activity.TutorialOverlayMainpageActivity", started(main));
        // Started activities are only recorded, not run, so the overlay is built by hand to
        // continue the flow.
        Activity overlay = Robolectric.buildActivity(TutorialOverlayMainpageActivity.class).setup().get();
        overlay.findViewById(R.id.tutorial_overlay_ok_id).performClick();
        assertTrue(prefs.getBoolean(LadyCycle.PREF_OVERLAY_TUTORIAL_SHOWN, false));
        // Pressing OK both records the flag and finishes the overlay.
        assertTrue(overlay.isFinishing());
        assertEquals(".activity.LadyOverlay", started(overlay));

        // The settings screen reads the same default preferences, so it must show the answers
        // given above.
        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        assertEquals(false, ((CheckBoxPreference) settings.findPreference("usage_childwish")).isChecked());
        assertEquals(true, ((CheckBoxPreference) settings.findPreference("show_advanced_form")).isChecked());
        assertEquals(true, ((CheckBoxPreference) settings.findPreference("autoexport")).isChecked());
        // Each pair is a preference key and the stored value the tutorial's answers should
        // produce; list preferences hold values, not labels.
        String[][] values = {{"ovulationcalculationmethod", "2"}, {"messweise", "1"}, {"specialrule", "postpill"}};
        for (String[] v : values) {
            assertEquals(v[1], ((ListPreference) settings.findPreference(v[0])).getValue());
        }
        values = new String[][]{{"mincycleduration", "25"}, {"avgcycleduration", "29"}, {"birthyear", "1990"}};
        for (String[] v : values) {
            assertEquals(v[1], ((EditTextPreference) settings.findPreference(v[0])).getText());
        }
    }

    @Test
    public void skipOrUsageAnswersSetTheUsage() {
        // skip on the first page ends the tutorial and shows the overlay tutorial
        firstRun();
        // Negative on the intro page acts as skip.
        press(BUTTON_NEGATIVE);
        // the units chosen by the country (en_US) are in force at once
        assertEquals(false, LadyCycle.useCelsius);
        assertTrue(prefs.getBoolean(LadyCycle.PREF_TUTORIAL_DONE, false));
        assertEquals(".activity.TutorialOverlayMainpageActivity", started(main));
        // fertile days and a wish for a child: fertility
        firstRun();
        // Three positives in a row: accept the intro, keep the list's preselected item, then
        // answer yes to the wish for a child.
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        assertEquals("fertility", prefs.getString("usage", ""));
        assertTrue(prefs.getBoolean("usage_childwish", false));
        // The next step is the fertility info dialog, identified by its title.
        assertEquals(main.getString(R.string.tutorial_B_fertility_info_title), shadowOf(dialog()).getTitle());
        // no fertile days and pregnant: pregnancy, on to the password question
        firstRun();
        press(BUTTON_POSITIVE);
        shadowOf(dialog()).clickOnItem(1);
        press(BUTTON_POSITIVE);
        shows(R.string.def_tut_are_you_pregnant);
        press(BUTTON_POSITIVE);
        assertEquals("pregnancy", prefs.getString("usage", ""));
        assertTrue(LadyCycle.pregnancyUsage);
        shows(R.string.tutorial_stage4tit);
        // neither: self-awareness, with the plain woman logo
        firstRun();
        press(BUTTON_POSITIVE);
        shadowOf(dialog()).clickOnItem(1);
        press(BUTTON_POSITIVE);
        // Negative to the pregnancy question leads to self-awareness use.
        press(BUTTON_NEGATIVE);
        assertEquals("selfawareness", prefs.getString("usage", ""));
        assertTrue(LadyCycle.plainLogo);
    }

    @Test
    public void aRotationWithTheLastPeriodPickerOpenEndsNoTutorial() {
        // Only the main tutorial flag is cleared; the overlay flag keeps whatever value it had.
        prefs.edit().putBoolean(LadyCycle.PREF_TUTORIAL_DONE, false).commit();
        ActivityController<LadyCycle> app = Robolectric.buildActivity(LadyCycle.class).setup();
        main = app.get();
        // Opens the last-period prompt directly instead of walking through the whole tutorial
        // first.
        TutorialDialogs.showLastMensPrompt();
        // The positive press opens the date picker, which is left unanswered.
        press(BUTTON_POSITIVE);
        // recreate destroys and rebuilds the activity the way a rotation does.
        app.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Checks every dialog shown during the test: none may be an alert carrying the tutorial's
        // end title.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(!(d instanceof AlertDialog) || !main.getString(R.string.tutorial_endtit).equals(shadowOf((AlertDialog) d).getTitle()));
        }
    }
}
