// Stand-in for the chart library AChartEngine, written from its callers:
// the series of one chart, in drawing order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset
{
    public final List<XYSeries> series = new ArrayList<>();

    /** Adds a series; it is drawn with the renderer at the same position. */
    public void addSeries(XYSeries s)
    {
        series.add(s);
    }
}
