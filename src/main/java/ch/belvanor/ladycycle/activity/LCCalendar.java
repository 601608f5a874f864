/*
 * Shows one month as a grid of six rows by seven columns, lets the user swipe between months,
 * opens an entry form for a tapped day, and offers a toggle and a legend in the menu. onCreate
 * loads a marker list once, builds the weekday headings and then calls refreshMonthData and
 * refreshView. refreshMonthData fills dayNumbers and monthEntries for a grid that starts on the
 * first weekday on or before the 1st, and refreshView re-adds the CalendarView so that it draws
 * again. CalendarView.onDraw works out the cell sizes and paints the cells, and the touch listener
 * uses those same sizes to turn a tap back into a row and a column. displayedMonth is the shared
 * state that each of these steps reads.
 */
package ch.belvanor.ladycycle.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.cycle.Day;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.GestureListener;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar view
 */
public class LCCalendar extends AppCompatActivity {

    /**
     * Source of the per-cell data and of the marker lists; onCreate finishes the activity before
     * any use when this is null.
     */
    private CycleDatabase dataStore;
    /**
     * The month on screen. Each reader copies it and resets the copy to the 1st, so only its year
     * and month matter.
     */
    private Calendar displayedMonth;
    /**
     * Data for the 42 visible cells in row-major order, or null when cycle data is hidden, in
     * which case drawDays paints only the day numbers and the markers.
     */
    private Day[] monthEntries;
    /**
     * Marker days collected once in onCreate; month changes do not reload it, and drawDays matches
     * its entries to cells by date.
     */
    private Day[] allEntries;
    /**
     * Day of month for every cell, in the same row-major order as monthEntries, filled by
     * refreshMonthData.
     */
    private int[][] dayNumbers;
    private TextView monthLabel;
    private CalendarView calendarView;
    private LinearLayout calendarContainer;
    /**
     * Header and cell sizes in pixels are written by CalendarView.onDraw and read by the tap
     * handler, so they stay zero until the first draw.
     */
    private int headerHeight;
    private int cellWidth;
    private int cellHeight;
    /**
     * The grid size must agree with CalendarView ROWS and COLUMNS, because refreshMonthData,
     * handleDayTap and drawDays all walk the same 42 cells.
     */
    private int rowCount = 6;
    private int columnCount = 7;
    private SharedPreferences prefs;
    /**
     * Base fill for cells and the default cell border, set from the dark teal theme color in
     * onCreate.
     */
    private int backgroundColor;
    /**
     * Border color for the cell whose entry falls on today's date.
     */
    private int todayColor;


    /**
     * Show the next month
     */
    private void nextMonth() {
        // Resetting to the 1st first keeps the day in range, and Calendar.add then moves by
        // exactly one month, turning December into January of the next year.
        displayedMonth.set(Calendar.DAY_OF_MONTH, 1);
        displayedMonth.add(Calendar.MONTH, +1);

        // Month data has to be rebuilt before the view is re-added, because the redraw reads
        // monthEntries and dayNumbers.
        refreshMonthData();
        refreshView();
    }

    /**
     * Show the previous month.
     */
    private void previousMonth() {
        // Same steps as nextMonth, one month back; January turns into December of the year before.
        displayedMonth.set(Calendar.DAY_OF_MONTH, 1);
        displayedMonth.add(Calendar.MONTH, -1);

        refreshMonthData();
        refreshView();
    }


    /**
     * Shows the data entry form for a specific date
     *
     * @param year  the year
     * @param month the month
     * @param day   the day of month
     */
    private void openEntryForm(int year, int month, int day) {
        // When a key has never been stored, the LadyCycle helpers supply the default.
        boolean showBasicForm = prefs.getBoolean("show_basic_form", LadyCycle.defaultShowBasicForm(prefs));
        boolean showAdvancedForm = prefs.getBoolean("show_advanced_form", LadyCycle.defaultShowAdvancedForm(prefs));

        // month is the zero-based Calendar.MONTH value, because handleDayTap passes
        // cal.get(Calendar.MONTH) unchanged.
        Bundle bundle = new Bundle();
        bundle.putInt("mYear", year);
        bundle.putInt("mMonth", month);
        bundle.putInt("mDay", day);

        // Fades the form in with no exit animation for the calendar.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), R.anim.abc_fade_in, 0);
        // The basic form wins when both forms are enabled; when neither is enabled nothing starts
        // and the calendar stays open.
        if (showBasicForm) {
            Intent intent = new Intent(getApplicationContext(), DataEntryForm.class);
            intent.putExtras(bundle);
            startActivity(intent, options.toBundle());
            // The calendar activity closes once the form has started.
            finish();
        } else if (showAdvancedForm) {
            Intent intent = new Intent(getApplicationContext(), DataEntryFormAdvanced.class);
            intent.putExtras(bundle);
            startActivity(intent, options.toBundle());
            finish();
        }
    }

