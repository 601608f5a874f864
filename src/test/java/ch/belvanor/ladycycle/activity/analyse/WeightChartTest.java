/*
 * Robolectric tests of WeightChart. The screen opens on the current cycle, and a right swipe moves
 * to the closed one. Weights entered on stored days are shown per cycle as average, minimum and
 * maximum, or as dashes when the cycle has none. Chart series 0 to 2 are the bands before, during
 * and after the fertile window, and series 3 holds the day weights.
 */
package ch.belvanor.ladycycle.activity.analyse;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;

import java.util.Arrays;
import java.util.List;

import static ch.belvanor.ladycycle.activity.analyse.Screens.chart;
import static ch.belvanor.ladycycle.activity.analyse.Screens.swipe;
import static ch.belvanor.ladycycle.activity.analyse.Screens.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeightChartTest {

    @Before
    public void setUp() {
        DayData.freshDatabase();
    }

    private static WeightChart open() {
        LadyCycle.database.recalculate();
        return Robolectric.buildActivity(WeightChart.class).setup().get();
    }

    @Test
    public void showsTheWeightsOfACycleWithAverageMinimumAndMaximum() throws Exception {
        DayData.twoCycles();
        // 60, 58 and 51 days ago are days 1, 3 and 10 of cycle 1. Their average, (60 + 62.5 + 61)
        // / 3 = 61.1666, shows as 61.17 kg.
        Screens.enter(60, "weight", 60.0);
        Screens.enter(58, "weight", 62.5);
        Screens.enter(51, "weight", 61.0);
        WeightChart screen = open();
        swipe(screen, R.id.checkcycleLayoutParent, 300);

        assertEquals("Cycle 1", text(screen, R.id.checkycycle_title_id));
        assertEquals("61.17 kg", text(screen, R.id.weightchart_avgweight_id));
        assertEquals("60.00 kg", text(screen, R.id.weightchart_minweight_id));
        assertEquals("62.50 kg", text(screen, R.id.weightchart_maxweight_id));
        List<Double> weights = chart(screen, R.id.weightChartLayout).get(3).ys;
        // Day 2 has no weight and holds Double.MAX_VALUE in the series.
        assertEquals(Arrays.asList(60.0, Double.MAX_VALUE, 62.5), weights.subList(0, 3));
        assertEquals(61.0, weights.get(9), 0);
    }

    @Test
    public void showsDashesForACycleWithoutWeights() {
        DayData.twoCycles();
        // The only weight lies in cycle 1, while the screen opens on the current cycle, which has
        // none.
        Screens.enter(60, "weight", 60.0);
        WeightChart screen = open();
        assertEquals("Current cycle", text(screen, R.id.checkycycle_title_id));
        assertEquals("-", text(screen, R.id.weightchart_avgweight_id));
        assertEquals("-", text(screen, R.id.weightchart_minweight_id));
        assertEquals("-", text(screen, R.id.weightchart_maxweight_id));
    }

    @Test
    public void shadesTheFertileWindowAndRunsItToTheEndWhileItsEndIsUnknown() throws Exception {
        DayData.cycle(60, 28);
        // the current cycle has no temperature rise yet
        DayData.cycle(32, 14);
        WeightChart screen = open();
        List<XYSeries> bands = chart(screen, R.id.weightChartLayout);
        // For the open cycle the fertile band runs from 5.5 to 33, and the band after it has zero
        // width, 33 to 33.
        assertEquals(Arrays.asList(5.5, 33.0), bands.get(1).xs);
        assertEquals(Arrays.asList(33.0, 33.0), bands.get(2).xs);

        swipe(screen, R.id.checkcycleLayoutParent, 300);
        // fertile from day 6 to day 17 of the closed cycle
        bands = chart(screen, R.id.weightChartLayout);
        // The fertile band spans days 6 to 17, matching the period indices 5 and 16 that the
        // database gives for this cycle.
        assertEquals(Arrays.asList(1.0, 5.5), bands.get(0).xs);
        assertEquals(Arrays.asList(5.5, 17.0), bands.get(1).xs);
        assertEquals(Arrays.asList(17.0, 28.0), bands.get(2).xs);
    }
}
