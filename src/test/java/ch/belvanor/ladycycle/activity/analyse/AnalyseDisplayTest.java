/*
 * Robolectric tests of AnalyseDisplay, the per-cycle analysis screen. setUp gives each test the
 * same two cycles from DayData. Tests add symptom values with Screens.enter, recalculate in open()
 * and build the activity, then drive it with Screens.click and Screens.swipe. They read titles and
 * the chart series behind the phase bands and symptom lines. A right swipe goes to the older cycle
 * and stays on it, a left swipe goes forward, and a left swipe on the current cycle finishes the
 * activity.
 */
package ch.belvanor.ladycycle.activity.analyse;

import android.preference.PreferenceManager;
import android.view.View;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;

import java.util.Arrays;
import java.util.List;

import static ch.belvanor.ladycycle.activity.analyse.Screens.chart;
import static ch.belvanor.ladycycle.activity.analyse.Screens.click;
import static ch.belvanor.ladycycle.activity.analyse.Screens.swipe;
import static ch.belvanor.ladycycle.activity.analyse.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyseDisplayTest {

    @Before
    public void setUp() {
        DayData.freshDatabase();
        DayData.twoCycles();
    }

    private static AnalyseDisplay open() {
        // Runs after any Screens.enter calls, so the entered values are part of the cycles the
        // screen reads.
        LadyCycle.database.recalculate();
        return Robolectric.buildActivity(AnalyseDisplay.class).setup().get();
    }

    @Test
    public void showsThePhasesAndTheChosenSymptomOfACycle() throws Exception {
        // With twoCycles, 60 days ago is day 1 of cycle 1 (series index 0) and 47 days ago is day
        // 14 (index 13).
        Screens.enter(60, "stimmung", 4);
        Screens.enter(47, "stimmung", 2);
        AnalyseDisplay screen = open();
        // One click moves the first selection from "none" to the next name, Mood.
        click(screen, R.id.analyse_next_sel1, 1);
        swipe(screen, R.id.checkcycleLayoutParent, 300);

        assertEquals("Cycle 1", text(screen, R.id.analyse_title_id));
        assertEquals("Mood", text(screen, R.id.analyse_title_sel1));
        assertEquals("28", text(screen, R.id.analysis_duration_id));
        assertEquals("14", text(screen, R.id.analysis_ovulationday_id));
        // Series 0 to 4 are the five phase bands, and series 5 is the first chosen symptom.
        List<XYSeries> series = chart(screen, R.id.analyseLayout);
        // menses 1..5, follicular 5..13, ovulation 13..15, luteal 15..23, premenstrual 23..28
        double[][] bands = {{1, 5}, {5, 13}, {13, 15}, {15, 23}, {23, 28}};
        for (int i = 0; i < 5; i++) {
            assertEquals(Arrays.asList(bands[i][0], bands[i][1]), series.get(i).xs);
        }
        assertEquals("Mood", series.get(5).title);
        assertEquals(4.0, series.get(5).ys.get(0), 0);
        assertEquals(2.0, series.get(5).ys.get(13), 0);
        // The separate menses chart holds a value of 2 at index 4, the fifth day of cycle 1.
        assertEquals(2.0, chart(screen, R.id.analysisMensLayout).get(0).ys.get(4), 0);
    }

    @Test
    public void swipesBetweenTheCyclesAndLeavesAfterTheCurrentOne() throws Exception {
        AnalyseDisplay screen = open();
        assertEquals("Current cycle", text(screen, R.id.analyse_title_id));
        // The prediction view is visible on the current cycle and hidden on the closed one, as
        // checked below.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.analysis_menspredict_id).getVisibility());
        // the open cycle has no phase bands yet
        assertEquals(Arrays.asList(0.0, 0.0), chart(screen, R.id.analyseLayout).get(2).xs);

        swipe(screen, R.id.checkcycleLayoutParent, 300);
        // Already on the oldest cycle after the first swipe, the second swipe leaves the title at
        // "Cycle 1".
        swipe(screen, R.id.checkcycleLayoutParent, 300);
        assertEquals("Cycle 1", text(screen, R.id.analyse_title_id));
        assertEquals(View.GONE, screen.findViewById(R.id.analysis_menspredict_id).getVisibility());

        swipe(screen, R.id.checkcycleLayoutParent, -300);
        assertEquals("Current cycle", text(screen, R.id.analyse_title_id));
        swipe(screen, R.id.checkcycleLayoutParent, -300);
        // From the current cycle there is no later cycle to show, so a left swipe closes the
        // screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void keepsTheChosenSymptomsAfterARestart() throws Exception {
        LadyCycle.database.recalculate();
        ActivityController<AnalyseDisplay> first = Robolectric.buildActivity(AnalyseDisplay.class).setup();
        click(first.get(), R.id.analyse_next_sel1, 2);
        click(first.get(), R.id.analyse_next_sel3, 4);
        // The first activity is fully torn down before the second is built, so the choices can
        // reach the second one only through stored state.
        first.pause().stop().destroy();

        AnalyseDisplay screen = open();
        assertEquals("Stress level", text(screen, R.id.analyse_title_sel1));
        assertEquals("none", text(screen, R.id.analyse_title_sel2));
        assertEquals("Headache", text(screen, R.id.analyse_title_sel3));
        // Series 7 comes after the five bands and the lines of selections 1 and 2, so it belongs
        // to the third selection.
        assertEquals("Headache", chart(screen, R.id.analyseLayout).get(7).title);
    }

    @Test
    public void selectionsStayWithinTheFortyTwoNames() {
        // The names use indices 0 to 41 with "none" at 0, so a saved "57" lies beyond the list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("AnalyseDisplaySelection1", "57").commit();
        AnalyseDisplay screen = open();
        // a saved index beyond the list is pulled back to the last name
        assertEquals("Other psychic symptom", text(screen, R.id.analyse_title_sel2));
        // The next button at the last name leaves the selection where it is.
        click(screen, R.id.analyse_next_sel2, 1);
        assertEquals("Other psychic symptom", text(screen, R.id.analyse_title_sel2));
        click(screen, R.id.analyse_prev_sel1, 1);
        assertEquals("none", text(screen, R.id.analyse_title_sel1));
        // Forty-one clicks from "none" at index 0 reach index 41, the last name.
        click(screen, R.id.analyse_next_sel1, 41);
        assertEquals("Other psychic symptom", text(screen, R.id.analyse_title_sel1));
        // The preference stores the index itself, as text.
        assertEquals("41", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("AnalyseDisplaySelection1", ""));
    }
}
