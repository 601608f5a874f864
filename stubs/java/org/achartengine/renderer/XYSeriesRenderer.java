// Stand-in for the chart library AChartEngine, written from its callers:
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
    public void setColor(int color) { this.color = color; }
    public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }
    public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
    /** Line width in pixels; 0 draws no line. */
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    /** Fills the area between the line and the bottom of the chart. */
    public void setFillBelowLine(boolean fillBelowLine) { this.fillBelowLine = fillBelowLine; }
    public void setFillBelowLineColor(int fillBelowLineColor) { this.fillBelowLineColor = fillBelowLineColor; }
    public void setStroke(BasicStroke stroke) { this.stroke = stroke; }
}
