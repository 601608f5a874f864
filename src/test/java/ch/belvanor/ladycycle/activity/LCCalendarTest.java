/*
 * Robolectric tests for the LCCalendar month grid. Setup seeds two cycles and recalculates. open()
 * builds the activity, takes the first child of mylayout as the grid, and records the activity
 * started at creation. Tests draw the grid onto a bitmap-backed canvas and inspect the shadow's
 * history of rectangles, text and drawables at cell positions computed the way the grid lays out
 * its cells. Touches are built as down, move and up sequences and passed straight to the grid's
 * touch listener.
 */
package ch.belvanor.ladycycle.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LCCalendarTest {

    private LCCalendar calendar;
    private View grid;
    /**
     * Holds the activity launched while the calendar was created, or null when nothing was
     * started.
     */
    private Intent started;

    @Before
    public void setUp() {
        DayData.freshDatabase();
        DayData.twoCycles();
        LadyCycle.database.recalculate();
    }

    private void open() {
        calendar = Robolectric.buildActivity(LCCalendar.class).setup().get();
        grid = ((ViewGroup) calendar.findViewById(R.id.mylayout)).getChildAt(0);
        // Taken right after creation, so it shows what creation alone launched.
        started = shadowOf(calendar).getNextStartedActivity();
    }

    /** Draws the month as the screen does and returns what was drawn. */
    private ShadowLegacyCanvas draw() {
        // The 320x480 bitmap only gives the canvas a target; the shadow canvas records the draw
        // calls.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        grid.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    /** The week's first day on or before the 1st of the month. */
    private static Calendar gridStart(Calendar month) {
        // The month is cloned so the caller's calendar is not moved.
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Steps back one day at a time until the locale's first weekday. If the 1st is a Wednesday
        // and weeks start on Monday, the loop goes back two days.
        while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c;
    }

    /** Cell width and height and the cell's left and top edge: 7 columns of the screen, a header of 1/16 and rows of 1/7 of the view. */
    private int[] cell(int row, int col) {
        // Column width comes from the screen width, while row height comes from the grid view. On
        // a 320-pixel screen with a 700-pixel grid, cells are 45 by 100, the header is 43, and
        // cell (1, 2) starts at x 90, y 143.
        int w = calendar.getResources().getDisplayMetrics().widthPixels / 7, h = grid.getHeight() / 7;
        return new int[]{w, h, col * w, grid.getHeight() / 16 + row * h};
    }

    private void touch(float x, float y, float dx) {
        View.OnTouchListener l = shadowOf(grid).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // Sends six events 10 ms apart: down at step 0, moves at steps 1 to 4, and up at step 5.
        // Each step advances x by dx/5, so the up event lands at x + dx.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // When dx is 0 the moves are skipped, so a tap is only a down and an up event.
            if (dx != 0 || action != MotionEvent.ACTION_MOVE) {
                l.onTouch(grid, MotionEvent.obtain(t, t + 10 * i, action, x + dx * i / 5, y, 0));
            }
        }
        // Runs whatever the listener posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tap(int row, int col) {
        draw();
        // Offsets of 10 pixels put the touch inside the cell rather than on its edge.
        touch(cell(row, col)[2] + 10, cell(row, col)[3] + 10, 0);
        // Returns null when the tap started no activity.
        return shadowOf(calendar).getNextStartedActivity();
    }

    private static void assertDate(Calendar expected, Intent form) {
        // A default of -1 makes a missing extra fail the comparison.
        assertEquals(expected.get(Calendar.YEAR), form.getIntExtra("mYear", -1));
        assertEquals(expected.get(Calendar.MONTH), form.getIntExtra("mMonth", -1));
        assertEquals(expected.get(Calendar.DAY_OF_MONTH), form.getIntExtra("mDay", -1));
    }

    private String monthShown() {
        return ((TextView) calendar.findViewById(R.id.lccal_month_id)).getText().toString();
    }

    private static String label(Calendar month) {
        // "LLLL" is the standalone month name, formatted in the app's language to match the shown
        // label.
        return new SimpleDateFormat("LLLL yyyy", new Locale(LadyCycle.languageCode)).format(month.getTime());
    }

    /** The colour of the last rectangle drawn over a point. */
    private static int colourAt(ShadowLegacyCanvas canvas, float x, float y) {
        // Later rectangles overwrite the result, so the topmost fill wins. The result is 0 when no
        // rectangle covers the point.
        int colour = 0;
        for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(i);
            colour = rect.rect.contains(x, y) ? rect.paint.getColor() : colour;
        }
        return colour;
    }

    @Test
    public void monthShowsPhasesAndIcons() {
        CycleDisplayTest.store(0, "gv", 3, "zwischenblutung", 1);
        LadyCycle.database.recalculate();
        open();
        Calendar today = Calendar.getInstance();
        assertEquals(label(today), monthShown());
        // Dividing by the milliseconds in a day and rounding absorbs an hour's shift between the
        // two times. The result is today's index from the grid start.
        int days = Math.round((today.getTimeInMillis() - gridStart(today).getTimeInMillis()) / 86400000f);
        // Index 17, for example, gives row 2 and column 3.
        int[] c = cell(days / 7, days % 7);

        ShadowLegacyCanvas canvas = draw();
        // today, cycle day 33, is infertile after the fertile window: a strip in that colour, the rest in cyan
        assertEquals(LadyCycle.colorInfertileLight, colourAt(canvas, c[2] + 5, c[3] + 5));
        assertEquals(LadyCycle.colorCyan, colourAt(canvas, c[2] + 5, c[3] + c[1] / 2));
        boolean cycleDay = false;
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
            // The cycle day number must be drawn in the right half of today's cell.
            cycleDay |= text.text.equals("33") && text.x > c[2] + c[0] / 2 && text.x <= c[2] + c[0];
        }
        assertTrue(cycleDay);
        // The heart sits at 3/20 of the cell width and 13/20 of its height. The drop sits at half
        // the width and 7/20 of the height.
        assertTrue(canvas.getDescription().contains("drawable/heart at (" + (c[2] + c[0] * 3 / 20) + "," + (c[3] + c[1] * 13 / 20) + ")"));
        assertTrue(canvas.getDescription().contains("drawable/dropbrown at (" + (c[2] + c[0] / 2) + "," + (c[3] + c[1] * 7 / 20) + ")"));

        // Toggling this menu item stops the hearts from being drawn.
        shadowOf(calendar).clickMenuItem(R.id.ctx_gv_toggle);
        assertFalse(draw().getDescription().contains("drawable/heart at"));
    }

    @Test
    public void swipesChangeTheMonth() {
        open();
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // A drag of 200 pixels to the left shows the next month. Each drag to the right goes back
        // one month, so the two right drags end one month before today's.
        touch(250, 200, -200);
        month.add(Calendar.MONTH, 1);
        assertEquals(label(month), monthShown());
        touch(50, 200, 200);
        touch(50, 200, 200);
        month.add(Calendar.MONTH, -2);
        assertEquals(label(month), monthShown());
        // a tap follows the month shown
        assertDate(gridStart(month), tap(0, 0));
    }

    @Test
    public void tapOpensTheEntryFormOfTheDayInAllSixWeeksButNotOnTheHeader() {
        open();
        draw();
        // A touch at y 5 falls in the header strip above the first row, so no form opens.
        touch(100, 5, 0);
        assertNull(shadowOf(calendar).getNextStartedActivity());
        Calendar last = gridStart(Calendar.getInstance());
        // The grid has 6 rows of 7, so day 41 after the start is the last cell, at row 5, column
        // 6.
        last.add(Calendar.DAY_OF_MONTH, 41);
        Intent form = tap(5, 6);
        assertEquals(DataEntryForm.class.getName(), form.getComponent().getClassName());
        assertDate(last, form);
        // The calendar finishes itself after launching the form.
        assertTrue(calendar.isFinishing());
    }

    @Test
    public void legendExplainsTheIcons() {
        open();
        shadowOf(calendar).clickMenuItem(R.id.ctx_legend);
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        assertEquals(calendar.getString(R.string.legend_mens), ((TextView) legend.findViewById(R.id.text_mens)).getText().toString());
        assertEquals(R.drawable.drop, shadowOf(((ImageView) legend.findViewById(R.id.image_mens)).getDrawable()).getCreatedFromResId());
        // The high-fertility icon is checked only for having a colour filter applied.
        assertNotNull(((ImageView) legend.findViewById(R.id.image_highfertile)).getDrawable().getColorFilter());
    }

    @Test
    public void firstOpenShowsTheCalendarIntroOnce() {
        open();
        assertEquals(CalendarOverlayActivity.class.getName(), started.getComponent().getClassName());
        // The second open reassigns started; a null value shows the intro is not launched again.
        open();
        assertNull(started);
    }
}
