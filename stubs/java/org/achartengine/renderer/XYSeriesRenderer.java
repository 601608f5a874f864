// Stand-in for the chart library (AChartEngine, obfuscated as org.a.*), written from its callers:
// the settings of one series (plain fields).
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer
{
    public int color = 0xFF0000FF;
    public PointStyle pointStyle = PointStyle.POINT;
    public boolean fillPoints;
    public float lineWidth = 1;
    public boolean fillBelowLine;
    public int fillBelowLineColor;
    public BasicStroke stroke;

    /** Colour of the series. */
    public void a(int color) { this.color = color; }
    public void a(PointStyle pointStyle) { this.pointStyle = pointStyle; }
    public void b(boolean fillPoints) { this.fillPoints = fillPoints; }
    /** Line width in pixels; 0 draws no line. */
    public void a(float lineWidth) { this.lineWidth = lineWidth; }
    /** Fills the area between the line and the bottom of the chart. */
    public void a(boolean fillBelowLine) { this.fillBelowLine = fillBelowLine; }
    public void b(int fillBelowLineColor) { this.fillBelowLineColor = fillBelowLineColor; }
    public void a(BasicStroke stroke) { this.stroke = stroke; }
}
