/*
 * Robolectric tests of the Correlation screen, which shows a coefficient for two chosen symptoms,
 * a text for the band it falls in, and a scatter chart. Tests either enter real symptom days and
 * recalculate, or use pairs() to install a CycleDatabase whose getCorrelationData returns fixed
 * arrays. moodAndHeadache() then sets the second symptom to Headache. The checks show Spearman's
 * coefficient when both symptoms have values above one and Pearson's otherwise. A symptom that is
 * "none" or constant gives no coefficient and the same text as the weakest band.
 */
package ch.belvanor.ladycycle.activity.analyse;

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

import java.util.Arrays;
import java.util.List;

import static ch.belvanor.ladycycle.activity.analyse.Screens.chart;
import static ch.belvanor.ladycycle.activity.analyse.Screens.click;
import static ch.belvanor.ladycycle.activity.analyse.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CorrelationTest {

    @Before
    public void setUp() {
        DayData.freshDatabase();
    }

    /** Mood against headache (the fourth name after "none"), as the user picks them. */
    private static String moodAndHeadache() {
        // The first selection already starts on Mood, so only the second one needs clicks.
        Correlation screen = Robolectric.buildActivity(Correlation.class).setup().get();
        click(screen, R.id.analyse_next_sel2, 4);
        assertEquals("Headache", text(screen, R.id.analyse_title_sel2));
        return text(screen, R.id.analyse_correlation_text_id);
    }

    private static String band(int id) {
        // Passing "Mood, Headache" twice fills band texts with up to four placeholders; the
        // formatter ignores any extra arguments.
        return RuntimeEnvironment.getApplication().getString(id, "Mood", "Headache", "Mood", "Headache");
    }

    /** A database whose correlation pairs are the given values. */
    private static void pairs(final double[] x, final double[] y) {
        // The symptom indices are ignored, so whatever pair is chosen gets these arrays, x first
        // and y second.
        LadyCycle.database = new CycleDatabase(RuntimeEnvironment.getApplication()) {
            @Override
            public List<double[]> getCorrelationData(int symptomA, int symptomB) {
                return Arrays.asList(x, y);
            }
        };
    }

    @Test
    public void givesTheCoefficientAndItsMeaningForTwoEnteredSymptoms() throws Exception {
        DayData.twoCycles();
        // Days 58 to 53 ago get headache 1, 2, 3, 1, 2, 3 and mood 2, 3, 4, 2, 3, 4. Mood is
        // always headache plus one, so the coefficient is exactly 1.0 and only three distinct
        // pairs occur.
        for (int day = 0; day < 6; day++) {
            Screens.enter(58 - day, "pain_headache", day % 3 + 1, "stimmung", day % 3 + 2);
        }
        LadyCycle.database.recalculate();
        Correlation screen = Robolectric.buildActivity(Correlation.class).setup().get();
        click(screen, R.id.analyse_next_sel2, 4);
        String shown = text(screen, R.id.analyse_correlation_text_id);
        assertTrue(shown, shown.contains("Correlation coefficient of Mood and Headache: 1.0\n"));
        assertTrue(shown.contains(band(R.string.analyse_corr_out_c)));
        // one bubble for each pair of values entered: (2,1), (3,2), (4,3)
        assertEquals(Arrays.asList(2.0, 3.0, 4.0), chart(screen, R.id.scatterLayout).get(0).xs);
    }

    @Test
    public void givesNoCoefficientWhenASymptomIsNone() {
        // The second selection is left at "none", so no coefficient can be computed.
        DayData.twoCycles();
        Screens.enter(58, "pain_headache", 2, "stimmung", 3);
        LadyCycle.database.recalculate();
        Correlation screen = Robolectric.buildActivity(Correlation.class).setup().get();
        assertEquals("Mood", text(screen, R.id.analyse_title_sel1));
        assertEquals("none", text(screen, R.id.analyse_title_sel2));
        String shown = text(screen, R.id.analyse_correlation_text_id);
        assertFalse(shown.contains("coefficient of"));
        assertTrue(shown.contains(RuntimeEnvironment.getApplication()
                .getString(R.string.analyse_corr_out_g, "Mood", "none", "Mood", "none")));
    }

    @Test
    public void eachCoefficientGetsTheTextOfItsBand() {
        double[] x = {1, 2, 3, 4, 5};
        // Spearman of x with these orders: 0.2 0.4 0.6 0.8 -0.2 -0.4 -0.6 -0.8 0.1
        double[][] y = {{1, 4, 5, 2, 3}, {1, 3, 4, 5, 2}, {1, 2, 5, 4, 3}, {1, 3, 2, 5, 4}, {2, 5, 4, 1, 3},
                {2, 5, 4, 3, 1}, {3, 4, 5, 2, 1}, {4, 5, 2, 3, 1}, {1, 4, 5, 3, 2}};
        // Bands in the order of y: 0.2 and 0.4 fall in a, 0.6 in b, 0.8 in c, -0.2 and -0.4 in d,
        // -0.6 in e, -0.8 in f, and 0.1 in g. Worked for the first order: the rank differences 0,
        // -2, -2, 2, 2 give a squared sum of 16, and 1 − 6·16/(5·24) = 0.2.
        int[] bands = {R.string.analyse_corr_out_a, R.string.analyse_corr_out_a, R.string.analyse_corr_out_b,
                R.string.analyse_corr_out_c, R.string.analyse_corr_out_d, R.string.analyse_corr_out_d,
                R.string.analyse_corr_out_e, R.string.analyse_corr_out_f, R.string.analyse_corr_out_g};
        // Each round installs a new database and builds a new activity, so no state is carried
        // from one round to the next.
        for (int i = 0; i < y.length; i++) {
            pairs(x, y[i]);
            String shown = moodAndHeadache();
            assertTrue(i + ": " + shown, shown.contains(band(bands[i])));
        }
        // a constant symptom has no coefficient
        pairs(new double[]{1, 1, 1}, new double[]{1, 2, 3});
        String shown = moodAndHeadache();
        assertFalse(shown.contains("coefficient of"));
        assertTrue(shown.contains(band(R.string.analyse_corr_out_g)));
    }

    @Test
    public void spearmanOnlyWhenBothSymptomsGoAboveOne() {
        // Pearson 0.58, Spearman 0.79
        pairs(new double[]{2, 1, 3, 5, 4}, new double[]{1, 1, 2, 2, 5});
        assertTrue(moodAndHeadache().contains(": 0.79\n"));
        // Pearson 0.53, Spearman 0.65
        pairs(new double[]{0, 0, 1, 1, 1}, new double[]{1, 1, 1, 2, 5});
        // x here never goes above one, so Pearson's value is shown even though y reaches 5. The
        // swapped call below shows that either side alone is enough.
        assertTrue(moodAndHeadache().contains(": 0.53\n"));
        pairs(new double[]{1, 1, 1, 2, 5}, new double[]{0, 0, 1, 1, 1});
        assertTrue(moodAndHeadache().contains(": 0.53\n"));
    }
}
