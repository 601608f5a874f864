/*
 * Shows one stored cycle at a time, read from the shared database in LadyCycle, as a temperature
 * line chart with coloured fertile and infertile bands, a stacked bar chart, two optional
 * bubble-chart strips, a text summary and a table of days that have distractors or an exclusion
 * flag. The index currentCycle picks the cycle. Swipes move it between 0 and lastCycle, and every
 * redraw reloads the cycle field from the database through fillTempTable and updateCharts. Menu
 * items open dialogs for the chart scale, the conception day, day X, the cycle type and the
 * use-break setting. The date-picker callbacks write to the database, set LadyCycle.importPending
 * and close the activity instead of redrawing. The fields year, month and day carry the picker's
 * start date and must be set before a picker dialog is built.
 */
package ch.belvanor.ladycycle.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.cycle.CycleModel;
import ch.belvanor.ladycycle.cycle.Day;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.MenuActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CycleDisplay extends AppCompatActivity
{

    /**
     * Summary text views bound once in onCreate and refilled by updateCharts. The mens prediction
     * views and their titles are visible only while the latest cycle is shown.
     */
    TextView titleView, cycleTypeView, useBreakView, startDayView, endDayView, durationView, ovulationDayView, mensPredictView, mensPredictDayView,
            mensPredictTitleView, mensPredictDayTitleView, fertilStartView, fertilEndView;
    /**
     * The summary block and the distractor table share one screen slot, and the switch in onCreate
     * shows exactly one of them at a time.
     */
    private LinearLayout cycleInfoLayout;
    private LinearLayout tempDistInfoLayout;
    private MenuActions swipeListener;
    private LinearLayout parentLayout;
    private Switch cycleSwitch;
    /**
     * Model of the cycle at currentCycle. It is replaced by a fresh database load at the start of
     * both fillTempTable and updateCharts, so dialogs and listeners always act on the most recent
     * load.
     */
    private CycleModel cycle;
    private CycleDatabase cycleData;
    private XYMultipleSeriesRenderer renderer;
    private XYMultipleSeriesDataset dataSet;
    /**
     * Zero-based index of the displayed cycle, kept between 0 and lastCycle by nextCycle and
     * previousCycle. Titles show it one-based, so index 2 appears as cycle 3.
     */
    private int currentCycle;
    /**
     * Index of the latest cycle from getCurrentCycleIndex. It is recomputed in every onCreate
     * rather than saved, and it gates the mens prediction and the switch to pregnancy usage.
     */
    private int lastCycle;
    private GraphicalView chartView;
    private String[] cycleTypes;
    private Resources res;
    /**
     * Width in dp used as the left chart margin (achartengine orders margins top, left, bottom,
     * right). All four charts use the same value so their day positions line up vertically.
     */
    private int barWidth = 30;
    /**
     * Working choice for the cycle type dialog: a zero-based list position that is stored as
     * position + 1. updateCharts and the cancel handlers overwrite it.
     */
    private int selectedType = 0;
    SharedPreferences prefs;

    /**
     * Shared by the date pickers and the cycle type dialog. Backing out resets selectedType from
     * the model so that an unconfirmed list choice does not carry over.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            selectedType = cycle.resolveCycleType();
        }
    };
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {

        }
    };
    /**
     * Start date for the pickers, with month zero-based as DatePicker expects. showDayXPicker and
     * showConceptionPicker fill it in, and each onDateSet overwrites it with the chosen date.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Marks the picked date as the conception day. A date inside the cycle with no stored row gets
     * a new row carrying the flag. A stored day is updated in place, and a date outside the cycle
     * only raises a toast. Afterwards the in-memory day is flagged as well, so resolveCycleType
     * sees the change before the usage check.
     */
    private DatePickerDialog.OnDateSetListener conceptionDateListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int y, int m, int d)
        {
            year = y;
            month = m;
            day = d;
            // The lookup key is year-MM-dd. Month is adjusted by one because DatePicker months
            // start at 0, so m = 2 and d = 7 give a key ending in "-03-07".
            Day selDay = cycleData.findDay(year + "-" + CycleDisplay.twoDigits(month + 1) + "-" + twoDigits(day));
            // Two different lookups: findMatchingRawDay gives the stored day row (null if none),
            // and indexOfKeyInDays gives the date's position in the cycle (-1 if it lies outside
            // it).
            Day globalDay = cycle.findMatchingRawDay(selDay);
            int index = cycle.indexOfKeyInDays(selDay);
            if (globalDay == null)
            {
                if (index != -1)
                {
                    // Both the insert branch and the update branch clear the model's conception
                    // marks before the new flag is written.
                    cycle.clearConception();
                    ContentValues val = new ContentValues();
                    // A new row is stamped at midnight: twoDigits(0) gives "00", so dt ends in "
                    // 00:00". The timezone column gets the default zone's display name.
                    String dtString = "" + year + "-" + twoDigits(month + 1) + "-" + twoDigits(day) + " " + twoDigits(0) + ":" + twoDigits(0);
                    String eString = "" + year + "-" + twoDigits(month + 1) + "-" + twoDigits(day);
                    String tzString = TimeZone.getDefault().getDisplayName();
                    val.put("entrydate", eString);
                    val.put("dt", dtString);
                    val.put("timezone", tzString);
                    val.put("conception", 1);
                    cycleData.insertDay(val);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.day_not_in_current, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                cycle.clearConception();
                ContentValues values = new ContentValues();
                values.put("conception", 1);
                cycleData.updateDay(values, globalDay.id);
            }
            // Keeps the model in step with the database so that the resolveCycleType call below
            // already counts the new conception day.
            cycle.getDay(index).conception = 1;
            // Only a resolved type of 2 on the latest cycle switches the stored "usage" preference
            // to "pregnancy" and sets the static flag. Older cycles never change the usage.
            if (cycle.resolveCycleType() == 2)
            {
                if (currentCycle == lastCycle)
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("usage", "pregnancy");
                    editor.commit();
                    LadyCycle.pregnancyUsage = true;
                }
            }
            // The activity does not redraw after the change. It raises the import flag and closes.
            LadyCycle.importPending = true;
            finish();
        }
    };

    /**
     * Ensures a stored row exists for a date inside the cycle, inserting one with only the date,
     * dt and timezone columns. If the day is already stored nothing is written, but the flag is
     * still raised and the activity still closes.
     */
    private DatePickerDialog.OnDateSetListener entryDateListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int y, int m, int d)
        {
            year = y;
            month = m;
            day = d;
            Day selDay = cycleData.findDay(year + "-" + twoDigits(month + 1) + "-" + twoDigits(day));
            Day globalDay = cycle.findMatchingRawDay(selDay);
            int index = cycle.indexOfKeyInDays(selDay);
            if (globalDay == null)
            {
                if (index != -1)
                {
                    ContentValues val = new ContentValues();
                    String dtString = "" + year + "-" + twoDigits(month + 1) + "-" + twoDigits(day) + " " + twoDigits(0) + ":" + twoDigits(0);
                    String eString = "" + year + "-" + twoDigits(month + 1) + "-" + twoDigits(day);
                    String tzString = TimeZone.getDefault().getDisplayName();
                    val.put("entrydate", eString);
                    val.put("dt", dtString);
                    val.put("timezone", tzString);
                    cycleData.insertDay(val);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.day_not_in_current, Toast.LENGTH_LONG).show();
                    return;

                }
            }
            LadyCycle.importPending = true;
            finish();
        }
    };

    /**
     * Sets day X on the picked date. Checks run in order: too early in the cycle, then whether the
     * day is stored at all. Only a stored day gets is_day_x = 1, after the model's day X marks are
     * cleared, and markFromDay is then called on it.
     */
    private DatePickerDialog.OnDateSetListener dayXDateListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int y, int m, int d)
        {
            year = y;
            month = m;
            day = d;
            Day selDay = cycleData.findDay(year + "-" + twoDigits(month + 1) + "-" + twoDigits(day));
            Day globalDay = cycle.findMatchingRawDay(selDay);
            int index = cycle.indexOfKeyInDays(selDay);
            // Positions 0 to 8 (days 1 to 9) are refused before anything else, so the earliest
            // accepted day X is day 10 (index 9). A date outside the cycle (-1) passes this check
            // and falls through to the not-in-cycle toast.
            if (index != -1 && index < 9)
            {
                Toast.makeText(getApplicationContext(), R.string.manual_day_x_too_early, Toast.LENGTH_LONG).show();
                return;

            }
            if (globalDay == null)
            {
                // Inside the cycle but never stored: the user is asked to make an entry first,
                // because is_day_x can only be written to an existing row.
                if (index != -1)
                {
                    Toast.makeText(getApplicationContext(), R.string.make_an_entry, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.day_not_in_current, Toast.LENGTH_LONG).show();
                }
                return;
            }
            else
            {
                cycle.clearDayX();
                ContentValues values = new ContentValues();
                values.put("is_day_x", 1);
                cycleData.updateDay(values, globalDay.id);
                cycle.markFromDay(globalDay);
                Toast.makeText(getApplicationContext(), R.string.change_is_day_x_set_done, Toast.LENGTH_LONG).show();
            }
            LadyCycle.importPending = true;
            finish();
        }
    };

    /**
     * Builds the inclusive sequence start..end as doubles, with end - start + 1 entries. For
     * example, (1, 20) gives 1.0 to 20.0. With end = start - 1 the array is empty, which is what
     * an empty cycle produces in updateCharts.
     */
    public double[] rangeAsDoubles(int start, int end)
    {
        double[] arr = new double[end - start + 1];
        for (int i = start; i <= end; i++)
        {
            arr[i - start] = i;
        }
        return arr;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The title is set on every resume, not only on creation.
        getSupportActionBar().setTitle(R.string.main_checkcycles);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the browsed index survives recreation. lastCycle and all chart data are read again
        // in onCreate.
        outState.putInt("currentCycle", currentCycle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be applied before super.onCreate so that the views inflated next pick
        // it up.
        setTheme(LadyCycle.getThemeStyle());
        super.onCreate(savedInstanceState);
        int orientation = getResources().getConfiguration().orientation;
        // Both orientations currently load the same layout and show the action bar.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getSupportActionBar().show();
            setContentView(R.layout.cyclesheet);
        }
        else
        {
            getSupportActionBar().show();
            setContentView(R.layout.cyclesheet);
        }

        Drawable drawable = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.backvector_white, this.getApplicationContext().getTheme());
        // The back arrow drawable is tinted with the app's text colour so that it matches the
        // chosen theme.
        drawable.setColorFilter(LadyCycle.textColor, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setElevation(0);
        cycleData = LadyCycle.database;
        // Without a database there is nothing to show. The activity closes before any view lookup
        // or chart work that would use cycleData.
        if (cycleData == null)
        {
            finish();
            return;
        }
        lastCycle = cycleData.getCurrentCycleIndex();
        if (savedInstanceState != null)
        {
            currentCycle = savedInstanceState.getInt("currentCycle");
        }
        else
        {
            currentCycle = lastCycle;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        res = getResources();
        // The same array resource feeds the cycle type list dialog. describeCycleType uses it to
        // turn the stored type into text.
        cycleTypes = res.getStringArray(R.array.def_cycletype);
        titleView = (TextView) findViewById(R.id.checkycycle_title_id);
        cycleTypeView = (TextView) findViewById(R.id.checkycycle_cycletype_id);
        useBreakView = (TextView) findViewById(R.id.def_usebreak_id);
        startDayView = (TextView) findViewById(R.id.checkycycle_startday_id);
        endDayView = (TextView) findViewById(R.id.checkycycle_endday_id);
        durationView = (TextView) findViewById(R.id.checkycycle_duration_id);
        ovulationDayView = (TextView) findViewById(R.id.checkycycle_ovulationday_id);
        mensPredictView = (TextView) findViewById(R.id.checkycycle_menspredict_id);
        mensPredictDayView = (TextView) findViewById(R.id.checkycycle_menspredictday_id);
        mensPredictTitleView = (TextView) findViewById(R.id.checkycycle_menspredict_title_id);
        mensPredictDayTitleView = (TextView) findViewById(R.id.checkycycle_menspredictday_title_id);
        fertilStartView = (TextView) findViewById(R.id.checkycycle_fertilstart_id);
        fertilEndView = (TextView) findViewById(R.id.checkycycle_fertilend_id);
        cycleInfoLayout = (LinearLayout) findViewById(R.id.cycleinfo);
        tempDistInfoLayout = (LinearLayout) findViewById(R.id.tempdist_info);
        cycleSwitch = (Switch) findViewById(R.id.switch1);
        // Turning the switch on rebuilds the table before revealing it, so it reflects the latest
        // exclusions. Turning it off only swaps visibility.
        cycleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    fillTempTable();
                    cycleInfoLayout.setVisibility(View.GONE);
                    tempDistInfoLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    cycleInfoLayout.setVisibility(View.VISIBLE);
                    tempDistInfoLayout.setVisibility(View.GONE);
                }
            }
        });
        // ARGB white with alpha 0xB3, about 70 percent opaque.
        cycleSwitch.setTextColor(0xB3FFFFFF);
        // Each swipe changes the index first and then redraws both the table and the charts. At
        // the ends the index stays put, but the views are still rebuilt.
        swipeListener = new MenuActions()
        {
            @Override
            public void onSwipeRight()
            {
                previousCycle();
                fillTempTable();
                updateCharts();
            }

            @Override
            public void onSwipeLeft()
            {
                // On the latest cycle a left swipe closes the activity with a fade. The calls
                // below still run, and nextCycle leaves currentCycle unchanged there.
                if (currentCycle == lastCycle)
                {
                    finish();
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                }
                nextCycle();
                fillTempTable();
                updateCharts();
            }
        };
        parentLayout = (LinearLayout) findViewById(R.id.checkcycleLayoutParent);
        // Swipes are detected on the parent layout only, through the MenuActions touch listener.
        parentLayout.setOnTouchListener(swipeListener);
        // Initial draw. The table is filled first, and updateCharts then loads the same cycle
        // again.
        fillTempTable();
        updateCharts();
    }

    /**
     * Rebuilds the per-day distractor table for currentCycle, with one exclusion checkbox per row.
     */
    private void fillTempTable()
    {
        TableLayout table = (TableLayout) findViewById(R.id.tempdist_table);
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // Clearing first keeps repeated rebuilds (switch, swipes, menu toggles) from stacking
        // duplicate rows.
        table.removeAllViews();
        cycle = cycleData.getCycle(currentCycle);
        Day[] dayArr = cycle.getDayArray();
        for (int dayIndex = 0; dayIndex < dayArr.length; dayIndex++)
        {
            Day current = dayArr[dayIndex];
            // Only stored days (id != -1) with distractors or an exclusion get a row, so row position
            // and day number can differ. The label therefore uses dayIndex + 1.
            if (current.id != -1)
            {
                // The relation lookup is keyed by the day's row id. A TreeMap keeps the names in
                // ascending key order, so the text lists them the same way every time.
                TreeMap<Integer, String> distractorNames = LadyCycle.database.getRelations(current.id, "50000");
                if (distractorNames.size() > 0 || current.isTemperatureExcluded())
                {
                    String measureAsString = "";

                    if (distractorNames.size() > 0)
                    {
                        for (Map.Entry<Integer, String> integerStringEntry : distractorNames.entrySet())
                        {
                            measureAsString += " " + integerStringEntry.getValue() + ",\n";
                        }
                        // Drops the final ",\n", so the day's distractor names a and b give " a,\n b
                        // \n". An excluded day with no distractors shows "- \n".
                        if (measureAsString.length() > 2)
                        {
                            measureAsString = measureAsString.substring(0, measureAsString.length() - 2);
                        }
                        measureAsString += " \n";
                    }
                    else
                    {
                        measureAsString += "- \n";
                    }
                    // Final copies for the listener: k indexes getDayArray() and dayId is the
                    // row id.
                    final int k = dayIndex;
                    // Each row holds the exclusion checkbox followed by the day label and its
                    // distractor text.
                    TableRow row = new TableRow(getBaseContext());
                    String tableText = res.getString(R.string.checkcycle_day) + " " + (dayIndex + 1) + ": " + measureAsString;
                    final int dayId = current.id;
                    CheckBox checkBox;

                    // The four-argument CheckBox constructor exists from API 21. Older devices get
                    // the default style.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        checkBox = new CheckBox(getBaseContext(), null, LadyCycle.getCheckBoxStyle(), LadyCycle.getCheckBoxStyle());
                    }
                    else
                    {
                        checkBox = new CheckBox(getBaseContext());
                    }
                    // A click writes the new exclusion state to the day's row, mirrors it into the
                    // in-memory day array, raises the import flag and redraws the charts.
                    // updateCharts reloads the cycle from the database, so the stored value is
                    // what the charts use.
                    checkBox.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            boolean checked = ((CheckBox) v).isChecked();
                            if (checked)
                            {
                                if (dayId != -1)
                                {
                                    ContentValues values = new ContentValues();
                                    values.put("temperaturvalue_excluded", 1);
                                    LadyCycle.database.updateDay(values, dayId);
                                    cycle.getDayArray()[k].temperatureExcluded = 1;
                                    LadyCycle.importPending = true;
                                }
                            }
                            else
                            {
                                if (dayId != -1)
                                {
                                    ContentValues values = new ContentValues();
                                    values.put("temperaturvalue_excluded", 0);
                                    LadyCycle.database.updateDay(values, dayId);
                                    cycle.getDayArray()[k].temperatureExcluded = 0;
                                    LadyCycle.importPending = true;
                                }
                            }
                            updateCharts();
                        }
                    });
                    // The state is set after the click listener is attached. setChecked does not
                    // fire an OnClickListener, so showing the current state writes nothing.
                    checkBox.setChecked(current.isTemperatureExcluded());
                    row.addView(checkBox);
                    TextView v = new TextView(getBaseContext());
                    v.setText(tableText);
                    v.setGravity(Gravity.FILL);
                    v.setTextColor(LadyCycle.unsetColor);
                    row.addView(v);
                    table.addView(row, layoutParams);
                }
            }
        }
    }

    private void nextCycle()
    {
        // The upper bound is lastCycle, so the index cannot move past the latest cycle.
        if (currentCycle == lastCycle)
        {
            return;
        }
        currentCycle++;

    }

    private void previousCycle()
    {
        // The lower bound is 0, the oldest cycle.
        if (currentCycle == 0)
        {
            return;
        }
        currentCycle--;
    }

    /**
     * Rebuilds all four chart views for currentCycle from scratch and refills the summary texts.
     * The lists x and values are paired by index for the line chart (measured temperatures, low
     * values, high values, and optionally a minimum line). barValues holds four bar series in the
     * same order as the titles and colours below.
     */
    protected void updateCharts()
    {
        Resources res = getResources();
        List<double[]> x = new ArrayList<>();
        List<double[]> values = new ArrayList<>();
        List<double[]> barValues = new ArrayList<>();
        double[] tempValues;
        double[] temperatures;
        // All of these arrays are fetched for the same cycle index. The loops below index them in
        // parallel, so they are expected to have matching lengths.
        cycle = cycleData.getCycle(currentCycle);
        temperatures = cycleData.getCycleDays(currentCycle);
        double[] mensValues = cycleData.getMensValues(currentCycle);
        double[] zervix = cycleData.getZervixQuality(currentCycle);
        double[] zervixExcluded = cycleData.getZervixExcluded(currentCycle);
        int[][] cervixSigns = cycleData.getCervixSigns(currentCycle);
        int[] gv = cycleData.getGvFlags(currentCycle);
        tempValues = cycleData.getLowValues(currentCycle);
        double[] tempL2Values = cycleData.getHighValues(currentCycle);
        String title = res.getString(R.string.analyse_cycle_prefix) + " " + String.valueOf(currentCycle + 1);
        selectedType = cycle.getCycleType();
        if (currentCycle == lastCycle)
        {
            title = res.getString(R.string.analyse_currentcycle);
        }
        // Builds a comma-separated suffix from the me and pp strings. With both present it reads
        // "me,pp," and the trailing comma is cut off before it goes in parentheses after the
        // title.
        String iconText = "";
        int firstMarked = cycle.findFirstMarkedIndex();
        if (firstMarked != -1)
        {
            iconText += getString(R.string.me) + ",";
        }

        if (cycle.isFirstDayFlagged())
        {
            iconText += getString(R.string.pp) + ",";
        }
        if (!iconText.equals(""))
        {
            titleView.setText(title + " (" + iconText.substring(0, iconText.length() - 1) + ")");
        }
        else
        {
            titleView.setText(title);
        }
        // Cycles with fewer than 20 temperature entries are padded to 20 positions so the charts
        // never shrink below that width. Longer cycles use their own lengths in the else branch.
        int maxDays = 20;
        if (temperatures.length < 20)
        {
            x.add(rangeAsDoubles(1, maxDays));
            x.add(rangeAsDoubles(1, maxDays));
            x.add(rangeAsDoubles(1, maxDays));

            double[] temperaturesWithMax = new double[maxDays];
            double[] temperaturesT1WithMax = new double[maxDays];
            double[] temperaturesT2WithMax = new double[maxDays];

            double[] mensLimited = new double[maxDays];
            double[] zervixLimited = new double[maxDays];
            double[] zervixLimitedHigh = new double[maxDays];
            double[] zervixLimitedExcluded = new double[maxDays];
            // Copies real values up to temperatures.length and fills the remaining slots with
            // padding. For a 12-day cycle, positions 1 to 12 carry data and 13 to 20 are padding.
            for (int i = 0; i < maxDays; i++)
            {
                if (i < temperatures.length)
                {
                    temperaturesWithMax[i] = temperatures[i];
                    temperaturesT1WithMax[i] = tempValues[i];
                    temperaturesT2WithMax[i] = tempL2Values[i];
                    mensLimited[i] = mensValues[i];
                    // A cervix value of exactly 5 moves to its own high series and the low series
                    // gets 0 for that day. Any other value stays in the low series. For example, 5
                    // gives (0, 5) and 3 gives (3, 0), so at most one of the two is non-zero per
                    // day.
                    if (zervix[i] == 5f)
                    {
                        zervixLimited[i] = 0f;
                        zervixLimitedHigh[i] = zervix[i];
                    }
                    else
                    {
                        zervixLimited[i] = zervix[i];
                        zervixLimitedHigh[i] = 0f;
                    }
                    zervixLimitedExcluded[i] = zervixExcluded[i];
                }
                else
                {
                    // achartengine treats Double.MAX_VALUE as its null value, so padded days draw
                    // no temperature point, while the padded bars are set to 0. The excluded
                    // series keeps Java's default of 0 there.
                    temperaturesWithMax[i] = Double.MAX_VALUE;
                    temperaturesT1WithMax[i] = Double.MAX_VALUE;
                    temperaturesT2WithMax[i] = Double.MAX_VALUE;
                    mensLimited[i] = 0f;
                    zervixLimited[i] = 0f;
                    zervixLimitedHigh[i] = 0f;
                }
            }
            values.add(temperaturesWithMax);
            values.add(temperaturesT1WithMax);
            values.add(temperaturesT2WithMax);
            barValues.add(mensLimited);
            barValues.add(zervixLimited);
            barValues.add(zervixLimitedHigh);
            barValues.add(zervixLimitedExcluded);
        }
        else
        {
            // Each line series takes its x positions from its own array's length. Here the bar
            // series follow mensValues.length.
            x.add(rangeAsDoubles(1, temperatures.length));
            x.add(rangeAsDoubles(1, tempValues.length));
            x.add(rangeAsDoubles(1, tempL2Values.length));
            values.add(temperatures);
            values.add(tempValues);
            values.add(tempL2Values);
            double[] mensLimited = new double[mensValues.length];
            double[] zervixLimited = new double[zervix.length];
            double[] zervixLimitedHigh = new double[zervix.length];
            double[] zervixLimitedExcluded = new double[zervix.length];
            // Same split as the padded branch. mensValues, zervix and zervixExcluded must be at least
            // as long as mensValues here.
            for (int i = 0; i < mensValues.length; i++)
            {
                mensLimited[i] = mensValues[i];
                if (zervix[i] == 5f)
                {
                    zervixLimited[i] = 0f;
                    zervixLimitedHigh[i] = zervix[i];
                }
                else
                {
                    zervixLimited[i] = zervix[i];
                    zervixLimitedHigh[i] = 0f;
                }
                zervixLimitedExcluded[i] = zervixExcluded[i];
            }
            barValues.add(mensLimited);
            barValues.add(zervixLimited);
            barValues.add(zervixLimitedHigh);
            barValues.add(zervixLimitedExcluded);
        }
        // maxDays becomes the number of day positions, and barMaxDays is one past the last. A
        // 28-day cycle gives 28 and 29, and a padded 12-day cycle gives 20 and 21.
        maxDays = x.get(0).length;
        int barMaxDays = x.get(0).length + 1;
        // upper x-axis bound of all charts; barMaxDays may later move to the end of the fertile period
        double xAxisMax = barMaxDays;
        String title2 = res.getString(R.string.checkcycle_mens);
        String title3 = res.getString(R.string.checkcycle_zervixqual);
        String title4 = res.getString(R.string.checkcycle_zervixqualhigh);
        String title5 = res.getString(R.string.checkcycle_zervixexcluded);

        // Index i of titles, colors and barValues refers to the same series, so the three arrays
        // must keep the same order and length.
        String[] titles = new String[]{title2, title3, title4, title5};
        int[] colors = new int[]{LadyCycle.colorRedAccent, LadyCycle.colorLilac, LadyCycle.colorPurple, LadyCycle.colorDeepPurple};
        XYMultipleSeriesRenderer barRenderer = new XYMultipleSeriesRenderer();
        for (int color : colors)
        {
            XYSeriesRenderer colorRenderer = new XYSeriesRenderer();
            colorRenderer.setColor(color);
            barRenderer.addSeriesRenderer(colorRenderer);
        }
        XYMultipleSeriesDataset barDataSet = new XYMultipleSeriesDataset();
        for (int i = 0; i < titles.length; i++)
        {
            // CategorySeries holds only values. toXYSeries numbers them 1, 2, 3…, which matches
            // the one-based day positions of the other charts.
            CategorySeries categorySeries = new CategorySeries(titles[i]);
            for (double value : barValues.get(i))
            {
                categorySeries.add(value);
            }
            barDataSet.addSeries(categorySeries.toXYSeries());
        }

        // The x range of 0.5 to xAxisMax is shared with the other charts so that bars line up
        // under the temperature points. The y range is fixed at 0 to 5 whatever the data.
        barRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        barRenderer.setChartTitle("");
        barRenderer.setXAxisMin(0.5);
        barRenderer.setXAxisMax(xAxisMax);
        barRenderer.setYAxisMin(0.0);
        barRenderer.setYAxisMax(5.0);
        // Visits indices 4, 9, 14, … and labels the 1-based positions 5, 10, 15, … with the
        // day's date ("d.M"). Days missing from the cycle are skipped.
        for (int i = 4; i < cycle.getDayTotal(); i += 5)
        {
            Day day = cycle.getDay(i);
            if (day != null)
            {
                barRenderer.addXTextLabel(i + 1, day.getDateLabel());
            }
        }

        barRenderer.setApplyBackgroundColor(true);
        barRenderer.setShowLegend(true);
        barRenderer.setLegendHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        // Zero label counts hide the numeric axis labels, leaving only the date text labels added
        // above.
        barRenderer.setXLabels(0);
        barRenderer.setYLabels(0);
        int[] margin = barRenderer.getMargins();
        margin[1] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidth, getResources().getDisplayMetrics());
        margin[2] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        margin[3] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        barRenderer.setMargins(margin);
        barRenderer.setShowGrid(true);
        barRenderer.setPanEnabled(false, false);
        barRenderer.setZoomEnabled(false, false);
        barRenderer.setBarSpacing(.2);
        barRenderer.setAxisTitleTextSize((float) (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics()));
        barRenderer.setLabelsTextSize((float) (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        barRenderer.setLegendTextSize((float) (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        barRenderer.setAxesColor(Color.GRAY);
        barRenderer.setLabelsColor(Color.LTGRAY);
        LinearLayout barLayout = (LinearLayout) findViewById(R.id.checkcycleBarLayout);
        barLayout.removeAllViews();
        // Bars of the four series are drawn in one column per day (STACKED) in a strip 110 dp
        // high.
        barLayout.addView(ChartFactory.getBarChartView(this, barDataSet, barRenderer, BarChart.Type.STACKED), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, res.getDisplayMetrics())));

        //GBM Chart
        XYMultipleSeriesDataset 	gbmDataSet = new XYMultipleSeriesDataset();
        // Each row of cervixSigns is read as [y level, size flag, series]. Column 2 (values 1 to
        // 3) picks one of the three bubble series, and the point goes at x = day position and y =
        // level - 0.5.
        XYValueSeries gbmSeries1 = new XYValueSeries("Hart");
        XYValueSeries gbmSeries2 = new XYValueSeries("Mittel");
        XYValueSeries gbmSeries3 = new XYValueSeries("Weich");
        boolean 	useGBM = false;
        for (int i = 0; i < cervixSigns.length; i++)
        {
            // Size flag 0 skips the day entirely. Flags 1, 2 and 3 give radii of 4, 6 and 8 dp.
            // Any other flag leaves the radius at 0 but still adds the point if column 2 matches.
            int flagType = cervixSigns[i][1];
            int radius = 0;
            if (flagType == 0)
            {
                continue;
            }
            else if (flagType == 1)
            {
                radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                useGBM = true;
            }
            else if (flagType == 2)
            {
                radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
                useGBM = true;
            }
            else if (flagType == 3)
            {
                radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                useGBM = true;
            }
            if (cervixSigns[i][2] == 1)
            {
                // For example, a row [2, 2, 1] at index 4 adds a 6 dp bubble at (5, 1.5) to the
                // first series, inside the fixed y range of -2 to 4.
                gbmSeries1.add(i + 1.0F, cervixSigns[i][0] - 0.5, radius);
                useGBM = true;
            }
            else if (cervixSigns[i][2] == 2)
            {
                gbmSeries2.add(i + 1.0F, cervixSigns[i][0] - 0.5, radius);
                useGBM = true;
            }
            if (cervixSigns[i][2] == 3)
            {
                gbmSeries3.add(i + 1.0F, cervixSigns[i][0] - 0.5, radius);
                useGBM = true;
            }
        }
        gbmDataSet.addSeries(gbmSeries1);
        gbmDataSet.addSeries(gbmSeries2);
        gbmDataSet.addSeries(gbmSeries3);
        XYMultipleSeriesRenderer gbmRenderer = new XYMultipleSeriesRenderer();
        // Renderers are added in the same order as the three series, so the blue, lilac and pink
        // dots match the first, second and third series and the legend dialog's colours.
        XYSeriesRenderer dotRenderer = new XYSeriesRenderer();
        dotRenderer.setColor(LadyCycle.colorRgbBlue);
        gbmRenderer.addSeriesRenderer(dotRenderer);

        dotRenderer = new XYSeriesRenderer();
        dotRenderer.setColor(LadyCycle.colorRgbLilac);
        gbmRenderer.addSeriesRenderer(dotRenderer);

        dotRenderer = new XYSeriesRenderer();
        dotRenderer.setColor(LadyCycle.colorRgbPink);
        gbmRenderer.addSeriesRenderer(dotRenderer);

        gbmRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        gbmRenderer.setChartTitle("");
        gbmRenderer.setXAxisMin(0.5);
        gbmRenderer.setXAxisMax(xAxisMax);
        gbmRenderer.setYAxisMin(-2.0);
        gbmRenderer.setYAxisMax(4.0);

        gbmRenderer.setApplyBackgroundColor(true);
        gbmRenderer.setShowLegend(false);
        margin = gbmRenderer.getMargins();
        margin[1] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidth, getResources().getDisplayMetrics());
        // Bottom and right margins of -5 dp, with the same 30 dp left margin as the bar chart.
        margin[2] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5, getResources().getDisplayMetrics());
        margin[3] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5, getResources().getDisplayMetrics());
        gbmRenderer.setMargins(margin);
        gbmRenderer.setXLabels(0);
        gbmRenderer.setYLabels(0);
        gbmRenderer.setShowGrid(true);
        gbmRenderer.setPanEnabled(false, false);
        gbmRenderer.setZoomEnabled(false, false);
        gbmRenderer.setBarSpacing(.2);
        gbmRenderer.setAxesColor(Color.GRAY);
        gbmRenderer.setLabelsColor(Color.BLACK);
        LinearLayout GBMLayout = (LinearLayout) findViewById(R.id.checkcycleGBMLayout);
        GBMLayout.removeAllViews();
        GraphicalView GBMChart = ChartFactory.getBubbleChartView(this, gbmDataSet, gbmRenderer);
        // The view is always built, but it is attached and shown only if at least one day set
        // useGBM. Otherwise the strip is collapsed with GONE.
        if (useGBM)
        {
            GBMLayout.addView(GBMChart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, res.getDisplayMetrics())));
            GBMLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            GBMLayout.setVisibility(View.GONE);
        }

        // The database gives zero-based day indices, and adding 1 makes them one-based, so a
        // stored -1 becomes 0 here for none. fertileAdd puts the band edge half a day before the
        // start day, except when the fertile period starts on day 1, where the edge falls at 0.
        int periodStart = cycleData.getPeriodStart(currentCycle) + 1;
        int periodEnd = cycleData.getPeriodEnd(currentCycle) + 1;
        double fertileAdd = 0.5;
        if (periodStart == 1)
        {
            fertileAdd = 0;
        }

        // describeCycleType and describeEffectiveType take the display texts plus the automatic
        // label and choose which to show from the model's state.
        String cycleTypeString = cycle.describeCycleType(cycleTypes, res.getString(R.string.def_automatic));
        cycleTypeView.setText(cycleTypeString);

        String[] useBreakTexts = new String[]{res.getString(R.string.yes), res.getString(R.string.no)};
        String useBreakText = cycle.describeEffectiveType(useBreakTexts, res.getString(R.string.def_automatic));
        useBreakView.setText(useBreakText);
        startDayView.setText(cycle.getFirstDateText());
        endDayView.setText(cycle.getLastDateText());
        durationView.setText(String.valueOf(cycle.getDayTotal()));
        // A negative index means nothing was found; any other index is shown 1-based.
        int ovulationDay = cycle.predictOvulationIndex();
        if (ovulationDay < 0)
        {
            ovulationDayView.setText(res.getString(R.string.checkycycle_ovulationday_notfound));
        }
        else
        {
            ovulationDayView.setText(String.valueOf(ovulationDay + 1));
        }
        // With no fertile start, the first date of the cycle is shown. Otherwise the one-based day
        // goes back to a zero-based index for getDateText.
        if (periodStart == 0)
        {
            fertilStartView.setText(cycle.getFirstDateText());
        }
        else
        {
            fertilStartView.setText(cycleData.getDateText(currentCycle, periodStart - 1));
        }
        // With no fertile end, "-" is shown and barMaxDays stays one past the last position.
        // Otherwise barMaxDays becomes the one-based end day, where the fertile band stops. For
        // example, a stored end of 17 ends the band at x = 18.
        if (periodEnd == 0)
        {
            fertilEndView.setText("-");
        }
        else
        {
            fertilEndView.setText(cycleData.getDateText(currentCycle, periodEnd - 1));
            barMaxDays = periodEnd;
        }
        // The prediction only makes sense for the running cycle, so it is shown only there. A
        // negative day count shows the not-found text in both fields.
        if (lastCycle == currentCycle)
        {
            int daysToNextMens = cycleData.getDaysToNextMens();
            mensPredictTitleView.setVisibility(View.VISIBLE);
            mensPredictDayTitleView.setVisibility(View.VISIBLE);
            mensPredictView.setVisibility(View.VISIBLE);
            mensPredictDayView.setVisibility(View.VISIBLE);
            if (daysToNextMens < 0)
            {
                mensPredictView.setText(res.getString(R.string.checkycycle_ovulationday_notfound));
                mensPredictDayView.setText(res.getString(R.string.checkycycle_ovulationday_notfound));
            }
            else
            {
                mensPredictView.setText(String.valueOf(daysToNextMens));
                mensPredictDayView.setText(cycleData.getNextMensDateText());
            }
        }
        else
        {
            mensPredictView.setVisibility(View.GONE);
            mensPredictDayView.setVisibility(View.GONE);
            mensPredictTitleView.setVisibility(View.GONE);
            mensPredictDayTitleView.setVisibility(View.GONE);
        }
        // Renderer order must match the order series are added to dataSet: three band series first
        // (infertile, fertile, infertile), then measured temperatures (white diamonds), low values
        // (red circles), high values (yellow circles) and, if a minimum exists, a grey minimum
        // line.
        PointStyle[] styles;
        String[] titles1;
        int[] colors1;
        // -1 from getMinimum means no minimum. Otherwise a horizontal line at that value runs from
        // x = 1 to the right edge, and a fourth title and a seventh renderer are added for it.
        if (cycle.getMinimum() != -1)
        {
            x.add(new double[]{1, xAxisMax});
            values.add(new double[]{cycle.getMinimum(), cycle.getMinimum()});
            // Only the first x series, the temperatures, gets a title. The else branch's array has
            // three entries because no minimum line is added there.
            titles1 = new String[]{title, "", "", ""};
            colors1 = new int[]
                    {
                            LadyCycle.colorInfertileLight, LadyCycle.colorFertileLight, LadyCycle.colorInfertileLight, Color.WHITE, Color.RED, Color.YELLOW,
                            Color.argb(0x96, 0xC3, 0xC3, 0xC3)
                    };
            styles = new PointStyle[]
                    { PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.DIAMOND, PointStyle.CIRCLE
                            , PointStyle.CIRCLE, PointStyle.POINT };
        }
        else
        {
            titles1 = new String[]{title, "", "",};
            colors1 = new int[]
                    {
                            LadyCycle.colorInfertileLight, LadyCycle.colorFertileLight, LadyCycle.colorInfertileLight, Color.WHITE, Color.RED, Color.YELLOW
                    };
            styles = new PointStyle[]
                    { PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.DIAMOND, PointStyle.CIRCLE
                            , PointStyle.CIRCLE };
        }
        renderer = new XYMultipleSeriesRenderer();
        dataSet = new XYMultipleSeriesDataset();
        for (int i = 0; i < colors1.length; i++)
        {
            XYSeriesRenderer lineRenderer = new XYSeriesRenderer();
            lineRenderer.setColor(colors1[i]);
            lineRenderer.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(lineRenderer);
        }

        int length = renderer.getSeriesRendererCount();
        // Every point is filled, and every line is 5 wide except the sixth renderer (the high
        // values), which gets width 0 so only its dots show.
        for (int mi = 0; mi < length; mi++)
        {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(mi)).setFillPoints(true);
            if (mi == 5)
            {
                ((XYSeriesRenderer) renderer.getSeriesRendererAt(mi)).setLineWidth(0f);
            }
            else
            {
                ((XYSeriesRenderer) renderer.getSeriesRendererAt(mi)).setLineWidth(5f);
            }
        }
        if (cycle.getMinimum() != -1)
        {
            // The seventh renderer exists only when a minimum line was added, so the dashed stroke
            // is guarded by the same check.
            renderer.getSeriesRendererAt(6).setStroke(BasicStroke.DASHED);
        }
        double min;
        double max2;
        // Y range: below 2 from getMaxFlaggedValue, a fixed default of 36 to 37 °C or 96.8 to 98.6
        // °F applies. Otherwise a user scale is used when both stored bounds are non-zero. Failing
        // that, the flagged minimum and maximum are widened by half a temperature step on each
        // side; with a step of 0.1, 36.2 and 36.9 become 36.15 and 36.95.
        if (cycle.getMaxFlaggedValue() < 2)
        {
            if (LadyCycle.useCelsius)
            {
                min = 36;
                max2 = 37;
            }
            else
            {
                min = 96.8;
                max2 = 98.6;
            }
        }
        else
        {
            float maxPref = prefs.getFloat("cyclesheet_temperature_maxvalue", 0);
            float minPref = prefs.getFloat("cyclesheet_temperature_minvalue", 0);
            // A stored 0 means no user scale. The reset button in showScaleDialog writes exactly 0
            // to both keys.
            if (maxPref != 0 && minPref != 0)
            {
                max2 = maxPref;
                min = minPref;
            }
            else
            {
                min = cycle.getMinFlaggedValue() - LadyCycle.temperatureStep / 2.0;
                max2 = cycle.getMaxFlaggedValue() + LadyCycle.temperatureStep / 2.0;
            }
        }
        // When the messzeit preference is on, each day's time text replaces the numeric x labels
        // at that day's position and is turned 90 degrees. Otherwise achartengine places about 12
        // numeric labels.
        boolean visible = prefs.getBoolean("cyclesheet_messzeit_visible", false);
        if (visible)
        {
            for (int i1 = 0; i1 < cycle.getDayTotal(); i1++)
            {
                Day day = cycle.getDay(i1);
                String messzeit = day != null ? day.getTimeText() : null;
                if (day != null && messzeit != null && day.getTimeText() != null)
                {
                    renderer.addXTextLabel(i1 + 1, messzeit);
                }
            }
            renderer.setXLabelsAngle(90f);
            renderer.setXLabels(0);
        }
        else
        {
            renderer.setXLabels(12);
        }

        // styleChart sets titles, both ranges and the colours in one call. The lines below then
        // set further options, some of them again.
        styleChart(renderer, "", res.getString(R.string.checkcycle_day), null, 0.5, xAxisMax, min, max2, Color.LTGRAY, Color.GRAY);
        renderer.setYLabels(10);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsPadding(10f);
        renderer.setShowGrid(true);
        renderer.setApplyBackgroundColor(true);
        renderer.setAxesColor(Color.GRAY);
        renderer.setGridColor(Color.argb(100, 0, 0, 0));
        renderer.setLabelsColor(Color.LTGRAY);
        renderer.setPointSize(8f);
        // The three band series sit at y = max2, the top of the chart, so filling below their
        // lines paints the full height. Each phase of the cycle shows as a coloured background.
        XYSeriesRenderer series = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
        series.setFillBelowLine(true);
        series.setFillBelowLineColor(colors1[0]);
        series = (XYSeriesRenderer) renderer.getSeriesRendererAt(1);
        series.setFillBelowLine(true);
        series.setFillBelowLineColor(colors1[1]);
        series = (XYSeriesRenderer) renderer.getSeriesRendererAt(2);
        series.setFillBelowLine(true);
        series.setFillBelowLineColor(colors1[2]);
        XYSeries seriesAnnotation;
        // Band edges: 0.5 to the fertile start edge, that edge to barMaxDays, then barMaxDays to
        // the right edge. With start 6, end 18 and 28 days this gives 0.5–5.5, 5.5–18 and 18–29.
        // Without an end, the last band has zero width.
        XYSeries fertiles = new XYSeries(res.getString(R.string.checkcycle_unfrucht1));
        fertiles.add(0.5, max2);
        fertiles.add(periodStart + fertileAdd - 1, max2);
        dataSet.addSeries(fertiles);
        fertiles = new XYSeries(res.getString(R.string.checkcycle_frucht));
        fertiles.add(periodStart + fertileAdd - 1, max2);
        fertiles.add(barMaxDays, max2);
        dataSet.addSeries(fertiles);
        fertiles = new XYSeries(res.getString(R.string.checkcycle_unfrucht2));
        fertiles.add(barMaxDays, max2);
        fertiles.add(xAxisMax, max2);
        dataSet.addSeries(fertiles);

        // Copies x and values pairwise. The loop length comes from the x array, so each values
        // array must be at least as long as its x partner.
        for (int i = 0; i < x.size(); i++)
        {
            seriesAnnotation = new XYSeries(titles1[i]);
            double[] x1 = x.get(i);
            double[] values1 = values.get(i);
            int seriesLength = x1.length;
            for (int k = 0; k < seriesLength; k++)
            {
                seriesAnnotation.add(x1[k], values1[k]);
            }
            dataSet.addSeries(seriesAnnotation);
        }

        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        renderer.setXTitle("");
        renderer.setShowLegend(false);
        margin = renderer.getMargins();
        margin[1] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidth, getResources().getDisplayMetrics());
        // The negative bottom margin is applied only when no time labels are shown. Rotated time
        // labels keep the default space below the axis.
        if (!visible)
        {
            margin[2] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -10, getResources().getDisplayMetrics());
        }
        margin[3] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        renderer.setMargins(margin);
        renderer.setAxisTitleTextSize((float) (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics()));
        renderer.setLabelsTextSize((float) (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        chartView = ChartFactory.getLineChartView(this, dataSet, renderer);

        LinearLayout lLayout = (LinearLayout) findViewById(R.id.checkcycleLayout);
        lLayout.removeAllViews();
        lLayout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, res.getDisplayMetrics())));
        // Bubble strip with one dot per flagged day. Flag 2 goes to the second series and flag 3
        // to the first, other values are ignored, and every dot sits at y = 1.0 with a 6 dp
        // radius.
        XYMultipleSeriesDataset gvDataSet = new XYMultipleSeriesDataset();
        XYValueSeries gvSeries1 = new XYValueSeries("GVunprotected");
        XYValueSeries gvSeries2 = new XYValueSeries("GVprotected");
        boolean 	usingGV = false;
        int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (int i = 0; i < gv.length; i++)
        {
            if (gv[i] == 2)
            {
                gvSeries2.add(i + 1.0F, 1.0, radius);
                usingGV = true;
            }
            else if (gv[i] == 3)
            {
                gvSeries1.add(i + 1.0F, 1.0, radius);
                usingGV = true;

            }
        }
        // gvSeries2 is added first, so the first renderer (colorLilacAlt) draws flag 2 and the
        // second (colorRedAccentAlt) draws flag 3, matching the protected and unprotected icons in
        // the legend.
        gvDataSet.addSeries(gvSeries2);
        gvDataSet.addSeries(gvSeries1);

        XYMultipleSeriesRenderer gvRenderer = new XYMultipleSeriesRenderer();
        dotRenderer = new XYSeriesRenderer();
        dotRenderer.setColor(LadyCycle.colorLilacAlt);
        gvRenderer.addSeriesRenderer(dotRenderer);
        dotRenderer = new XYSeriesRenderer();
        dotRenderer.setColor(LadyCycle.colorRedAccentAlt);
        gvRenderer.addSeriesRenderer(dotRenderer);

        gvRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        gvRenderer.setChartTitle("");
        gvRenderer.setXAxisMin(0.5);
        gvRenderer.setXAxisMax(xAxisMax);
        // A y range of 0.5 to 1.5 centres the single row at 1.0. Axes, labels and grid are hidden,
        // so only the dots appear.
        gvRenderer.setYAxisMin(0.5);
        gvRenderer.setYAxisMax(1.5);
        gvRenderer.setApplyBackgroundColor(false);
        gvRenderer.setShowLegend(false);
        margin = gvRenderer.getMargins();
        margin[1] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidth, getResources().getDisplayMetrics());
        gvRenderer.setMargins(margin);
        gvRenderer.setXLabels(0);
        gvRenderer.setYLabels(0);
        gvRenderer.setShowGrid(false);
        gvRenderer.setPanEnabled(false, false);
        gvRenderer.setZoomEnabled(false, false);
        gvRenderer.setBarSpacing(.2);
        gvRenderer.setAxesColor(Color.GRAY);
        gvRenderer.setLabelsColor(Color.BLACK);
        gvRenderer.setShowAxes(false);
        gvRenderer.setShowLabels(false);
        View GVView;

        LinearLayout gvLayout = (LinearLayout) findViewById(R.id.checkcycleGVLayout);
        gvLayout.removeAllViews();
        boolean gvVisible = prefs.getBoolean("cyclesheet_gv_visible", true);
        // The preference defaults to visible. The chart is attached only when some day has a flag,
        // so a visible preference with no flags shows an empty strip.
        if (gvVisible)
        {
            gvLayout.setVisibility(View.VISIBLE);
            if (usingGV)
            {
                GVView = ChartFactory.getBubbleChartView(this, gvDataSet, gvRenderer);
                gvLayout.addView(GVView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, res.getDisplayMetrics())));
            }
        }
        else{
            gvLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the common title, axis title, axis range and colour options on the given renderer.
     * Callers can override any of them afterwards.
     */
    protected void styleChart(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor)
    {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cycledisplay_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // The up arrow behaves like the back key.
            onBackPressed();
            return true;
        }
        return handleMenuItem(item);
    }

    private boolean handleMenuItem(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.ctx_cycledisplay_legend:
                showLegend();
                return true;
            case R.id.ctx_messzeit:
                toggleMesszeit();
                return true;
            case R.id.ctx_cycledisplay_skala:
                showScaleDialog();
                return true;
            case R.id.ctx_gv_toggle:
                toggleGv();
                return true;
            // The activity closes before the premium report is requested.
            case R.id.ctx_premium_flutter:
                finish();
                LadyCycle.requestPremiumReport();
                return true;
            case R.id.ctx_setcycletype:
                // These go through the managed showDialog path into onCreateDialog, which shows
                // its own AlertDialog and returns null for these ids.
                showDialog(DIALOG_CYCLETYPE_ID);
                return true;
            case R.id.ctx_setusebreak:
                showDialog(DIALOG_USEBREAK_ID);
                return true;
            case R.id.ctx_setconceptionday:
                showConceptionDialog();
                return true;
            case R.id.ctx_end_of_fertile_period:
                showDayXDialog();
                return true;
            default:
                return false;
        }
    }

    private void toggleMesszeit()
    {
        SharedPreferences.Editor editor = prefs.edit();
        // The preference is flipped from its current value (default off) and committed
        // synchronously, so the redraw that follows reads the new value.
        editor.putBoolean("cyclesheet_messzeit_visible", !prefs.getBoolean("cyclesheet_messzeit_visible", false));
        editor.commit();
        fillTempTable();
        updateCharts();
    }

    private void toggleGv()
    {
        // Same flip as toggleMesszeit, but the default here is visible, matching updateCharts.
        boolean visible = prefs.getBoolean("cyclesheet_gv_visible", true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cyclesheet_gv_visible", !visible);
        editor.commit();
        fillTempTable();
        updateCharts();
    }

    private void showLegend()
    {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.legend_cycle_display);
        dialog.setTitle(R.string.legend_title);

        ImageView fertileView = (ImageView) dialog.findViewById(R.id.fertile_period);
        // Each icon gets its own mutated drawable copy, so its colour filter does not change the
        // shared state of other uses of the same resource. The colours repeat the ones the charts
        // use for each item.
        Drawable tmpDrawable = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.legend_white, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
        tmpDrawable.setColorFilter(LadyCycle.colorFertileLight, PorterDuff.Mode.MULTIPLY);
        fertileView.setImageDrawable(tmpDrawable);

        ImageView infertileView = (ImageView) dialog.findViewById(R.id.infertile_period);
        tmpDrawable = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.legend_white, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
        tmpDrawable.setColorFilter(LadyCycle.colorInfertileLight, PorterDuff.Mode.MULTIPLY);
        infertileView.setImageDrawable(tmpDrawable);

        ImageView gvView1 = (ImageView) dialog.findViewById(R.id.gv_protected);
        tmpDrawable = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.legend_circle, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
        tmpDrawable.setColorFilter(LadyCycle.colorLilacAlt, PorterDuff.Mode.MULTIPLY);
        gvView1.setImageDrawable(tmpDrawable);

        ImageView gvView2 = (ImageView) dialog.findViewById(R.id.gv_unprotected);
        tmpDrawable = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.legend_circle, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
        tmpDrawable.setColorFilter(LadyCycle.colorRedAccentAlt, PorterDuff.Mode.MULTIPLY);
        gvView2.setImageDrawable(tmpDrawable);

        ImageView gbmView1 = (ImageView) dialog.findViewById(R.id.gbm_view1);
        // Small, normal and large circles in blue, lilac and pink match the three bubble series
        // and their radii.
        Drawable tmpDrawable2 = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.legend_circle_small, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
        tmpDrawable2.setColorFilter(LadyCycle.colorRgbBlue, PorterDuff.Mode.MULTIPLY);
        gbmView1.setImageDrawable(tmpDrawable2);

        ImageView gbmView2 = (ImageView) dialog.findViewById(R.id.gbm_view2);
        tmpDrawable2 = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.legend_circle, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
        tmpDrawable2.setColorFilter(LadyCycle.colorRgbLilac, PorterDuff.Mode.MULTIPLY);
        gbmView2.setImageDrawable(tmpDrawable2);

        ImageView gbmView3 = (ImageView) dialog.findViewById(R.id.gbm_view3);
        tmpDrawable2 = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.legend_circle_large, getApplicationContext().getTheme()).getConstantState().newDrawable().mutate();
        tmpDrawable2.setColorFilter(LadyCycle.colorRgbPink, PorterDuff.Mode.MULTIPLY);
        gbmView3.setImageDrawable(tmpDrawable2);

        dialog.show();
    }

    private void showScaleDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.skala_title));
        builder.setMessage(res.getString(R.string.skala_msg));

        // A stored 0 is the unset value, so the fields start empty unless a scale was saved.
        float maxTemp = prefs.getFloat("cyclesheet_temperature_maxvalue", 0);
        float minTemp = prefs.getFloat("cyclesheet_temperature_minvalue", 0);

        final EditText max = new EditText(this);
        max.setMaxLines(1);
        max.setTextColor(Color.WHITE);
        // Fixed width of 250 px for each input field.
        max.setLayoutParams(new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.WRAP_CONTENT));

        if(maxTemp != 0) max.setText(String.valueOf(maxTemp));

        final EditText min = new EditText(this);
        min.setMaxLines(1);
        min.setTextColor(Color.WHITE);
        min.setLayoutParams(new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.WRAP_CONTENT));

        if(minTemp != 0) min.setText(String.valueOf(minTemp));

        max.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        min.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        v.setGravity(Gravity.CENTER);

        TextView txtMax = new TextView(this);
        txtMax.setText(res.getString(R.string.def_max) + ":");
        txtMax.setTextColor(Color.WHITE);
        txtMax.setGravity(Gravity.CENTER);
        txtMax.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        v.addView(txtMax);
        v.addView(max);

        TextView txtMin = new TextView(this);
        txtMin.setText("\n" + res.getString(R.string.def_min) + ":");
        txtMin.setTextColor(Color.WHITE);
        txtMin.setGravity(Gravity.CENTER);
        txtMin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        v.addView(txtMin);
        v.addView(min);

        builder.setView(v);

        builder.setPositiveButton(res.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String smax, smin;
                float maxTempPop, minTempPop;

                smax = max.getText().toString();
                smin = min.getText().toString();

                // Nothing is saved unless both fields have text.
                if(smax.equals("") || smin.equals("")) return;

                maxTempPop = 0;
                minTempPop = 0;

                // A failed parse leaves 0. That then fails the range check below, so unparsable
                // input is discarded without a message.
                try{maxTempPop = Float.parseFloat(smax);}
                catch(Exception e){}

                try{minTempPop = Float.parseFloat(smin);}
                catch(Exception e){}

                // A minimum above the maximum is rejected, while equal values pass. Both values
                // must lie between 30 and 40 °C or between 86 and 104 °F; for example, 36 and 37.5
                // in Celsius are saved, but 36 and 35 are not.
                if(minTempPop > maxTempPop)
                    return;

                int minTemp = 30, maxTemp = 40;

                if(!LadyCycle.useCelsius)
                {
                    minTemp = 86;
                    maxTemp = 104;
                }

                if(maxTempPop < minTemp || maxTempPop > maxTemp || minTempPop < minTemp || minTempPop > maxTemp)
                    return;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("cyclesheet_temperature_maxvalue", maxTempPop);
                editor.putFloat("cyclesheet_temperature_minvalue", minTempPop);
                editor.commit();

                fillTempTable();
                updateCharts();
            }
        });

        builder.setNegativeButton(res.getString(R.string.skala_reset), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                // Writing 0 to both keys returns updateCharts to its automatic range.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("cyclesheet_temperature_maxvalue", 0);
                editor.putFloat("cyclesheet_temperature_minvalue", 0);
                editor.commit();

                fillTempTable();
                updateCharts();
            }

        });

        builder.show();
    }

    private void showConceptionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The two entries are set conception day and reset conception day, at list positions 0 and
        // 1.
        builder.setItems(new String[]{res.getString(R.string.def_dayofconception_set),
                res.getString(R.string.def_resetconceptionday)
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Index 0 goes through showDialog(DIALOG_CONCEPTION_ID).
                if (which == 0)
                {
                    showDialog(DIALOG_CONCEPTION_ID);
                }
                else if (which == 1)
                {
                    resetConception();
                }
            }
        });
        builder.show();
    }

    private void showDayXDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[]{res.getString(R.string.change_is_day_x),
                res.getString(R.string.change_is_day_x_cancel)
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    showDayXPicker();
                }
                else if (which == 1)
                {
                    cancelDayX();
                }
            }
        });
        builder.show();
    }

    /**
     * Clears the conception marks, puts the cycle type back to 0 and closes the activity with the
     * import flag raised, without redrawing.
     */
    private void resetConception()
    {
        cycle.clearConception();
        cycle.setCycleType(0);//auto
        LadyCycle.importPending = true;
        Toast.makeText(getApplicationContext(), R.string.def_resetconceptionfromcycle, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Clears the model's day X marks, raises the import flag and closes the activity.
     */
    private void cancelDayX()
    {
        cycle.clearDayX();
        LadyCycle.importPending = true;
        Toast.makeText(getApplicationContext(), R.string.change_is_day_x_cancel_done, Toast.LENGTH_LONG).show();
        finish();
    }

    private void showDayXPicker()
    {
        Day lastDay = cycle.getConceptionOrOvulationDay();
        if (lastDay == null)
        {
            lastDay = cycle.getFirstDay();
        }
        // java.util.Date counts years from 1900 and months from 0, matching DatePicker's 0-based
        // month, and getDate is the day of the month. These fields must be set before showDialog,
        // because onCreateDialog reads them; removeDialog drops the kept picker so that it does.
        year = lastDay.getDate().getYear() + 1900;
        month = lastDay.getDate().getMonth();
        day = lastDay.getDate().getDate();
        removeDialog(DIALOG_DAY_X_ID);
        showDialog(DIALOG_DAY_X_ID);
    }

    /**
     * Pads single-digit values with a leading zero: 7 gives "07", and 12 stays "12".
     */
    private static String twoDigits(int n)
    {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Keys for the managed showDialog/onCreateDialog mechanism. Day X uses 0, and each id must
     * stay unique.
     */
    static final int DIALOG_ENTRYDATE_ID = 1;
    static final int DIALOG_CYCLETYPE_ID = 3;
    static final int DIALOG_CONCEPTION_ID = 4;
    static final int DIALOG_USEBREAK_ID = 5;
    static final int DIALOG_DAY_X_ID = 0;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The picker cases return a dialog that the platform keeps and reuses for that id. The
        // other cases show their own dialog and return null, so nothing is kept and each
        // showDialog call reaches this method again.
        switch (id)
        {
            case DIALOG_DAY_X_ID:
                DatePickerDialog datepicker = new DatePickerDialog(this, dayXDateListener, year, month, day);
                datepicker.setOnDismissListener(dismissListener);
                datepicker.setOnCancelListener(cancelListener);
                datepicker.setCanceledOnTouchOutside(true);
                return datepicker;
            case DIALOG_ENTRYDATE_ID:
                DatePickerDialog datepickerAdd = new DatePickerDialog(this, entryDateListener, year, month, day);
                datepickerAdd.setOnDismissListener(dismissListener);
                datepickerAdd.setOnCancelListener(cancelListener);
                datepickerAdd.setCanceledOnTouchOutside(true);
                // The extra negative button closes the picker without calling onDateSet, so
                // cancelling writes nothing.
                datepickerAdd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                return datepickerAdd;
            case DIALOG_CONCEPTION_ID:
                showConceptionPicker();
                break;
            case DIALOG_USEBREAK_ID:
                showUseBreakChoice();
                break;
            case DIALOG_CYCLETYPE_ID:
                showCycleTypeChoice();
                break;
        }
        return null;
    }

    /**
     * Opens on the conception or ovulation day of the cycle, or on the first day if there is none.
     */
    private void showConceptionPicker()
    {
        Day lastDay = cycle.getConceptionOrOvulationDay();
        if (lastDay == null)
        {
            lastDay = cycle.getFirstDay();
        }
        // The fields are recomputed on every call. Because this picker is shown directly rather
        // than returned to the managed dialog path, it always opens on the current cycle's date.
        year = lastDay.getDate().getYear() + 1900;
        month = lastDay.getDate().getMonth();
        day = lastDay.getDate().getDate();
        DatePickerDialog datepicker = new DatePickerDialog(this, conceptionDateListener, year, month, day);
        datepicker.setOnDismissListener(dismissListener);
        datepicker.setOnCancelListener(cancelListener);
        datepicker.setCanceledOnTouchOutside(true);
        datepicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }

        });
        datepicker.show();
    }

    /**
     * The negative button is labelled yes and stores use-break 1. The positive button is labelled
     * no and stores 2. The choice dialog stores 0 when no manual value is wanted.
     */
    private void showUseBreakDialog()
    {
        AlertDialog.Builder choiceBuilder = new AlertDialog.Builder(this);
        choiceBuilder.setTitle(res.getString(R.string.def_usebreak) + "?");
        choiceBuilder.setNegativeButton(res.getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                cycle.setUseBreak(1);
                refreshUseBreakText();
                LadyCycle.importPending = true;
            }
        });
        choiceBuilder.setPositiveButton(res.getString(R.string.no), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                cycle.setUseBreak(2);
                refreshUseBreakText();
                LadyCycle.importPending = true;
            }
        });
        AlertDialog alert = choiceBuilder.create();
        alert.show();
    }

    /**
     * Uses the same texts and call as updateCharts, so the label updates without rebuilding the
     * charts.
     */
    private void refreshUseBreakText()
    {
        String[] useBreakTexts = new String[]{res.getString(R.string.yes), res.getString(R.string.no)};
        useBreakView.setText(cycle.describeEffectiveType(useBreakTexts, res.getString(R.string.def_automatic)));
    }

    /**
     * Asks whether to set use-break manually. Yes opens the yes/no dialog, and no stores 0, the
     * automatic value.
     */
    private void showUseBreakChoice()
    {
        AlertDialog.Builder choiceBuilder = new AlertDialog.Builder(this);
        choiceBuilder.setTitle(res.getString(R.string.def_usebreak_manual));
        choiceBuilder.setNegativeButton(res.getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showUseBreakDialog();
            }
        });
        choiceBuilder.setPositiveButton(res.getString(R.string.no), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                cycle.setUseBreak(0);
                refreshUseBreakText();
                LadyCycle.importPending = true;
            }
        });
        AlertDialog alert = choiceBuilder.create();
        alert.show();
    }

    /**
     * Yes opens the type list. No stores type 0 and refreshes the cycle type text and the
     * use-break text, since describeEffectiveType reads the type as well.
     */
    private void showCycleTypeChoice()
    {
        AlertDialog.Builder choiceBuilder = new AlertDialog.Builder(this);
        choiceBuilder.setTitle(res.getString(R.string.def_cycletype_manual));
        choiceBuilder.setNegativeButton(res.getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showCycleTypeDialog();
            }
        });
        choiceBuilder.setPositiveButton(res.getString(R.string.no), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                cycle.setCycleType(0);
                cycleTypeView.setText(cycle.describeCycleType(cycleTypes, res.getString(R.string.def_automatic)));
                refreshUseBreakText();
                LadyCycle.importPending = true;
            }
        });
        AlertDialog alert = choiceBuilder.create();
        alert.show();
    }

    private void showCycleTypeDialog()
    {
        // Stored types start at 1 and list positions at 0, so type 3 preselects position 2. Type 0
        // gives -1, which leaves nothing checked. Pressing OK without picking then stores -1 + 1 =
        // 0 again.
        selectedType = cycle.getCycleType() - 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.cycletype)
                .setSingleChoiceItems(R.array.def_cycletype, cycle.getCycleType() - 1, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        selectedType = which;
                    }
        }).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The chosen position is stored one-based. A resolved type of 2 on the latest
                // cycle switches usage to pregnancy, just as setting a conception day does.
                cycle.setCycleType(selectedType + 1);
                cycleTypeView.setText(cycle.describeCycleType(cycleTypes, res.getString(R.string.def_automatic)));
                if (cycle.resolveCycleType() == 2)
                {
                    if(currentCycle == lastCycle)
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("usage", "pregnancy");
                        editor.commit();
                        LadyCycle.pregnancyUsage = true;
                    }
                }
                refreshUseBreakText();
                LadyCycle.importPending = true;
            }
        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Cancel discards the list choice by resetting selectedType from the model, the
                // same as cancelListener does when the dialog is backed out of.
                selectedType = cycle.resolveCycleType();
            }
        });
        builder.setOnCancelListener(cancelListener);
        AlertDialog af = builder.create();
        af.show();
    }

}