    /**
     * Handles single tap
     *
     * @param x the column of the tapped cell
     * @param y the row of the tapped cell, or -1 for the header
     */
    private void handleDayTap(int x, int y) {
        // Walks the 42 cells in the same order as refreshMonthData. A row of -1 or a column
        // outside 0 to 6 matches no cell, so nothing opens.
        Calendar calendar = Calendar.getInstance();
        // Works on a copy because getFirstCalendarDay changes the Calendar it is given.
        calendar.setTime(displayedMonth.getTime());
        Calendar cal = getFirstCalendarDay(calendar);

        for (int row = 0; row < this.rowCount; row++) {
            for (int col = 0; col < this.columnCount; col++) {
                if (x == col && y == row) {
                    openEntryForm(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    return;
                }
                // Each cell moves one day on, so cell (row, col) is row * 7 + col days after the
                // grid start; for example row 1, column 2 is 9 days after it.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    /*
    Finds the first visible day on the calendar view
	 */
    private Calendar getFirstCalendarDay(Calendar cal) {
        // Changes and returns the same object, so callers pass a copy. From the 1st it steps back
        // at most six days to the locale's first weekday; with Monday first and a Thursday 1st it
        // steps back three days. Six leading days plus at most 31 days fit in the 42 cells.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }

        return cal;
    }

    /**
     * Refreshes all data and entries for the currently displayed month.
     */
    private void refreshMonthData() {
        // A copy of displayedMonth, so that walking the grid leaves the shown month alone.
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(displayedMonth.getTime());
        Calendar cal = getFirstCalendarDay(calendar);
        // The date of the top-left cell, which is the lower bound of the query below.
        Date gridStart = cal.getTime();

        // Fill in numbers of days shown

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                // Leading and trailing cells hold numbers from the neighbouring months, such as
                // 29, 30 or 1, 2.
                this.dayNumbers[row][col] = cal.get(Calendar.DAY_OF_MONTH);
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // The loop leaves cal one day past the last cell, so this step back makes gridEnd the 42nd
        // cell, 41 days after gridStart.
        cal.add(Calendar.DAY_OF_MONTH, -1);

        Date gridEnd = cal.getTime();

        // Retrieve monthly data

        if (LadyCycle.showCycleData) {
            // drawDays reads this array by cell number (row * 7 + col). It must hold at least 42
            // slots in grid order, with null for cells that have no data.
            monthEntries = dataStore.getEntriesBetween(gridStart, gridEnd, rowCount * columnCount);
        } else {
            // A null array tells drawDays to skip phase colors, cycle-day numbers and recorded
            // icons.
            monthEntries = null;
        }
    }

    /**
     * Refresh the view based on the currently displayed month.
     */
    protected void refreshView() {
        // "LLLL" gives the full stand-alone month name in the app's chosen language.
        SimpleDateFormat sdf = new SimpleDateFormat("LLLL", new Locale(LadyCycle.languageCode));
        // The label is the month name, a space, then the four-digit year.
        String t = sdf.format(displayedMonth.getTime()) + " " + displayedMonth.get(Calendar.YEAR);

        // The month label is the TextView from the layout, set outside the drawn grid.
        this.monthLabel.setText(t);

        // Removing and re-adding the same CalendarView makes the container lay it out and draw it
        // again with the new month data.
        calendarContainer.removeAllViews();
        calendarContainer.addView(calendarView);
    }

    /**
     * Draws the 6 × 7 month grid: phase colors, icons, day numbers, weekday headings and grid
     * lines.
     */
    public class CalendarView extends View {
        /**
         * Seven short weekday names in grid column order; onCreate sets them before the view is
         * added, and drawHeaders reads their length on every draw.
         */
        public String[] weekdayLabels;

        /**
         * Icons are decoded once here and drawn on every onDraw.
         */
        private Bitmap heartBitmap;
        private Bitmap heart2Bitmap;
        private Bitmap babyBitmap;
        private Bitmap ovulationBitmap;
        private Bitmap ovulationPredictedBitmap;
        private Bitmap dropBitmap;
        private Bitmap dropGreyBitmap;
        private Bitmap dropBrownBitmap;
        private Bitmap dropBrownLyBitmap;
        /**
         * Width and height in pixels, set again at the start of each onDraw.
         */
        private int w;
        private int h;
        /**
         * The cell loops in drawDays use these constants.
         */
        private static final int ROWS = 6;
        private static final int COLUMNS = 7;
        /**
         * Both divisors start at seven: onDraw splits the width into vLines columns and the height
         * into hLines parts, six of which hold the rows.
         */
        private int vLines = COLUMNS;
        private int hLines = COLUMNS;

        /**
         * Focusable so that it can take touch focus in the activity.
         */
        public CalendarView(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);

            // Setting the source, target and screen densities to the same value means the decoder
            // applies no density scaling, so each icon keeps its pixel size.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            DisplayMetrics metrics = new DisplayMetrics();
            (getWindowManager().getDefaultDisplay()).getMetrics(metrics);
            opt.inScreenDensity = metrics.densityDpi;
            opt.inTargetDensity = metrics.densityDpi;
            opt.inDensity = metrics.densityDpi;

            heartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart, opt);
            heart2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart2, opt);
            babyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baby, opt);
            ovulationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ovulation, opt);
            ovulationPredictedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ovulation_predicted, opt);
            dropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drop, opt);
            dropGreyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dropgrey, opt);
            dropBrownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dropbrown, opt);
            dropBrownLyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dropbrowly, opt);
        }

        /**
         * Draws the calendar grid
         *
         * @param c the canvas to draw on
         */
        private void drawGrid(Canvas c) {
            // STROKE set after FILL is the style in effect, so only outlines are drawn.
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2);
            p.setColor(Color.WHITE);

            // The left edge runs from the top through the header and the six rows.
            Path vLine = new Path();
            vLine.moveTo(0, 0);
            vLine.lineTo(0, (cellHeight * ROWS) + headerHeight);
            c.drawPath(vLine, p);
            vLine.close();

            // The top border sits at y = 1, so the 2 px stroke covers pixels 0 to 2.
            Path hLine = new Path();
            hLine.moveTo(0, 1);
            hLine.lineTo(w, 1);
            c.drawPath(hLine, p);
            hLine.close();

            // Moving the one path right by cellWidth each time draws lines at 1 to 7 cell widths,
            // so the last one is the right edge of the seventh column.
            for (int px = 0; px < vLines; px++) {
                vLine.offset(cellWidth, 0);
                c.drawPath(vLine, p);
            }

            p.setStrokeWidth(2);

            // The line under the weekday headings.
            Path hline = new Path();
            hline.moveTo(0, headerHeight);
            hline.lineTo(w, headerHeight);
            c.drawPath(hline, p);
            hline.close();

            // Six more lines at headerHeight plus 1 to 6 cell heights, one below each row.
            for (int py = 0; py < hLines - 1; py++) {
                hline.offset(0, cellHeight);
                c.drawPath(hline, p);
            }

        }

        /**
         * Draws the headings above the calendar grid.
         *
         * @param c the canvas to draw on
         */
        public void drawHeaders(Canvas c) {
            // Text size and offsets scale with headerHeight; a header of 100 px gives text 40, an
            // inset of 22 and a baseline at 66.
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            p.setTextSize((headerHeight * 2) / 5);
            p.setAntiAlias(true);
            int x = (headerHeight * 2) / 9;
            int y = ((headerHeight * 2) / 3);
            for (int i = 0; i < weekdayLabels.length; i++) {
                // Each heading starts at the same inset inside its column.
                c.drawText(weekdayLabels[i], x + (i * cellWidth), y, p);
            }
        }

        /**
         * Fills the whole cell with bgColor1 unless it is white, which serves as "no fill".
         */
        private void drawCellBackground(Canvas c, Paint p, int bgColor1, int bgColor2, int x, int y, int w, int h) {
            if (bgColor1 != Color.WHITE) {
                p.setColor(bgColor1);
                c.drawRect(x, y, w, h, p);
            }
        }

        /**
         * offset is the inset used for the round variant, one thirteenth of a cell width.
         */
        private void drawCellWithBorder(Canvas c, Paint p, int bgColor, int borderColor, int x, int y, int w, int h, boolean isRound) {
            int offset = cellWidth / 13;

            // The background color fills only a 15 px strip along the top of the cell.
            if (bgColor != Color.WHITE) {
                p.setColor(bgColor);
                c.drawRect(x, y, w, y + 15, p);
            }
            // The border color fills either an inset rectangle or the area under the strip.
            // drawDays passes the teal background or the today color here, so the phase color
            // shows as the top strip.
            if (borderColor != Color.WHITE) {
                p.setColor(borderColor);
                if (isRound) {
                    c.drawRect(x + offset, y + offset, w - (offset), h - (offset), p);
                } else {
                    c.drawRect(x, y + 15, w, h, p);
                }
            }
        }

        /**
         * The two background colors share the cell; with y = 101 and h = 328 the split falls at
         * 101 + 113 = 214.
         */
        private void drawSplitCell(Canvas c, Paint p, int bgColor1, int bgColor2, int borderColor, int x, int y, int w, int h, boolean isRound) {
            int offset = cellWidth / 13;
            p.setColor(bgColor1);
            c.drawRect(x, y, w, y + (h - y) / 2, p);
            p.setColor(bgColor2);
            c.drawRect(x, y + (h - y) / 2, w, h, p);

            // The border color is then painted over both halves, in the same way as
            // drawCellWithBorder.
            if (borderColor != Color.WHITE) {
                p.setColor(borderColor);
                if (isRound) {
                    c.drawRect(x + offset, y + offset, w - (offset), h - (offset), p);
                } else {
                    c.drawRect(x, y + 15, w, h, p);
                }
            }
        }

        /**
         * Walks the 42 cells in grid order. i links a cell to monthEntries, while cal holds the
         * date of the cell for matching allEntries.
         */
        public void drawDays(Canvas c) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setAntiAlias(true);

            // The day number is inset a fifth of the cell width and just over a quarter of its
            // height.
            int textPaddingHor = cellWidth / 5;
            int textPaddingVer = (5 * cellHeight) / 18;

            // Falls back to the current month when displayedMonth has not been set.
            Calendar calendar = Calendar.getInstance();
            if (displayedMonth != null) {
                calendar.setTime(displayedMonth.getTime());
            }
            Calendar cal = getFirstCalendarDay(calendar);

            // Only year, month and day of these two are compared, so the hour reset has no effect
            // on the match.
            Calendar todayCal = Calendar.getInstance();
            todayCal.set(Calendar.HOUR_OF_DAY, 0);
            Calendar userDate = Calendar.getInstance();
            userDate.set(Calendar.HOUR_OF_DAY, 0);

            // colors[phase] covers marks 0 to 5, and mark 6 is drawn as a split cell instead.
            int[] colors = new int[]{Color.BLACK, LadyCycle.colorGreenLight, LadyCycle.colorOrangeLight, LadyCycle.colorRedBright, LadyCycle.colorInfertileLight, Color.CYAN};
            int predictedInfertileColor = LadyCycle.colorGreenDark;
            int borderColor;
            boolean isRound;
            int cellColor, cellColor2;
            int phase;
            // A cell 228 px high gives a day-number size of 36 and a cycle-day size of 29.
            int textSize = (cellHeight * 16) / 100;
            int headingSize = (cellHeight * 13) / 100;

            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < COLUMNS; col++) {

                    // Cell index in the same row-major order used for monthEntries and dayNumbers.
                    int i = (row * COLUMNS) + col;
                    final int x = col * cellWidth;
                    int y = row * cellHeight + headerHeight;
                    // Icon anchors: left and top hold the first icon slot, right and bottom the
                    // second; a cell 154 px wide gives left 23 and right 77.
                    int top = (cellHeight * 7) / 20;
                    int bottom = (cellHeight * 13) / 20;
                    int left = (cellWidth * 3) / 20;
                    int right = (cellWidth * 10) / 20;

                    if (monthEntries != null) {

                        // Background color
                        phase = 0;
                        // Every cell first gets the plain background whenever cycle data is shown.
                        cellColor = backgroundColor;
                        borderColor = Color.WHITE;

                        drawCellBackground(c, p, cellColor, borderColor, x + 1, y + 1, x + (cellWidth) - 1, y + (cellHeight));

                        if (monthEntries[i] != null) {
                            // A mark of -1 or less paints no phase color, but the cycle day is
                            // still written below.
                            phase = monthEntries[i].mark;

                            if (phase > -1) {
                                // Background color
                                cellColor = backgroundColor;
                                // The border defaults to the background color, so the area under
                                // the phase strip blends into the grid unless the entry is for
                                // today.
                                borderColor = backgroundColor;
                                try {
                                    if (monthEntries[i].getDate() != null) {
                                        // The match is on calendar date only, so the time stored
                                        // in the entry does not matter.
                                        userDate.setTimeInMillis(monthEntries[i].getDate().getTime());
                                        // If the entry's date is today then highlight the border
                                        if (userDate.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)
                                                && userDate.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH)
                                                && userDate.get(Calendar.DAY_OF_MONTH) == todayCal.get(Calendar.DAY_OF_MONTH)) {
                                            borderColor = todayColor;
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                // Mark 6 splits the cell between the orange and the light
                                // infertile colors and uses the inset border.
                                if (phase == 6) {
                                    cellColor = colors[2];
                                    cellColor2 = colors[4];
                                    isRound = true;

                                    drawSplitCell(c, p, cellColor, cellColor2, borderColor, x + 1, y + 1, x + (cellWidth) - 1, y + (cellHeight), isRound);

                                } else {
                                    // Any other mark picks its color by index from colors.
                                    cellColor = colors[phase];
                                    isRound = false;

                                    drawCellWithBorder(c, p, cellColor, borderColor, x + 1, y + 1, x + (cellWidth) - 1, y + (cellHeight), isRound);
                                }
                            }

                            // write cycle day
                            Paint textPaint = new Paint();
                            // The cycle position is right-aligned near the top right corner of the
                            // cell.
                            textPaint.setColor(Color.GRAY);
                            textPaint.setTextSize(headingSize);
                            textPaint.setTextAlign(Paint.Align.RIGHT);
                            // Drawn after the cell colors, so the colors do not cover it.
                            c.drawText(String.valueOf(monthEntries[i].position), ((col + 1) * cellWidth) - ((cellWidth / 13) * 2), y + textPaddingVer, textPaint);
                        }
                    }

                    // MARKER
                    for (int a = 0; a < allEntries.length; a++) {
                        // Date.getYear counts from 1900 and getMonth is zero-based like
                        // Calendar.MONTH, so this matches the marker to this cell's date. Every
                        // cell scans the whole list, and each matching marker is drawn in list
                        // order. Type 1, the today entry, has no branch here.
                        if ((allEntries[a].getDate().getYear() + 1900) == cal.get(Calendar.YEAR) && allEntries[a].getDate().getMonth() == cal.get(Calendar.MONTH)
                                && allEntries[a].getDate().getDate() == cal.get(Calendar.DAY_OF_MONTH)) {

                            // Menstruation Prediction
                            if (allEntries[a].markerType == 2) {
                                // The grey predicted drop shows only outside pregnancy usage, and
                                // only when marks are not required or premium is active.
                                if (!LadyCycle.pregnancyUsage) {
                                    if (!LadyCycle.requireCycleMarks || dataStore.isPremiumActive()) {
                                        c.drawBitmap(dropGreyBitmap, x + left, y + top, null);
                                    }
                                }
                                // Predicted infertile day
                            } else if (allEntries[a].markerType == 3) {
                                // A predicted infertile day repaints the cell over any phase color
                                // drawn above, with the background color as its lower part.
                                isRound = false;
                                cellColor = predictedInfertileColor;
                                borderColor = backgroundColor;

                                drawCellWithBorder(c, p, cellColor, borderColor, x + 1, y + 1, x + (cellWidth) - 1, y + (cellHeight), isRound);
                                // Ovulation Prediction
                            } else if (allEntries[a].markerType == 4) {
                                // This predicted icon uses the same slot as the recorded ovulation
                                // icon drawn later.
                                if (!LadyCycle.pregnancyUsage && LadyCycle.ovulationCalculationMethod != 2) {
                                    c.drawBitmap(ovulationPredictedBitmap, x + right, y + bottom, null);
                                }
                            }
                        }
                    }

                    // Recorded icons come after the markers, so a recorded drop covers a grey
                    // predicted drop in the same slot.
                    if (monthEntries != null) {
                        if (monthEntries[i] != null) {
                            // Menstruation
                            if (monthEntries[i].period > 0) {
                                c.drawBitmap(dropBitmap, x + left, y + top, null);
                            }
                            // Spotting
                            if (monthEntries[i].interBleeding > 0) {
                                // Inter-bleeding wins over spotting because both use the right-top
                                // slot.
                                c.drawBitmap(dropBrownBitmap, x + right, y + top, null);
                            } else if (monthEntries[i].spotting > 0) {
                                c.drawBitmap(dropBrownLyBitmap, x + right, y + top, null);
                            }
                            // GV
                            if (monthEntries[i].gv > 1) {
                                // The preference flipped by toggleGvVisibility; a value of 2 draws
                                // heart2 and higher values draw heart.
                                if (prefs.getBoolean("cyclesheet_gv_visible", true)) {
                                    if (monthEntries[i].gv == 2)
                                        c.drawBitmap(heart2Bitmap, x + left, y + bottom, null);

                                    else c.drawBitmap(heartBitmap, x + left, y + bottom, null);

                                }
                            }
                            // Ovulation
                            if (monthEntries[i].ovulation > 0) {
                                // Ovulation icons are hidden when the calculation method is 2, as
                                // with the predicted ones above.
                                if (LadyCycle.ovulationCalculationMethod != 2)
                                    c.drawBitmap(ovulationBitmap, x + right, y + bottom, null);
                            }
                        }

                    }

                    //Date

                    p.setColor(Color.WHITE);
                    // The day number is drawn last in each cell, so it stays above colors and
                    // icons.
                    p.setTextSize(textSize);
                    c.drawText(String.valueOf(dayNumbers[row][col]), x + textPaddingHor, y + textPaddingVer, p);

                    // Keeps cal in step with i, so the marker match for the next cell uses the
                    // next date.
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Cells come first, then headings and grid lines over them.
            super.onDraw(canvas);

            // The width comes from the whole display, the height from this view, so that the six
            // rows fit below the action bar and the month label. Both are recomputed on every
            // draw. The tap handler divides by cellWidth and cellHeight, so taps only map to cells
            // after a draw has set these fields.
            w = getResources().getDisplayMetrics().widthPixels;
            // getHeight is the view's height, which decides both the header and the row heights.
            h = getHeight();

            // A header of one sixteenth of the height; 1600 px gives 100 px.
            headerHeight = h / 16;
            // A display 1080 px wide gives cells 154 px wide.
            cellWidth = w / vLines;
            // Each row is a seventh of the view height. Example: a view 1600 px tall gives
            // headerHeight 100 and cellHeight 228, so the six rows end at y = 1468.
            cellHeight = h / hLines;

            // Grid lines are drawn last, so they lie over the cell fills.
            drawDays(canvas);
            drawHeaders(canvas);
            drawGrid(canvas);
        }
    }

    /*
    Activity lifecycle methods
    */

    @Override
    public void onResume() {
        super.onResume();

        // The title is set again on every resume.
        getSupportActionBar().setTitle(R.string.main_calendar);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        this.setTheme(LadyCycle.getThemeStyle());
        super.onCreate(savedInstanceState);


        // The layout supplies the month label and the container that holds the CalendarView.
        setContentView(R.layout.lccalendar);
        LinearLayout view = (LinearLayout) findViewById(R.id.lccalendarview);

        // The root and the cell fills use the same dark teal, so unfilled areas match.
        view.setBackgroundColor(LadyCycle.colorTealDark);
        backgroundColor = LadyCycle.colorTealDark;
        todayColor = LadyCycle.colorCyan;

        // The back arrow drawable is tinted with the theme text color before it goes into the
        // action bar.
        Drawable upArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.backvector_white, getApplicationContext().getTheme());
        upArrow.setColorFilter(LadyCycle.textColor, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setElevation(0);

        // The same preferences are read for the form choice, the icon toggle and the overlay flag.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        dataStore = LadyCycle.database;

        // Returns before anything below reads dataStore.
        if (dataStore == null) {
            finish();
            return;
        }

        // Show first time info
        if (!prefs.getBoolean(LadyCycle.calendarOverlayShownKey, false)) {
            // The info overlay opens only on the first visit; commit writes the flag at once, so
            // later visits skip it.
            Intent intent = new Intent(this, CalendarOverlayActivity.class);
            startActivity(intent);
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean(LadyCycle.calendarOverlayShownKey, true);
            editor.commit();
        }

        monthLabel = (TextView) findViewById(R.id.lccal_month_id);

        calendarContainer = (LinearLayout) findViewById(R.id.mylayout);
        // Created once here; refreshView only re-adds it to the container.
        calendarView = new CalendarView(this);

        calendarView.setOnTouchListener(new GestureListener(calendarView.getContext()) {
            @Override
            public void onDown() {
                super.onDown();
            }

            @Override
            public void onSingleTap(MotionEvent e) {
                super.onDown();

                // Turns pixels into a cell. With cellWidth 154, headerHeight 100 and cellHeight
                // 228, a tap at (400, 350) gives column 2 and row 250 / 228 = 1.
                int x = (int) e.getX();
                int y = (int) e.getY();

                x = x / cellWidth;
                y = y - headerHeight;
                if (y < 0) {
                    // Any tap above the grid becomes row -1, which handleDayTap ignores.
                    y = -1;
                } else {
                    y = y / cellHeight;
                }

                handleDayTap(x, y);
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                // A left swipe shows the next month.
                nextMonth();
                refreshView();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeLeft();
                // A right swipe shows the previous month.
                previousMonth();
                refreshView();
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
                // A downward swipe closes the calendar.
                finish();
            }
        });

        // The calendar opens on the current month.
        displayedMonth = Calendar.getInstance();

        String[] weekdayLabels = new String[7];
        DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance(LadyCycle.getSelectedLocale(getResources(), prefs));
        String[] shortWeekdays = dateFormatSymbols.getShortWeekdays();

        // getShortWeekdays is indexed 1 to 7 from Sunday, so labels start at the locale's first
        // weekday and wrap; with Monday (2) first the labels run Monday to Saturday, then Sunday.
        int weekday = displayedMonth.getFirstDayOfWeek();
        for (int i = 0; i < weekdayLabels.length; i++) {
            weekdayLabels[i] = shortWeekdays[weekday];
            weekday++;
            if (weekday > 7) {
                weekday = 1;
            }
        }

        // The labels must be set before the first draw, because drawHeaders loops over them.
        calendarView.weekdayLabels = weekdayLabels;

        // Allocated before refreshMonthData, which writes into it.
        this.dayNumbers = new int[rowCount][columnCount];

        // Retrieve all special entries

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Today with hour and minute cleared becomes a marker entry of type 1.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);

        Day today = new Day(cal.getTime(), sdf.format(cal.getTime()));
        today.markerType = 1;

        // The same count is passed to both the past and the future query.
        int NUMBER_OF_DAYS_ALL = 6;

        // Three lists are merged into allEntries; the extra slot is for today.
        Day[] pastEntries = dataStore.getEntriesBefore(NUMBER_OF_DAYS_ALL);
        Day[] specialEntries = dataStore.getSpecialEntries();
        Day[] futureEntries = dataStore.getEntriesAfter(NUMBER_OF_DAYS_ALL);
        // The total length is past + 1 + special + future.
        this.allEntries = new Day[pastEntries.length + 1 + specialEntries.length + futureEntries.length];

        // Order in the array: special entries, today, past entries, future entries.
        for (int i = 0; i < specialEntries.length; i++)
            this.allEntries[i] = specialEntries[i];

        // Today's entry comes straight after the special entries.
        this.allEntries[specialEntries.length] = today;

        for (int i = 0; i < pastEntries.length; i++)
            this.allEntries[i + 1 + specialEntries.length] = pastEntries[i];

        for (int i = 0; i < futureEntries.length; i++)
            this.allEntries[1 + i + specialEntries.length + pastEntries.length] = futureEntries[i];

        // Month data must be ready before the first refreshView adds the view.
        refreshMonthData();
        refreshView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the toggle, the premium report and the legend items.
        getMenuInflater().inflate(R.menu.lccalendar_activity_actionx, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Any other item goes to handleMenuItem, which returns false for ids it does not know.
        return handleMenuItem(item);
    }

    private boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.ctx_gv_toggle:
                toggleGvVisibility();
                return true;
            case R.id.ctx_premium_flutter:
                LadyCycle.requestPremiumReport();
                return true;
            case R.id.ctx_legend:
                // Id 0 is the only id that onCreateDialog builds.
                showDialog(0);
                return true;
        }
        return false;
    }

    private void toggleGvVisibility() {
        SharedPreferences.Editor editor = prefs.edit();
        // Flips the stored flag, with true as the default when it has never been set.
        editor.putBoolean("cyclesheet_gv_visible", !prefs.getBoolean("cyclesheet_gv_visible", true));
        editor.commit();
        // The refresh redraws the grid so the hearts appear or disappear at once.
        refreshMonthData();
        refreshView();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than 0 return null.
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setTitle(R.string.legend_title);
                ((TextView) (dialog.findViewById(R.id.text_mens))).setText(R.string.legend_mens);
                ((ImageView) (dialog.findViewById(R.id.image_mens))).setImageResource(R.drawable.drop);
                ((TextView) (dialog.findViewById(R.id.text_menspredicted))).setText(R.string.legend_menspredicted);
                ((ImageView) (dialog.findViewById(R.id.image_menspredicted))).setImageResource(R.drawable.dropgrey);
                ((TextView) (dialog.findViewById(R.id.text_ovulation))).setText(R.string.legend_ovulation);
                ((ImageView) (dialog.findViewById(R.id.image_ovulation))).setImageResource(R.drawable.ovulation);
                ((TextView) (dialog.findViewById(R.id.text_ovulation_predicted))).setText(R.string.legend_ovulation_predicted);
                ((ImageView) (dialog.findViewById(R.id.image_ovulation_predicted))).setImageResource(R.drawable.ovulation_predicted);
                ((TextView) (dialog.findViewById(R.id.text_spotting))).setText(R.string.legend_zwischenblutung);
                ((ImageView) (dialog.findViewById(R.id.image_spotting))).setImageResource(R.drawable.dropbrown);
                ((TextView) (dialog.findViewById(R.id.text_schmierblutung))).setText(R.string.legend_schmierblutung);
                ((ImageView) (dialog.findViewById(R.id.image_schmierblutung))).setImageResource(R.drawable.dropbrowly);
                ((TextView) (dialog.findViewById(R.id.text_gvunp))).setText(R.string.legend_gvunp);
                ((ImageView) (dialog.findViewById(R.id.image_gvunp))).setImageResource(R.drawable.heart);
                ((TextView) (dialog.findViewById(R.id.text_gvprot))).setText(R.string.legend_gvprot);
                ((ImageView) (dialog.findViewById(R.id.image_gvprot))).setImageResource(R.drawable.heart2);
                // anovulatorische Tage
                ((TextView) (dialog.findViewById(R.id.text_unfertile))).setText(R.string.legend_unfertile);
                ImageView img = ((ImageView) (dialog.findViewById(R.id.image_unfertile)));
                // mutate gives this swatch its own state, so its color filter does not change
                // other drawables loaded from the same resource.
                Drawable mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.legend_white, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
                // MULTIPLY on the white swatch gives the same light green that drawDays uses for
                // mark 1.
                mDrawable.setColorFilter(LadyCycle.colorGreenLight, PorterDuff.Mode.MULTIPLY);
                img.setImageDrawable(mDrawable);
                // anovulatorische predicted Tage
                ((TextView) (dialog.findViewById(R.id.text_unfertilepredicted))).setText(R.string.legend_unfertilepredicted);
                img = ((ImageView) (dialog.findViewById(R.id.image_unfertilepredicted)));
                mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.legend_white, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
                // Dark green is the predicted infertile color drawn by the marker branch in
                // drawDays.
                mDrawable.setColorFilter(LadyCycle.colorGreenDark, PorterDuff.Mode.MULTIPLY);
                img.setImageDrawable(mDrawable);
                // fruchtbar
                ((TextView) (dialog.findViewById(R.id.text_fertile))).setText(R.string.legend_fertile);
                img = ((ImageView) (dialog.findViewById(R.id.image_fertile)));
                mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.legend_white, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
                // Light orange is the cell color for mark 2 in drawDays.
                mDrawable.setColorFilter(LadyCycle.colorOrangeLight, PorterDuff.Mode.MULTIPLY);
                img.setImageDrawable(mDrawable);
                // sehr fruchtbar
                ((TextView) (dialog.findViewById(R.id.text_highfertile))).setText(R.string.legend_highfertile);
                img = ((ImageView) (dialog.findViewById(R.id.image_highfertile)));
                mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.legend_white, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
                // Bright red is the cell color for mark 3 in drawDays.
                mDrawable.setColorFilter(LadyCycle.colorRedBright, PorterDuff.Mode.MULTIPLY);
                img.setImageDrawable(mDrawable);
                // aktuelle Situation
                ((TextView) (dialog.findViewById(R.id.text_current))).setText(R.string.legend_current);
                img = ((ImageView) (dialog.findViewById(R.id.image_current)));
                mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.legend_white, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
                // Cyan is the today border color set in onCreate.
                mDrawable.setColorFilter(LadyCycle.colorCyan, PorterDuff.Mode.MULTIPLY);
                img.setImageDrawable(mDrawable);
                ((TextView) (dialog.findViewById(R.id.text_birth))).setText(R.string.legend_birth);
                ((ImageView) (dialog.findViewById(R.id.image_birth))).setImageResource(R.drawable.baby);
                // Only case 0 builds a dialog.
                break;
        }
        return dialog;
    }

}
