// Stand-in for the chart library (AChartEngine, obfuscated as org.a.*), written from its callers:
// the series of one chart, in drawing order.
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class d
{
    public final List<e> series = new ArrayList<>();

    /** Adds a series; it is drawn with the renderer at the same position. */
    public void a(e s)
    {
        series.add(s);
    }
}
