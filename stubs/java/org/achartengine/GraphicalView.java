// Stand-in for the chart library AChartEngine, written from its callers:
// the chart view. It draws each series' points in its renderer's colour inside the renderer's
// x/y ranges and margins, skipping Double.MAX_VALUE: lines (filled below when set) for line
// charts, bars for bar charts, and circles sized by the value of an XYValueSeries for bubble charts.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Maps x and y linearly from the renderer's axis ranges into the area inside the margins and draws
 * each series as a line, bars or circles. In this stub no axes, labels, grid, legend or title are
 * drawn, unlike AChartEngine, which draws them as the renderer's settings ask.
 */
public class GraphicalView extends View
{
    static final int LINE = 0, BAR = 1, BUBBLE = 2;

    public final XYMultipleSeriesDataset dataset;
    public final XYMultipleSeriesRenderer renderer;
    public final int type;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, int type)
    {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        XYMultipleSeriesRenderer r = renderer;
        int[] m = r.margins;
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        // Unset axis ranges leave the chart blank here, unlike AChartEngine, which computes
        // missing ranges from the series' data.
        if (right <= left || bottom <= top || r.xMax <= r.xMin || r.yMax <= r.yMin)
        {
            return;
        }
        float sx = (float) ((right - left) / (r.xMax - r.xMin));
        float sy = (float) ((bottom - top) / (r.yMax - r.yMin));
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int count = Math.min(dataset.series.size(), r.getSeriesRendererCount());
        for (int i = 0; i < count; i++)
        {
            XYSeries s = dataset.series.get(i);
            XYSeriesRenderer sr = r.getSeriesRendererAt(i);
            Path line = new Path(), fill = new Path();
            float firstX = 0, lastX = 0;
            boolean open = false;
            for (int k = 0; k < s.xs.size(); k++)
            {
                double y = s.ys.get(k);
                if (y == Double.MAX_VALUE)
                {
                    open = false;
                    continue;
                }
                float px = left + (float) (s.xs.get(k) - r.xMin) * sx;
                float py = bottom - (float) (y - r.yMin) * sy;
                paint.setColor(sr.color);
                paint.setStyle(Paint.Style.FILL);
                if (type == BAR)
                {
                    float half = (float) (sx / (1 + r.barSpacing) / 2);
                    float base = bottom - (float) (Math.max(0, r.yMin) - r.yMin) * sy;
                    canvas.drawRect(px - half, Math.min(py, base), px + half, Math.max(py, base), paint);
                }
                else if (type == BUBBLE)
                {
                    // Here the value is used directly as the radius in pixels, whereas
                    // AChartEngine scales each bubble against the largest value in the series.
                    double radius = s instanceof XYValueSeries ? ((XYValueSeries) s).values.get(k) : r.pointSize;
                    canvas.drawCircle(px, py, (float) radius, paint);
                }
                else
                {
                    if (sr.pointStyle != PointStyle.POINT)
                    {
                        canvas.drawCircle(px, py, r.pointSize, paint);
                    }
                    if (!open)
                    {
                        closeFill(fill, firstX, lastX, bottom);
                        line.moveTo(px, py);
                        fill.moveTo(px, py);
                        firstX = px;
                        open = true;
                    }
                    else
                    {
                        line.lineTo(px, py);
                        fill.lineTo(px, py);
                    }
                    lastX = px;
                }
            }
            if (type == LINE)
            {
                closeFill(fill, firstX, lastX, bottom);
                if (sr.fillBelowLine)
                {
                    paint.setColor(sr.fillBelowLineColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(fill, paint);
                }
                if (sr.lineWidth > 0)
                {
                    paint.setColor(sr.color);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(sr.lineWidth);
                    canvas.drawPath(line, paint);
                }
            }
        }
        canvas.restore();
    }

    /** Closes the run just ended down to the bottom edge; an empty path is left alone. */
    private static void closeFill(Path fill, float firstX, float lastX, float bottom)
    {
        if (!fill.isEmpty())
        {
            fill.lineTo(lastX, bottom);
            fill.lineTo(firstX, bottom);
            fill.close();
        }
    }
}
