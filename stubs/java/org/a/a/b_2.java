// Stand-in for the chart library (AChartEngine, obfuscated as org.a.*), written from its callers:
// the bar chart, here only the holder of its type.
package org.a.a;

public class b_2
{
    /** Bar chart type: STACKED draws each series' bars from the axis, later series over earlier ones. */
    public enum a_2
    {
        STACKED
    }
}
