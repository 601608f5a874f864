// Stand-in for the chart library (AChartEngine, obfuscated as org.a.*), written from its callers:
// the settings of one chart (plain fields) and its series renderers. The chart view uses the
// series renderers, the axis ranges, the margins, the bar spacing and the point size; the other
// settings are kept but not drawn.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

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
    public double xMin, xMax, yMin, yMax;
    public double barSpacing;
    public final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    public final TreeMap<Double, String> yTextLabels = new TreeMap<>();
    public int axesColor, labelsColor, gridColor, legendHeight, xLabels, yLabels;
    /** top, left, bottom, right in pixels */
    public int[] margins = {20, 30, 10, 20};
    public boolean applyBackgroundColor, showAxes = true, showLabels = true, showGrid, showLegend = true;
    public boolean panX, panY, zoomX, zoomY;
    public float axisTitleTextSize, labelsTextSize, legendTextSize, xLabelsAngle, xLabelsPadding, yLabelsPadding;
    /** radius of the point markers in pixels */
    public float pointSize = 3;
    public Paint.Align xLabelsAlign, yLabelsAlign;

    public void a(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public int c() { return renderers.size(); }
    public XYSeriesRenderer a(int index) { return renderers.get(index); }
    public void a(Orientation orientation) { this.orientation = orientation; }
    public void a(String title) { chartTitle = title; }
    public void b(String title) { xTitle = title; }
    public void c(String title) { yTitle = title; }
    public void a(double min) { xMin = min; }
    public void b(double max) { xMax = max; }
    public void c(double min) { yMin = min; }
    public void d(double max) { yMax = max; }
    /** Gap between bars, as a part of the bar width. */
    public void e(double spacing) { barSpacing = spacing; }
    public void a(double x, String label) { xTextLabels.put(x, label); }
    public void b(double y, String label) { yTextLabels.put(y, label); }
    public void b(int color) { axesColor = color; }
    public void e(int color) { labelsColor = color; }
    public void w(int color) { gridColor = color; }
    public void f(int height) { legendHeight = height; }
    public void r(int count) { xLabels = count; }
    public void t(int count) { yLabels = count; }
    public int[] H() { return margins; }
    public void a(int[] margins) { this.margins = margins; }
    public void a(boolean apply) { applyBackgroundColor = apply; }
    public void b(boolean show) { showAxes = show; }
    public void c(boolean show) { showLabels = show; }
    public void f(boolean show) { showGrid = show; }
    public void g(boolean show) { showLegend = show; }
    public void a(boolean x, boolean y) { panX = x; panY = y; }
    public void b(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void d(float size) { axisTitleTextSize = size; }
    public void a(float size) { labelsTextSize = size; }
    public void b(float size) { legendTextSize = size; }
    public void e(float angle) { xLabelsAngle = angle; }
    public void f(float size) { pointSize = size; }
    public void g(float padding) { xLabelsPadding = padding; }
    public void h(float padding) { yLabelsPadding = padding; }
    public void a(Paint.Align align) { xLabelsAlign = align; }
    public void b(Paint.Align align) { yLabelsAlign = align; }
}
