// Stand-in for the chart library (AChartEngine, obfuscated as org.a.*), written from its callers:
// the factory of the chart views.
package org.a;

import android.content.Context;

public class a_2
{
    /** Line chart. */
    public static b_2 a(Context context, org.a.b.d dataset, org.a.c.d renderer)
    {
        return new b_2(context, dataset, renderer, b_2.LINE);
    }

    /** Bar chart; the series' bars are drawn from the axis, later series over earlier ones. */
    public static b_2 a(Context context, org.a.b.d dataset, org.a.c.d renderer, org.a.a.b_2.a_2 type)
    {
        return new b_2(context, dataset, renderer, b_2.BAR);
    }

    /** Bubble chart. */
    public static b_2 b(Context context, org.a.b.d dataset, org.a.c.d renderer)
    {
        return new b_2(context, dataset, renderer, b_2.BUBBLE);
    }
}
