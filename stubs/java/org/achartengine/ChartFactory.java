// Stand-in for the chart library AChartEngine, written from its callers:
// the factory of the chart views.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory
{
    /** Line chart. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer)
    {
        return new GraphicalView(context, dataset, renderer, GraphicalView.LINE);
    }

    /** Bar chart; the series' bars are drawn from the axis, later series over earlier ones. */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type)
    {
        return new GraphicalView(context, dataset, renderer, GraphicalView.BAR);
    }

    /** Bubble chart. */
    public static GraphicalView getBubbleChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer)
    {
        return new GraphicalView(context, dataset, renderer, GraphicalView.BUBBLE);
    }
}
