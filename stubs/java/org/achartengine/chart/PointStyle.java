// Stand-in for the chart library AChartEngine, written from its callers:
// the point styles a series renderer can be given.
package org.achartengine.chart;

public enum PointStyle
{
    POINT, DIAMOND, CIRCLE
}
