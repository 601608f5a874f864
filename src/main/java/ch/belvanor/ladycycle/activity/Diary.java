/*
 * Renders a read-only, day-by-day diary for one cycle held in the app's CycleDatabase, with two
 * buttons and a touch listener to step between cycles. onCreate wires up the views and listeners,
 * then calls loadChoices. loadChoices fills the label and choice arrays from resources and calls
 * updateTitle, which sets the heading and calls renderCycleRows to rebuild the whole list.
 * renderCycleRows loads the cycle at cycleIndex, inflates one diary_row per raw day and fills four
 * tables (cervix, psych, body, other) with a label and usually a value for each recorded entry.
 * cycleIndex is the only navigation state; nextCycle and previousCycle clamp it, and every caller
 * re-renders afterwards.
 */
package ch.belvanor.ladycycle.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.cycle.CycleModel;
import ch.belvanor.ladycycle.cycle.Day;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.MenuActions;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Fields are filled in onCreate and loadChoices, and every render reads them. Rendering first
 * starts at the end of loadChoices, once all of them are set.
 */
public class Diary extends AppCompatActivity {

    /**
     * Taken from LadyCycle.database. onCreate finishes the activity when it is null, so the other
     * methods use it without checking.
     */
    private CycleDatabase repository;

    /**
     * Read while rendering for the display locale, the weight unit index under "weightunit" and
     * the temperature scale under "degree".
     */
    private SharedPreferences preferences;

    private Resources resources;

    /**
     * Index of the cycle on screen, kept within 0 to currentCycleIndex.
     */
    private int cycleIndex;

    /**
     * Read only in onCreate, so the upper navigation bound stays fixed for the life of this
     * activity instance.
     */
    private int currentCycleIndex;

    /**
     * Parallel to psychLabels: entry ii of each array belongs together, so both must keep the same
     * length and order (10 entries each).
     */
    private int[] psychIds;

    private String[] psychLabels;

    /**
     * Pain symptom ids, parallel to bodyLabels by position (10 entries each).
     */
    private int[] bodyIds;

    private String[] bodyLabels;

    /**
     * Parallel to digestLabels by position (19 entries each). Rows for these ids show only a
     * label, never a value.
     */
    private int[] digestIds;

    private String[] digestLabels;

    /**
     * Choice texts for symptom id 1. The stored answer is used directly as the index.
     */
    private String[] stimmungChoices;

    /**
     * Choice texts for symptom id 2, indexed by the stored answer.
     */
    private String[] stressLevelChoices;

    /**
     * Shared strength scale. It is used for psych ids other than 1 to 3, for every pain id and for
     * psychOtherStrength.
     */
    private String[] strengthChoices;

    /**
     * Choice texts for symptom id 3, indexed by the stored answer.
     */
    private String[] sexDesireChoices;

    /**
     * Indexed by the stored interBleeding and spotting values.
     */
    private String[] periodeChoices;

    /**
     * Indexed directly by mucusSensation. Entry 0 is never read because only values above 0 are
     * shown.
     */
    private String[] zervixFeelingShort;

    /**
     * Indexed directly by mucusAppearance. Entry 0 is never read, for the same reason.
     */
    private String[] zervixAppearanceShort;

    /**
     * Indexed by the stored ovulationTest value.
     */
    private String[] ovulationTestChoices;

    /**
     * Indexed by the stored pregnancyTest value.
     */
    private String[] pregnancyTestChoices;

    /**
     * Heading above the list. updateTitle rewrites it on every navigation.
     */
    private TextView cycleTitle;

    /**
     * Cycle loaded by the latest renderCycleRows call, replaced on every render.
     */
    private CycleModel cycle;

    /**
     * Used to inflate one diary_row per day.
     */
    private LayoutInflater inflater;

    /**
     * Receives one inflated row per day and also carries the touch listener.
     */
    private LinearLayout diaryList;

    /**
     * Passed to diaryList.setOnTouchListener, so MenuActions must be a View.OnTouchListener. Its
     * onPrevious and onNext callbacks move cycleIndex the same way the buttons do.
     */
    private MenuActions  swipeListener;

    /**
     * Names of the cycle types, passed to CycleModel.describeCycleType together with the
     * def_automatic text.
     */
    private String[] cycleTypeChoices;


