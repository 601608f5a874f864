// Stand-in for the chart library (AChartEngine, obfuscated as org.a.*), written from its callers:
// a line stroke; only the dashed one is used. Kept as a setting, not drawn.
package org.a.c;

public class a_2
{
    /** Dashed stroke. */
    public static final a_2 b = new a_2(new float[]{10, 10});

    public final float[] intervals;

    private a_2(float[] intervals)
    {
        this.intervals = intervals;
    }
}
