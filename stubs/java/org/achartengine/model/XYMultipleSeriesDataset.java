// Stand-in for the chart library (AChartEngine, obfuscated as org.a.*), written from its callers:
// the series of one chart, in drawing order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset
{
    public final List<XYSeries> series = new ArrayList<>();

    /** Adds a series; it is drawn with the renderer at the same position. */
    public void a(XYSeries s)
    {
        series.add(s);
    }
}
