// Stand-in for the chart library AChartEngine, written from its callers:
// the bar chart, here only the holder of its type.
package org.achartengine.chart;

public class BarChart
{
    /** Bar chart type: STACKED draws each series' bars from the axis, later series over earlier ones. */
    public enum Type
    {
        STACKED
    }
}
