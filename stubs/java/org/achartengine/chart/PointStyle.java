// Stand-in for the chart library (AChartEngine, obfuscated as org.a.*), written from its callers:
// the point styles a series renderer can be given.
package org.achartengine.chart;

public enum PointStyle
{
    POINT, DIAMOND, CIRCLE
}