    /**
     * The result of the super call decides whether the inflated journal menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.journal, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The home (up) item behaves like the back button. Every other id goes to handleMenuItem,
     * whose false result marks the item as not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return handleMenuItem(item);
        }
    }


    /**
     * customize menu behaviour
     */
    private boolean handleMenuItem(MenuItem item) {

        // Only the premium item is handled. It calls LadyCycle.requestPremiumReport and consumes
        // the click; any other id returns false.
        switch (item.getItemId()) {
            case R.id.ctx_premium_flutter:
                LadyCycle.requestPremiumReport();
                return true;

            default:
                return false;
        }
    }


    @Override
    public void onResume() {

        super.onResume();

        // The action bar title is set on every resume, not just on create, so it is applied again
        // each time the activity comes back to the front.
        getSupportActionBar().setTitle(R.string.diary_activity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // and the action bar are built with it.
        setTheme(LadyCycle.getThemeStyle());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.diary);

        // colorize back navigation arrow
        Drawable upArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.backvector_white, getApplicationContext().getTheme());
        // The white up arrow is tinted with the app's text colour. SRC_ATOP keeps the arrow's
        // shape and replaces its colour.
        upArrow.setColorFilter(LadyCycle.textColor, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // remove action bar shadow
        getSupportActionBar().setElevation(0);

        this.repository = LadyCycle.database;

        // Without a database nothing can be shown, so the activity closes and returns before any
        // view or listener is set up. Every later method relies on repository being non-null.
        if (repository == null) {
            finish();
            return;
        }

        this.preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        this.resources = getResources();
        // Valid indexes run from 0 to currentCycleIndex inclusive, and the diary opens on the
        // current cycle.
        this.currentCycleIndex = repository.getCurrentCycleIndex();
        this.cycleIndex = currentCycleIndex;
        this.cycleTitle = (TextView) findViewById(R.id.diary_title_id);
        this.diaryList = (LinearLayout) findViewById(R.id.def_diary_list_id);
        // Loaded here rather than in loadChoices, but it is still ready before the first render.
        this.cycleTypeChoices = resources.getStringArray(R.array.def_cycletype);

        // The inflater must exist before loadChoices runs, because loadChoices ends in a full
        // render that inflates rows.
        inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // cycle buttons
        Button nextCycle = (Button) findViewById(R.id.next_cycle);
        // Moving and showing are separate steps. nextCycle only changes cycleIndex, and
        // updateTitle then redraws the heading and every row for the new index.
        nextCycle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextCycle();
                updateTitle();
            }
        });

        Button prevCycle = (Button) findViewById(R.id.prev_cycle);
        // Same pairing as the next button, but moving towards index 0.
        prevCycle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                previousCycle();
                updateTitle();
            }
        });

        // The touch callbacks reuse the button pairs, so button and touch navigation change
        // cycleIndex and re-render in exactly the same way.
        swipeListener = new MenuActions() {

            @Override
            public void onPrevious() {
                previousCycle();
                updateTitle();
            }

            @Override
            public void onNext() {
                nextCycle();
                updateTitle();
            }
        };
        diaryList.setOnTouchListener(swipeListener);

        // Must run last. It fills the arrays that rendering reads and then calls updateTitle,
        // which renders the current cycle for the first time.
        loadChoices();
    }






    /**
     * Fills every label and choice array from string resources, then starts the first render. Id
     * arrays and label arrays are matched by position: psychIds[3] is 34 and is shown with
     * psychLabels[3], the PSYCH_TIRED text. Inserting an id without a label at the same position
     * shifts every later label by one.
     */
    private void loadChoices() {

        this.periodeChoices = resources.getStringArray(R.array.def_periode_choices);
        this.zervixFeelingShort = resources.getStringArray(R.array.def_zervixschleim_empfinden_choices_short);
        this.zervixAppearanceShort = resources.getStringArray(R.array.def_zervixschleim_aussehen_choices_short);
        this.ovulationTestChoices = resources.getStringArray(R.array.def_ovulationtest_choices);
        this.pregnancyTestChoices = resources.getStringArray(R.array.def_schwangerschafttest_choices);

        // symptom ids: mood, stress level, sex desire, then psychic strengths
        psychIds = new int[]{1, 2, 3, 34, 35, 36, 37, 38, 39, 40};
        // Ten labels, one per psychIds entry, in the same order.
        psychLabels = new String[]{
                resources.getString(R.string.analyse_STIMMUNG),
                resources.getString(R.string.analyse_STRESSLEVEL),
                resources.getString(R.string.analyse_SEX_DESIRE),
                resources.getString(R.string.analyse_PSYCH_TIRED),
                resources.getString(R.string.analyse_PSYCH_CONC),
                resources.getString(R.string.analyse_PSYCH_CRANK),
                resources.getString(R.string.analyse_PSYCH_DEPR),
                resources.getString(R.string.analyse_PSYCH_MOODY),
                resources.getString(R.string.analyse_PSYCH_FEAR),
                resources.getString(R.string.analyse_PSYCH_NERVOUS)
        };

        // symptom ids of pains
        bodyIds = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

        // symptom ids of appetite, digestion and body effects
        digestIds = new int[]{14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};

        // Ten labels matching bodyIds by position: 4 gets the headache text and 13 gets the
        // other-strength text.
        bodyLabels = new String[]{
                resources.getString(R.string.analyse_PAIN_HEADACHE),
                resources.getString(R.string.analyse_PAIN_STOMACHCRAMPS),
                resources.getString(R.string.analyse_PAIN_OTHERSTOMACHPAIN),
                resources.getString(R.string.analyse_PAIN_BACKPAIN),
                resources.getString(R.string.analyse_PAIN_MIDDLEPAIN),
                resources.getString(R.string.analyse_PAIN_SENSITIVEBREASTS),
                resources.getString(R.string.analyse_PAIN_TENSEBREASTS),
                resources.getString(R.string.analyse_PAIN_BREASTSTITCH),
                resources.getString(R.string.analyse_PAIN_TENSELIPS),
                resources.getString(R.string.analyse_PAIN_OTHER_STRENGTH)};

        // Nineteen labels matching digestIds by position: 14 gets APPETITE_INCREASED and 32 gets
        // BLOODPRESSDECR.
        digestLabels = new String[]{
                resources.getString(R.string.analyse_APPETITE_INCREASED),
                resources.getString(R.string.analyse_APPETITE_FULL),
                resources.getString(R.string.analyse_APPETITE_DECREASED),
                resources.getString(R.string.analyse_DIGEST_WIND),
                resources.getString(R.string.analyse_DIGEST_QUALM),
                resources.getString(R.string.analyse_DIGEST_CONGESTION),
                resources.getString(R.string.analyse_DIGEST_DIARRHEA),
                resources.getString(R.string.analyse_DIGEST_OTHER_STRENGTH),
                resources.getString(R.string.analyse_BODY_HEATWALL),
                resources.getString(R.string.analyse_BODY_SWEAT),
                resources.getString(R.string.analyse_BODY_SWEATNIGHT),
                resources.getString(R.string.analyse_BODY_CIRCULATORYDIST),
                resources.getString(R.string.analyse_BODY_SLEEP),
                resources.getString(R.string.analyse_BODY_SKIN),
                resources.getString(R.string.analyse_BODY_WEIGHTINCR),
                resources.getString(R.string.analyse_BODY_HEARTRACE),
                resources.getString(R.string.analyse_BODY_VERTIGO),
                resources.getString(R.string.analyse_BODY_BLOODPRESSINCR),
                resources.getString(R.string.analyse_BODY_BLOODPRESSDECR)
        };

        // These arrays are indexed by the stored answer value, so each needs an entry for every
        // value a day can hold. Index 0 is never shown, because rows are only added for values
        // above 0.
        this.stimmungChoices = resources.getStringArray(R.array.def_stimmung_choices);
        this.stressLevelChoices = resources.getStringArray(R.array.def_stresslevel_choices);
        this.strengthChoices = resources.getStringArray(R.array.def_strength_choices);
        this.sexDesireChoices = resources.getStringArray(R.array.def_sex_desire_choices);

        // Rendering from here, after the assignments above, ensures that no row is built while a
        // label or choice array is still null.
        updateTitle();
    }






    /**
     * Stays at currentCycleIndex. Callers still re-render, so a press at the end
     * redraws the same cycle.
     */
    private void nextCycle() {
        // The equality test holds the upper bound. cycleIndex only ever rises by single steps from
        // below, so it cannot pass currentCycleIndex.
        if (this.cycleIndex == currentCycleIndex) {
            return;
        }
        cycleIndex++;
    }

    /**
     * Clamps at 0 the same way nextCycle clamps at the top. This keeps every index passed to
     * repository.getCycle within 0 to currentCycleIndex.
     */
    private void previousCycle() {
        if (this.cycleIndex == 0) {
            return;
        }
        cycleIndex--;
    }


    /**
     * Sets the heading and then rebuilds all rows, which makes it the single refresh point after
     * any change to cycleIndex. The current cycle gets its own label; older cycles are numbered
     * from 1. For example, with currentCycleIndex 4, index 2 is titled with the prefix plus "3"
     * and index 4 shows the current-cycle text.
     */
    private void updateTitle() {
        // adjust cycle title
        String title = null;
        if (cycleIndex == currentCycleIndex) {
            title = resources.getString(R.string.analyse_currentcycle);
        }
        else {
            title = resources.getString(R.string.analyse_cycle_prefix) + " " + String.valueOf(cycleIndex + 1);
        }
        this.cycleTitle.setText(title);

        // adjust content below
        renderCycleRows();
    }


    /**
     * Rebuilds the list for cycleIndex from scratch. Each call reloads the cycle, clears diaryList
     * and inflates a fresh diary_row per raw day, so nothing from the previous cycle survives.
     * Within a row, each section counts the rows it adds and hides its title when that count is 0.
     * The section's table stays in the layout, just with no rows.
     */
    private void renderCycleRows() {

        // The cycle is re-read on every render, so the list shows the database as it was at the
        // last navigation.
        cycle = repository.getCycle(cycleIndex);
        int rawDays = cycle.getRawDayCount();

        // clean list
        diaryList.removeAllViews();

        // adjust cycle type
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        // The cycle-type text lives outside diaryList, so it is set once per render rather than
        // once per row.
        TextView cycleTypeValue = (TextView) findViewById(R.id.diary_cycletype_value_id);
        cycleTypeValue.setText(cycle.describeCycleType(cycleTypeChoices, resources.getString(R.string.def_automatic)));

        // go through days
        for (int i = 0; i < rawDays; i++) {

            // day supplies the section values below and diaryDay supplies the title. Both come
            // from getRawDay with the same index i.
            Day day = cycle.getRawDay(i);
            // Inflated with no parent. The row is attached to diaryList only after all of its
            // tables are filled.
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.diary_row, null);
            Day diaryDay = cycle.getRawDay(i);


            // set day title: weekday, date, daysum, cyclen day
            TextView dayTitle = (TextView) row.findViewById(R.id.day_title_id);
            Date date = diaryDay.getDate();
            // day of week

            Calendar c = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, and getShortWeekdays() is indexed
            // the same way with an empty entry 0, so the value can be used directly. A Monday
            // gives 2 and picks the locale's short name for Monday.
            c.setTime(date);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            DateFormatSymbols s = DateFormatSymbols.getInstance(LadyCycle.getSelectedLocale(resources, preferences));
            String dayWeekText = s.getShortWeekdays()[dayOfWeek];

            String formattedDate = LadyCycle.displayDateFormat.format(diaryDay.date) ;
            // The title joins the short weekday, the date in the app's display format, the day's
            // flag count and the one-based cycle day. If indexOfRawDay returns 4 and the flag
            // count is 2, the title ends in "2 - " plus the cycle-day text and "5".
            String title = dayWeekText + " " + formattedDate + " " + diaryDay.getFlagCount() +

                    " - " + resources.getString(R.string.diary_cycleday) + " " + (cycle.indexOfRawDay(i) + 1);

            dayTitle.setText(title);

            // a) zervix
            TableLayout zervixTable = (TableLayout) row.findViewById(R.id.diary_zervix_table_id);

            // go through zervix options

            TableRow trow = new TableRow(getBaseContext());
            // Counts the cervix entries added for this day. A count of 0 hides the cervix title.
            int nzervix = 0;

            // Only values above 0 add a row. The value indexes zervixFeelingShort directly, so it
            // must be below that array's length.
            if (day.mucusSensation > 0) {

                nzervix++;

                // feeling
                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.def_zervixschleim_empfinden_title));
                // 13dp is the size used for every cell.
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                // On an excluded day the excluded text replaces the chosen option. The separate
                // excluded block further down adds the reason.
                if (day.cervixExcluded == 1) {
                    t1.setText(resources.getString(R.string.checkcycle_zervixexcluded));
                }
                else {
                    t1.setText(zervixFeelingShort[day.mucusSensation]);
                }
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);

                // A TableRow can have only one parent, so a fresh row is created after each
                // addView. Adding the same row object a second time makes addView throw.
                zervixTable.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // Same pattern as the feeling row. The value indexes zervixAppearanceShort, so it must
            // be below that array's length.
            if (day.mucusAppearance > 0) {

                nzervix++;

                // appearance
                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.def_zervixschleim_aussehen_title));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                if (day.cervixExcluded == 1) {
                    t1.setText(resources.getString(R.string.checkcycle_zervixexcluded));
                }
                else {
                    t1.setText(zervixAppearanceShort[day.mucusAppearance]);
                }
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);
                zervixTable.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // An excluded day adds two table rows: the excluded note on its own, then the reason
            // under the temperature-distractor title. nzervix still rises only once, which is
            // enough to keep the title visible.
            if (day.cervixExcluded == 1) {

                nzervix++;

                // excluded
                TextView t = new TextView(getBaseContext());
                t.setText(resources.getString(R.string.checkcycle_zervixexcluded));
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t.setTextColor(LadyCycle.unsetColor);
                trow.addView(t);

                zervixTable.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());

                // temp offset
                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.def_temp_distractor_title));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                // The reason text is shown exactly as stored.
                t1.setText(day.cervixExcludedReason);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);
                zervixTable.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // The score is compared by exact equality. The values 1, 2, 3, 4, 4.5 and 5 each pick
            // their own text, and a score of 0 or below adds no row.
            double quality = day.getScore();
            if (quality > 0) {

                nzervix++;

                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.def_zervixschleim_quality_title));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                if (quality == 1) {
                    t1.setText(R.string.zervix_quality1);
                }
                else if (quality == 2) {
                    t1.setText(R.string.zervix_quality2);
                }
                else if (quality == 3) {
                    t1.setText(R.string.zervix_quality3);
                }
                else if (quality == 4) {
                    t1.setText(R.string.zervix_quality4);
                }
                else if (quality == 4.5) {
                    t1.setText(R.string.zervix_quality45);
                }
                else if (quality == 5) {
                    t1.setText(R.string.zervix_quality5);
                }
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);
                zervixTable.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // hide table if not entries
            if (nzervix == 0) {
                TextView t = (TextView) row.findViewById(R.id.diary_zervix_title_id);
                t.setVisibility(View.GONE);
            }



            // b) psych
            TableLayout psychTable = (TableLayout) row.findViewById(R.id.diary_psych_table_id);
            // Each section starts with a new row, because the previous section always leaves
            // behind a row that was created but never added.
            trow = new TableRow(getBaseContext());
            int npsych = 0;

            // go through list: only when answer > 0 (0 means no answer so far)
            for (int ii = 0; ii < psychIds.length; ii++) {

                // valueFor gives the stored answer for the id. 0 means no answer yet and adds
                // nothing.
                int val = day.valueFor(psychIds[ii]);

                if (val > 0) {

                    npsych++;

                    TextView t0 = new TextView(getBaseContext());
                    t0.setText(psychLabels[ii]);
                    t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    t0.setTextColor(LadyCycle.unsetColor);
                    trow.addView(t0);

                    TextView t1 = new TextView(getBaseContext());
                    // Ids 1, 2 and 3 each use their own choice list; every other psych id shares
                    // strengthChoices. For example, id 2 with value 3 shows stressLevelChoices[3],
                    // while id 36 with value 3 shows strengthChoices[3].
                    if (psychIds[ii] == 1) {
                        t1.setText(stimmungChoices[val]);
                    } else if (psychIds[ii] == 2) {
                        t1.setText(stressLevelChoices[val]);
                    } else if (psychIds[ii] == 3) {
                        t1.setText(sexDesireChoices[val]);
                    } else {
                        t1.setText(strengthChoices[val]);
                    }
                    t1.setGravity(Gravity.RIGHT);
                    t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    t1.setTextColor(LadyCycle.unsetColor);
                    trow.addView(t1);

                    psychTable.addView(trow, tableParams);
                    trow = new TableRow(getBaseContext());
                }
            }

            // handle additional input
            if (day.psychOtherStrength > 0) {

                npsych++;

                // description
                TextView t0 = new TextView(getBaseContext());
                t0.setText(day.psychOtherText);
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                // answer
                TextView t1 = new TextView(getBaseContext());
                t1.setText(strengthChoices[day.psychOtherStrength]);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);

                psychTable.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // hide table if not entries
            if (npsych == 0) {
                TextView t = (TextView) row.findViewById(R.id.diary_psych_title_id);
                t.setVisibility(View.GONE);
            }




            // c) body
            TableLayout bodyTable = (TableLayout) row.findViewById(R.id.diary_body_table_id);
            // nbody is shared by the pain, digest and other-body parts, so one body title covers
            // all three.
            trow = new TableRow(getBaseContext());
            int nbody = 0;

            // go through list: only when strength > 0 (0 means no pain so far)
            for (int ii = 0; ii < bodyIds.length; ii++) {

                // The pain strength indexes strengthChoices directly.
                int val = day.valueFor(bodyIds[ii]);
                if (val > 0) {

                    nbody++;

                    TextView t0 = new TextView(getBaseContext());
                    t0.setText(bodyLabels[ii]);
                    t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    t0.setTextColor(LadyCycle.unsetColor);
                    trow.addView(t0);

                    TextView t1 = new TextView(getBaseContext());
                    t1.setText(strengthChoices[val]);
                    t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    t1.setGravity(Gravity.RIGHT);
                    t1.setTextColor(LadyCycle.unsetColor);
                    trow.addView(t1);

                    bodyTable.addView(trow, tableParams);
                    trow = new TableRow(getBaseContext());
                }
            }

            // d) digest
            for (int ii = 0; ii < digestIds.length; ii++) {

                // Digest and body-effect entries add only a label cell, so only whether the value
                // is above 0 is shown, not the value itself. Each one still raises nbody.
                if (day.valueFor(digestIds[ii]) > 0) {

                    nbody++;

                    TextView t0 = new TextView(getBaseContext());
                    t0.setText(digestLabels[ii]);
                    t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    t0.setTextColor(LadyCycle.unsetColor);
                    trow.addView(t0);

                    bodyTable.addView(trow, tableParams);
                    trow = new TableRow(getBaseContext());
                }
            }

            // e) other body effect
            if (day.bodyOtherStrength > 0) {

                nbody++;

                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.analyse_BODY_OTHER_STRENGTH));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                t1.setText(day.bodyOtherText);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);

                bodyTable.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // hide table if nothing entries
            if (nbody == 0) {
                TextView t = (TextView) row.findViewById(R.id.diary_body_title_id);
                t.setVisibility(View.GONE);
            }





            // f) other
            TableLayout other = (TableLayout) row.findViewById(R.id.diary_other_table_id);
            // Counts every entry in the "other" section: tests, conception, bleeding, comments,
            // medication, weight, marked influences and temperature.
            trow = new TableRow(getBaseContext());
            int nspec = 0;

            // The stored test value indexes ovulationTestChoices directly.
            if (day.ovulationTest > 0) {
                nspec++;
                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.def_ovulationtest_eletitle));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                t1.setText(ovulationTestChoices[day.ovulationTest]);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);
                other.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // The stored test value indexes pregnancyTestChoices directly.
            if (day.pregnancyTest > 0) {
                nspec++;
                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.def_schwangerschaftest_eletitle));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                t1.setText(pregnancyTestChoices[day.pregnancyTest]);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);
                other.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());

            }

            // Conception has no choice list. Any value above 0 is shown as the yes text.
            if (day.conception > 0) {
                nspec++;
                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.def_conception_eletitle));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                t1.setText(resources.getString(R.string.yes));
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);

                other.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());

            }

            // Intermediate bleeding and spotting both use periodeChoices, indexed by their own
            // stored values.
            if (day.interBleeding > 0) {
                nspec++;

                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.def_zwischenblutung_title));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                t1.setText(periodeChoices[day.interBleeding]);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);

                other.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            if (day.spotting > 0) {

                nspec++;

                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.def_schmierblutung_title));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                t1.setText(periodeChoices[day.spotting]);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);

                other.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // Both comment fields are compared with equals, so neither may be null. The row
            // appears when either field is non-empty.
            if (!day.commentText.equals("") || !day.commentAdvText.equals("")) {

                nspec++;

                String comment = "";
                // Uses whichever single comment is non-empty. When both are set they are joined as
                // "a, b".
                if (day.commentText.equals("")) {
                    comment = day.commentAdvText;
                }
                else if (!day.commentText.equals("") && day.commentAdvText.equals("")) {
                    comment = day.commentText;
                }
                else {
                    comment = day.commentText + ", " + day.commentAdvText;
                }

                TextView t0 = new TextView(getBaseContext());
                t0.setText(R.string.diary_comment);
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                t1.setText(comment);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);
                other.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // medicationText must be non-null. A non-empty value is shown as stored, under the
            // medication title.
            if (!day.medicationText.equals("")) {
                nspec++;

                String medication = day.medicationText;
                TextView t0 = new TextView(getBaseContext());
                t0.setText(R.string.def_medication_title);
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                t1.setText(medication);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);
                other.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // Any non-zero weight is shown, negative values included. The unit text comes from
            // pref_weightunit_entries at the index stored as a string under "weightunit". The
            // default "0" picks the first entry, and "1" appends the second entry's text. The
            // stored string must parse as an int within that array's range.
            if (day.weight != 0) {
                nspec++;

                String weight = String.valueOf(day.weight);
                String[] weightChoices = resources.getStringArray(R.array.pref_weightunit_entries);
                int cweight = Integer.parseInt(preferences.getString("weightunit", "0"));
                weight += " " + weightChoices[cweight];

                TextView t0 = new TextView(getBaseContext());
                t0.setText(R.string.def_weight_title);
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                TextView t1 = new TextView(getBaseContext());
                t1.setText(weight);
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);
                other.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // Marked days list the names of related influences, read from
            // LadyCycle.database.getRelations with the day's id and the key "50000".
            if (day.isMarked()) {

                // An id of -1 skips the row even when isMarked() is true.
                if (day.id != -1) {

                    nspec++;
                    TextView t0 = new TextView(getBaseContext());
                    t0.setText(resources.getString(R.string.def_temp_distractor_title));
                    t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    t0.setTextColor(LadyCycle.unsetColor);
                    trow.addView(t0);

                    TextView t1 = new TextView(getBaseContext());
                    String names = "";

                    // join the names of the related influences
                    Iterator it = LadyCycle.database.getRelations(day.id, "50000").entrySet().iterator();
                    while (it.hasNext()) {

                        Map.Entry pairs = (Map.Entry)it.next();
                        String temp = (String) pairs.getValue();
                        names += temp + ", " ;
                    }
                    // The length check keeps substring from running on an empty string when no
                    // relations come back. In that case the row is still added, with an empty
                    // value.
                    if (names.length() > 0) {
                        names = names.substring(0, names.length()-2);
                    }
                    t1.setText(names);
                    t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    t1.setGravity(Gravity.RIGHT);
                    t1.setSingleLine(false);
                    t1.setMaxEms(10);
                    t1.setTextColor(LadyCycle.unsetColor);
                    trow.addView(t1);
                    other.addView(trow, tableParams);
                    trow = new TableRow(getBaseContext());
                }
            }

            // Only a temperature above 0 adds a row.
            if (day.getTemperature() > 0) {
                nspec++;

                TextView t0 = new TextView(getBaseContext());
                t0.setText(resources.getString(R.string.checkcycle_temp));
                t0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t0.setTextColor(LadyCycle.unsetColor);
                trow.addView(t0);

                String unit = null;
                // The default "0" means Celsius, and any other stored value is treated as
                // Fahrenheit.
                if (preferences.getString("degree", "0").equals("0")) {
                    unit = " ° C";
                }
                else {
                    unit = " ° F";
                }
                TextView t1 = new TextView(getBaseContext());
                // The rounded temperature comes first, with the stored value in brackets after it,
                // both followed by the same unit.
                t1.setText(day.getRoundedTemperature() + unit + " (" + day.getTemperature() + unit + ")");
                t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                t1.setGravity(Gravity.RIGHT);
                t1.setSingleLine(false);
                t1.setMaxEms(10);
                t1.setTextColor(LadyCycle.unsetColor);
                trow.addView(t1);
                other.addView(trow, tableParams);
                trow = new TableRow(getBaseContext());
            }

            // hide table if nothing entries
            if (nspec == 0) {
                TextView t = (TextView) row.findViewById(R.id.diary_other_title_id);
                t.setVisibility(View.GONE);
            }


            // add completed diary item to list
            diaryList.addView(row);

         }
    }
}
