// Stand-in for the chart library AChartEngine, written from its callers:
// a series whose points carry a value, drawn as the bubble radius in pixels.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYValueSeries extends XYSeries
{
    public final List<Double> values = new ArrayList<>();

    public XYValueSeries(String title)
    {
        super(title);
    }

    /** Adds a point with its value. */
    public void add(double x, double y, double value)
    {
        add(x, y);
        values.add(value);
    }
}
