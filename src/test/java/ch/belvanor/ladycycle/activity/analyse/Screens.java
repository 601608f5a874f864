/*
 * Static helpers for the analysis screen tests, which need a Robolectric environment and a built
 * activity. enter writes columns into an already stored day of LadyCycle.database, and text reads
 * a TextView. click and swipe act on views and then drain the main looper, so posted work is done
 * before the checks. chart reads the series of an AChartEngine GraphicalView by reflection.
 */
package ch.belvanor.ladycycle.activity.analyse;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;

import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the analysis screens show, and the user's gestures on them. */
public class Screens {

    /** Sets columns of a stored day: column, value, column, value ... */
    public static void enter(int daysAgo, Object... columnsAndValues) {
        // Each value is stored as its String.valueOf text, so 60.0 becomes "60.0" and 4 becomes
        // "4". An odd number of arguments throws ArrayIndexOutOfBoundsException at the last
        // column.
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // The day is looked up by its ISO date, so a row for that date must already exist.
        LadyCycle.database.updateDay(values, LadyCycle.database.findDay(DayData.iso(daysAgo)).id);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
        // Runs the tasks the clicks posted to the main looper before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A horizontal fling on the view: dx > 0 to the right, dx < 0 to the left. */
    public static void swipe(Activity activity, int id, float dx) {
        View view = activity.findViewById(id);
        // The events go straight to the view's touch listener, so the view must have one set.
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // Down at x 200, a move halfway, then up at 200 + dx after 40 ms. With dx 300 the finger
        // ends at x 500, a fast horizontal fling.
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 300, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The series drawn by the chart in the given container, in drawing order. */
    public static List<XYSeries> chart(Activity activity, int containerId) throws Exception {
        // The chart is expected as the first child of the container.
        View view = ((ViewGroup) activity.findViewById(containerId)).getChildAt(0);
        // The dataset is a private field of GraphicalView, so it is made accessible before
        // reading. A missing field throws NoSuchFieldException.
        Field dataset = GraphicalView.class.getDeclaredField("dataset");
        dataset.setAccessible(true);
        return ((XYMultipleSeriesDataset) dataset.get(view)).series;
    }
}
