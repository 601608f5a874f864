// Stand-in for the chart library AChartEngine, written from its callers:
// a line stroke; only the dashed one is used. Kept as a setting, not drawn.
package org.achartengine.renderer;

public class BasicStroke
{
    /** Dashed stroke. */
    public static final BasicStroke DASHED = new BasicStroke(new float[]{10, 10});

    public final float[] intervals;

    private BasicStroke(float[] intervals)
    {
        this.intervals = intervals;
    }
}
