// Stand-in for the chart library AChartEngine, written from its callers:
// a titled series of (x, y) points. Double.MAX_VALUE as y means "no value".
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries
{
    public final String title;
    public final List<Double> xs = new ArrayList<>();
    public final List<Double> ys = new ArrayList<>();

    public XYSeries(String title)
    {
        this.title = title;
    }

    /** Adds a point. */
    public void add(double x, double y)
    {
        xs.add(x);
        ys.add(y);
    }
}
