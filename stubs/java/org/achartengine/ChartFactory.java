// Stand-in for the chart library (AChartEngine, obfuscated as org.a.*), written from its callers:
// the factory of the chart views.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory
{
    /** Line chart. */
    public static GraphicalView a(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer)
    {
        return new GraphicalView(context, dataset, renderer, GraphicalView.LINE);
    }

    /** Bar chart; the series' bars are drawn from the axis, later series over earlier ones. */
    public static GraphicalView a(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type)
    {
        return new GraphicalView(context, dataset, renderer, GraphicalView.BAR);
    }

    /** Bubble chart. */
    public static GraphicalView b(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer)
    {
        return new GraphicalView(context, dataset, renderer, GraphicalView.BUBBLE);
    }
}
