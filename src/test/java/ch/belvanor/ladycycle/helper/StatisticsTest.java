/*
 * Checks the numeric helpers and CSV escaping against small inputs whose answers can be worked out
 * by hand.
 */
package ch.belvanor.ladycycle.helper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StatisticsTest {

    @Test
    public void meanOfNothingIsNaN() {
        // An empty array has no mean, so NaN is expected rather than zero; for {1, 4} the mean is
        // (1 + 4) / 2 = 2.5.
        assertTrue(Double.isNaN(Statistics.mean(new double[0])));
        assertEquals(2.5, Statistics.mean(new double[]{1, 4}), 1e-9);
    }

    @Test
    public void correlations() {
        double[] x = {1, 2, 2, 3};
        double[] y = {1, 3, 3, 5};
        // For each pair y = 2x − 1, which is an exact linear fit.
        assertEquals(1.0, Statistics.pearson(x, y), 1e-9);
        // ties share their average rank, so the ranks of both are 1, 2.5, 2.5, 4
        assertEquals(1.0, Statistics.spearman(x, new double[]{0, 9, 9, 10}), 1e-9);
        assertEquals(-1.0, Statistics.spearman(new double[]{1, 2, 3}, new double[]{5, 4, 1}), 1e-9);
        // x has no spread, so the denominator of Pearson's coefficient is zero and NaN is
        // expected.
        assertTrue(Double.isNaN(Statistics.pearson(new double[]{2, 2}, new double[]{1, 3})));
        assertEquals(5, Statistics.max(new double[]{1, 5, 3}), 0);
    }

    @Test
    public void csvEscapeQuotesOnlyWhatNeedsIt() {
        assertEquals("", CsvHelper.escape(null));
        assertEquals("plain", CsvHelper.escape("plain"));
        // The comma forces the field into quotes, and each inner quote is doubled.
        assertEquals("\"a, \"\"b\"\"\"", CsvHelper.escape("a, \"b\""));
    }
}
