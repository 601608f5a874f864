// Stand-in for the chart library AChartEngine, written from its callers:
// the settings of one chart (plain fields) and its series renderers. The chart view uses the
// series renderers, the axis ranges, the margins, the bar spacing and the point size; the other
// settings are kept but not drawn.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Stores each setting exactly as it is given, with no checks, in public fields that the chart view
 * reads directly.
 */
public class XYMultipleSeriesRenderer
{
    /** Chart orientation. */
    public enum Orientation
    {
        HORIZONTAL
    }

    public final List<XYSeriesRenderer> renderers = new ArrayList<>();
    public Orientation orientation = Orientation.HORIZONTAL;
    public String chartTitle = "", xTitle = "", yTitle = "";
    /**
     * These limits start at 0 here, so a chart whose ranges are never set stays empty.
     * AChartEngine instead starts them unset and derives each range from the data.
     */
    public double xMin, xMax, yMin, yMax;
    public double barSpacing;
    public final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    public final TreeMap<Double, String> yTextLabels = new TreeMap<>();
    public int axesColor, labelsColor, gridColor, legendHeight, xLabels, yLabels;
    /** top, left, bottom, right in pixels */
    public int[] margins = {20, 30, 10, 20};
    public boolean applyBackgroundColor, showAxes = true, showLabels = true, showGrid, showLegend = true;
    /**
     * These flags only record the choice in this stub, unlike AChartEngine, where they let the
     * user pan and zoom the chart by touch.
     */
    public boolean panX, panY, zoomX, zoomY;
    public float axisTitleTextSize, labelsTextSize, legendTextSize, xLabelsAngle, xLabelsPadding, yLabelsPadding;
    /** radius of the point markers in pixels */
    public float pointSize = 3;
    public Paint.Align xLabelsAlign, yLabelsAlign;

    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public void setOrientation(Orientation orientation) { this.orientation = orientation; }
    public void setChartTitle(String title) { chartTitle = title; }
    public void setXTitle(String title) { xTitle = title; }
    public void setYTitle(String title) { yTitle = title; }
    public void setXAxisMin(double min) { xMin = min; }
    public void setXAxisMax(double max) { xMax = max; }
    public void setYAxisMin(double min) { yMin = min; }
    public void setYAxisMax(double max) { yMax = max; }
    /** Gap between bars, as a part of the bar width. */
    public void setBarSpacing(double spacing) { barSpacing = spacing; }
    public void addXTextLabel(double x, String label) { xTextLabels.put(x, label); }
    public void addYTextLabel(double y, String label) { yTextLabels.put(y, label); }
    public void setAxesColor(int color) { axesColor = color; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public void setGridColor(int color) { gridColor = color; }
    public void setLegendHeight(int height) { legendHeight = height; }
    public void setXLabels(int count) { xLabels = count; }
    public void setYLabels(int count) { yLabels = count; }
    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public void setShowAxes(boolean show) { showAxes = show; }
    public void setShowLabels(boolean show) { showLabels = show; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }
    public void setPointSize(float size) { pointSize = size; }
    public void setXLabelsPadding(float padding) { xLabelsPadding = padding; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
}
