/*
 * Shows a screen of cycle statistics that are computed elsewhere and read from LadyCycle.database.
 * onCreate copies each figure into a field. It then fills each screen row from those fields: a
 * value view formatted with DecimalFormat, and an info view whose text is picked from threshold
 * bands. The "degree" preference chooses the temperature unit suffix, and the "usage" preference
 * adds extra notes in contraception mode. The options menu offers an up arrow that acts as back,
 * plus one item that asks LadyCycle for a premium report.
 */
package ch.belvanor.ladycycle.activity;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.CycleDatabase;

import java.text.DecimalFormat;

/**
 * Shows the cycle statistics computed elsewhere and held in LadyCycle.database. Every field
 * is filled once in onCreate. If LadyCycle.cycleDataLoaded is false, they keep their defaults
 * (zeros, null and hasNoData false), so zeros are shown and no row is hidden.
 */
public class Statistics extends AppCompatActivity {

    /**
     * Total cycle count, shown to the left of the slash in the "count / valid" row.
     */
    int cycleCount;
    int validCycleCount;
    double avgCycleLength;
    double sdCycleLength;
    double avgFollicleLength;
    double avgLutealLength;
    double avgMenstruationLength;
    double avgTempCycle;
    double sdTempCycle;
    /**
     * One weight per cycle, indexed by cycle position; it may be null, and entries equal to zero
     * are not listed.
     */
    double[] cycleWeights;
    double avgTempFollicle;
    double sdTempFollicle;
    double avgTempLuteal;
    double sdTempLuteal;
    /**
     * Zero-based day within the cycle; the screen shows it plus one.
     */
    int ovulationDayIndex;
    int missingValueCount;
    /**
     * Read from the same getter as cycleCount, but used only to decide whether the "fewer than
     * four cycles" note is added.
     */
    int cycleTotal;
    double avgMissingTempDistr;
    double avgCervixMucus;
    double avgPhaseTempDiff;
    /**
     * Treated as a minute count and shown as hh:mm by splitting it into whole hours and the
     * remaining minutes.
     */
    double avgMeasureTimeMinutes;
    double sdMeasureTime;
    /**
     * Set to true only when cycle data is loaded and the cycle count is zero; it hides the
     * temperature and phase rows at the end of onCreate.
     */
    boolean hasNoData = false;

    /**
     * Refers to the shared LadyCycle.database object and is read only during onCreate.
     */
    private CycleDatabase cycleData;
    private Resources resources;
    /**
     * Default shared preferences, read for the "degree" and "usage" keys.
     */
    SharedPreferences preferences;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.statistics, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow behaves like the back key; returning true marks the event as
        // consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Any other item goes to handleMenuItem, whose false result means the item was not
        // handled.
        return handleMenuItem(item);
    }

    private boolean handleMenuItem(final MenuItem item){
        int itemId = item.getItemId();

        // Only the premium item is handled here; every other id falls through to false.
        if(itemId == R.id.ctx_premium_flutter) {
            LadyCycle.requestPremiumReport();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set again on every resume, not only at creation.
        getSupportActionBar().setTitle(R.string.main_statistics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated
        // layout picks it up.
        setTheme(LadyCycle.getThemeStyle());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.statistics);

        // The back arrow is tinted with LadyCycle.textColor; SRC_ATOP keeps the arrow's shape and
        // replaces its color.
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.backvector_white,
                getApplicationContext().getTheme());
        d.setColorFilter(LadyCycle.textColor, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(d);
        // Zero elevation removes the shadow below the action bar.
        getSupportActionBar().setElevation(0);

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        resources = getResources();

        // A "degree" value of "0", or a missing key, keeps Celsius; any other value switches the
        // suffix to Fahrenheit. Only the label changes, and no values are converted here.
        String degreeUnit = " \u00b0 C";
        if(!preferences.getString("degree", "0").equals("0")) {
            degreeUnit = " \u00b0 F";
        }

        // Read statistical data from the cycle data prepared by the main activity
        if(LadyCycle.cycleDataLoaded) {
            cycleData = LadyCycle.database;

            // Abort if no cycle data available for analysis
            if (cycleData == null) {
                // Without data the activity closes, and returning skips all view filling for a
                // screen that is going away.
                finish();
                return;
            }

            cycleCount = cycleData.getCycleCount();
            validCycleCount = cycleData.getValidCycleCount();
            avgCycleLength = cycleData.getAvgCycleLength();
            sdCycleLength = cycleData.getSdCycleLength();
            avgMenstruationLength = cycleData.getAvgMenstruationLength();

            missingValueCount = cycleData.getMissingValueCount();
            cycleTotal = cycleData.getCycleCount();

            avgMissingTempDistr = cycleData.getAvgMissingTempDistr();
            avgCervixMucus = cycleData.getAvgCervixMucus();
            avgMeasureTimeMinutes = cycleData.getAvgMeasureTime();
            sdMeasureTime = cycleData.getSdMeasureTime();

            avgTempFollicle = cycleData.getAvgTempFollicle();
            sdTempFollicle = cycleData.getSdTempFollicle();
            avgFollicleLength = cycleData.getAvgFollicleLength();

            avgTempLuteal = cycleData.getAvgTempLuteal();
            sdTempLuteal = cycleData.getSdTempLuteal();
            avgLutealLength = cycleData.getAvgLutealLength();

            avgTempCycle = cycleData.getAvgTempCycle();
            sdTempCycle = cycleData.getSdTempCycle();
            ovulationDayIndex = cycleData.getOvulationDayIndex();

            avgPhaseTempDiff = cycleData.getAvgPhaseTempDiff();

            cycleWeights = cycleData.getCycleWeights();

            // A loaded database with zero cycles counts as "no data", which drives the row hiding
            // at the end.
            if(cycleData.getCycleCount() > 0 ) {
                hasNoData = false;
            } else {
                hasNoData = true;
            }
        }
        // tv1 is the value view and tv2 the info view of the current row; both, along with value1
        // and info1, are reused for each row below.
        TextView tv1;
        String value1 = "";
        String info1 = "";
        TextView tv2;

        tv1 = (TextView)findViewById(R.id.stat_numvalidcycle_out_id);
        tv2 = (TextView)findViewById(R.id.stat_numvalidcycle_info_id);
        // Bands by number of valid cycles: 0 gives a, 1 gives b, 2 to 4 give c, 5 to 9 give d, and
        // 10 or more give e.
        if(validCycleCount == 0){
            info1 = resources.getString(R.string.stat_numvalidcycle_out_a);
        }
        else if(validCycleCount < 2){
            info1 = resources.getString(R.string.stat_numvalidcycle_out_b);
        }
        else if(validCycleCount < 5){
            info1 = resources.getString(R.string.stat_numvalidcycle_out_c);
        }
        else if(validCycleCount < 10){
            info1 = resources.getString(R.string.stat_numvalidcycle_out_d);
        }
        else{
            info1 = resources.getString(R.string.stat_numvalidcycle_out_e);
        }

        // df shows two decimals and di shows whole numbers; DecimalFormat rounds half-even by
        // default, so 28.5 shows as "28" and 29.5 as "30".
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormat di = new DecimalFormat("0");
        // For example, 12 cycles of which 9 are valid shows "12 / 9".
        value1 = di.format(cycleCount) + " / ";
        value1 += di.format(validCycleCount);
        tv1.setText(value1);
        tv2.setText(info1);

        tv1 = (TextView)findViewById(R.id.stat_avgcyclength_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avgcyclength_info_id);
        // The band uses the unrounded average while the text is rounded, so 24.6 displays as "25"
        // yet still gets band a (below 25).
        if(avgCycleLength < 25){
            info1 = resources.getString(R.string.stat_avgcyclength_out_a);
        }
        else if(avgCycleLength < 34){
            info1 = resources.getString(R.string.stat_avgcyclength_out_b);
        }
        else if(avgCycleLength < 90){
            info1 = resources.getString(R.string.stat_avgcyclength_out_c);
        }
        else{
            info1 = resources.getString(R.string.stat_avgcyclength_out_d);
        }
        value1 = di.format(avgCycleLength) + " " + resources.getString(R.string.stats_days);
        tv1.setText(value1);
        tv2.setText(info1);


        tv1 = (TextView)findViewById(R.id.stat_sdcyclength_out_id);
        tv2 = (TextView)findViewById(R.id.stat_sdcyclength_info_id);
        // Band limits double each step (1, 2, 4, 8, 16 days); for example, an SD of 3.2 falls into
        // band c.
        if(sdCycleLength < 1){
            info1 = resources.getString(R.string.stat_sdcyclength_out_a);
        }
        else if(sdCycleLength < 2){
            info1 = resources.getString(R.string.stat_sdcyclength_out_b);
        }
        else if(sdCycleLength < 4){
            info1 = resources.getString(R.string.stat_sdcyclength_out_c);
        }
        else if(sdCycleLength < 8){
            info1 = resources.getString(R.string.stat_sdcyclength_out_d);
        }
        else if(sdCycleLength < 16){
            info1 = resources.getString(R.string.stat_sdcyclength_out_e);
        }
        else{
            info1 = resources.getString(R.string.stat_sdcyclength_out_f);
        }
        value1 =  df.format(sdCycleLength) + " " + resources.getString(R.string.stats_days) + " SD";
        tv1.setText(value1);
        tv2.setText(info1);

        tv1 = (TextView)findViewById(R.id.stat_avgfolliclength_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avgfolliclength_info_id);
        // Bands: below 12 days, 12 up to 16, and 16 or more.
        if(avgFollicleLength < 12){
            info1 = resources.getString(R.string.stat_avgfolliclength_out_a);
        }
        else if(avgFollicleLength < 16){
            info1 = resources.getString(R.string.stat_avgfolliclength_out_b);
        }
        else{
            info1 = resources.getString(R.string.stat_avgfolliclength_out_c);
        }
        value1 =  di.format(avgFollicleLength) + " " + resources.getString(R.string.stats_days);
        tv1.setText(value1);
        tv2.setText(info1);

        tv1 = (TextView)findViewById(R.id.stat_avglutealength_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avglutealength_info_id);
        // Bands: below 10 days, 10 up to 18, and 18 or more.
        if(avgLutealLength < 10){
            info1 = resources.getString(R.string.stat_avglutealength_out_a);
        }
        else if(avgLutealLength < 18){
            info1 = resources.getString(R.string.stat_avglutealength_out_b);
        }
        else{
            info1 = resources.getString(R.string.stat_avglutealength_out_c);
        }
        value1 =  di.format(avgLutealLength) + " " + resources.getString(R.string.stats_days);
        tv1.setText(value1);
        tv2.setText(info1);

        tv1 = (TextView)findViewById(R.id.stat_avgmenslength_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avgmenslength_info_id);

        // This row has one fixed info text whatever the value is.
        info1 = resources.getString(R.string.stat_avgmenslength_out_a);

        // Use singular or plural of "day", according to value
        if(avgMenstruationLength == 1) {
            value1 = di.format(avgMenstruationLength) + " " + resources.getString(R.string.stats_day);
        }
        else {
            value1 = di.format(avgMenstruationLength) + " " + resources.getString(R.string.stats_days);
        }

        tv1.setText(value1);
        tv2.setText(info1);

        tv2 = (TextView)findViewById(R.id.stat_avgtempcycle_info_id);
        // The temperature rows fill only an info view. The SD part is left out when it is NaN,
        // otherwise 36.5 with SD 0.12 reads "36.50 ° C (0.12 SD)".
        value1 = "" + df.format(avgTempCycle);
        value1 += degreeUnit;
        if(!Double.isNaN(sdTempCycle)) {
            value1 += " (";
            value1 += df.format(sdTempCycle) + " SD)";
        }
        tv2.setText(value1);

        tv2 = (TextView)findViewById(R.id.stat_avgtempfollicle_info_id);
        value1 = "" + df.format(avgTempFollicle);
        value1 += degreeUnit;
        if(!Double.isNaN(sdTempFollicle)) {
            value1 += " (";
            value1 += df.format(sdTempFollicle) + " SD)";
        }
        tv2.setText(value1);

        tv2 = (TextView)findViewById(R.id.stat_avgtempluteal_info_id);
        value1 = "" + df.format(avgTempLuteal);
        value1 += degreeUnit;
        if(!Double.isNaN(sdTempLuteal)) {
            value1 += " (";
            value1 += df.format(sdTempLuteal) + " SD)";
        }
        tv2.setText(value1);

        tv1 = (TextView)findViewById(R.id.stat_avgovulationday_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avgovulationday_info_id);

        // Three fixed texts are joined with blank lines between them.
        info1 = resources.getString(R.string.stat_avgovulationday_out_a) + "\n\n";
        info1 += resources.getString(R.string.stat_avgovulationday_out_b);
        info1 += "\n\n" + resources.getString(R.string.stat_avgovulationday_out_c);

        // A zero-based index of 13 is shown as day 14.
        value1 =  resources.getString(R.string.stats_day) + " " + di.format(ovulationDayIndex + 1);
        tv1.setText(value1);
        tv2.setText(info1);


        tv1 = (TextView)findViewById(R.id.stat_avgmissingvalue_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avgmissingvalue_info_id);
        // Bands by missing-value days: 0, 1 to 9, 10 to 24, 25 to 29, and 30 or more.
        if(missingValueCount == 0){
            info1 = resources.getString(R.string.stat_avgmissingvalue_out_a);
        }
        else if(missingValueCount < 10){
            info1 = resources.getString(R.string.stat_avgmissingvalue_out_b);
        }
        else if(missingValueCount < 25){
            info1 = resources.getString(R.string.stat_avgmissingvalue_out_c);
        }
        else if(missingValueCount < 30){
            info1 = resources.getString(R.string.stat_avgmissingvalue_out_d);
        }
        else{
            info1 = resources.getString(R.string.stat_avgmissingvalue_out_e);
        }
        // Add note in contraceptive mode if too many lost values
        String usage = preferences.getString("usage","fertility");
        if(usage.equals("contraception")) {
            if(missingValueCount > 12) {
                info1 += "\n\n";
                info1 += resources.getString(R.string.stat_avgmissingvalue_out_f);
            }
        }
        // Add note if too few cycles
        if(cycleTotal < 4) {
            info1 += "\n\n";
            info1 += resources.getString(R.string.stat_avgmissingvalue_out_h);
        }
        value1 = di.format(missingValueCount) + " " + resources.getString(R.string.stats_days);
        tv1.setText(value1);
        tv2.setText(info1);


        tv1 = (TextView)findViewById(R.id.stat_avgmissingtempdistr_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avgmissingtempdistr_info_id);
        // Exact zero selects band a; then below 3, below 5, below 9, and 9 or more.
        if(avgMissingTempDistr == 0){
            info1 = resources.getString(R.string.stat_avgmissingtempdistr_out_a);
        }
        else if(avgMissingTempDistr < 3){
            info1 = resources.getString(R.string.stat_avgmissingtempdistr_out_b);
        }
        else if(avgMissingTempDistr < 5){
            info1 = resources.getString(R.string.stat_avgmissingtempdistr_out_c);
        }
        else if(avgMissingTempDistr < 9){
            info1 = resources.getString(R.string.stat_avgmissingtempdistr_out_d);
        }
        else{
            info1 = resources.getString(R.string.stat_avgmissingtempdistr_out_e);
        }
        // Add note in contraceptive mode if too many lost values
        if(usage.equals("contraception")) {
            // In contraception mode, an average above 6 appends an extra warning below the band
            // text.
            if(avgMissingTempDistr > 6) {
                info1 += "\n\n";
                info1 += resources.getString(R.string.stat_avgmissingtempdistr_out_f);
            }
        }
        value1 = di.format(avgMissingTempDistr) + " " + resources.getString(R.string.stats_days);
        tv1.setText(value1);
        tv2.setText(info1);



        tv1 = (TextView)findViewById(R.id.stat_avgzervixschleimeintrag_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avgzervixschleimeintrag_info_id);
        // Bands: exactly 0, below 4, below 8, below 20, and 20 or more days with entries.
        if(avgCervixMucus == 0){
            info1 = resources.getString(R.string.stat_avgzervixschleimeintrag_out_a);
        }
        else if(avgCervixMucus < 4){
            info1 = resources.getString(R.string.stat_avgzervixschleimeintrag_out_b);
        }
        else if(avgCervixMucus < 8){
            info1 = resources.getString(R.string.stat_avgzervixschleimeintrag_out_c);
        }
        else if(avgCervixMucus < 20){
            info1 = resources.getString(R.string.stat_avgzervixschleimeintrag_out_d);
        }
        else{
            info1 = resources.getString(R.string.stat_avgzervixschleimeintrag_out_e);
        }
        // Add note in contraceptive mode if too little values
        if(usage.equals("contraception")) {
            // Any average below 10 adds the note, so it stacks on top of bands a, b, c and part of
            // d.
            if(avgCervixMucus < 10) {
                info1 += "\n\n";
                info1 += resources.getString(R.string.stat_avgzervixschleimeintrag_out_f);
            }
        }
        value1 = di.format(avgCervixMucus) + " " + resources.getString(R.string.stats_days);
        tv1.setText(value1);
        tv2.setText(info1);

        tv1 = (TextView)findViewById(R.id.stat_avgphase_avgtempdiff_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avgphase_avgtempdiff_info_id);
        // Limits scale with LadyCycle.temperatureStep. If the step were 0.05, below 0.0375 gives
        // a, below 0.075 gives b, and anything higher gives c.
        if(avgPhaseTempDiff < LadyCycle.temperatureStep * 0.75){
            info1 = resources.getString(R.string.stat_avgphase_avgtempdiff_out_a);
        }
        else if(avgPhaseTempDiff < LadyCycle.temperatureStep * 1.5){
            info1 = resources.getString(R.string.stat_avgphase_avgtempdiff_out_b);
        }
        else{
            info1 = resources.getString(R.string.stat_avgphase_avgtempdiff_out_c);
        }
        value1 = df.format(avgPhaseTempDiff) + degreeUnit;
        tv1.setText(value1);
        tv2.setText(info1);


        tv1 = (TextView)findViewById(R.id.stat_avgmesszeit_out_id);
        tv2 = (TextView)findViewById(R.id.stat_avgmesszeit_info_id);
        // Bands on the spread of measuring time in minutes: below 30, below 60, below 120, and 120
        // or more.
        if(sdMeasureTime < 30){
            info1 = resources.getString(R.string.stat_avgmesszeit_out_a);
        }
        else if(sdMeasureTime < 60){
            info1 = resources.getString(R.string.stat_avgmesszeit_out_b);
        }
        else if(sdMeasureTime < 120){
            info1 = resources.getString(R.string.stat_avgmesszeit_out_c);
        }
        else{
            info1 = resources.getString(R.string.stat_avgmesszeit_out_d);
        }
        // Both parts are truncated, not rounded: 425.7 minutes gives 7 hours and 5 minutes, shown
        // as "07:05".
        int hours = (int) (avgMeasureTimeMinutes / 60);
        int minutes = (int) (avgMeasureTimeMinutes - (hours * 60));
        value1 = padTwoDigits(hours) + ":" + padTwoDigits(minutes);
        // The SD is truncated to whole minutes, so 45.9 shows as "45 Min SD".
        value1 += " (" + (int) sdMeasureTime + " Min SD)";
        tv1.setText(value1);
        tv2.setText(info1);


        tv1 = (TextView)findViewById(R.id.stat_avgweight_out_id);
        value1 = "";
        // Numbering follows the array index even when entries are skipped, so {0, 61.25} yields
        // one line labelled cycle 2. Each line ends with a newline.
        if(cycleWeights != null) {
            for(int i = 0; i < cycleWeights.length; i++) {
                if(cycleWeights[i] != 0) {
                    value1 += resources.getString(R.string.analyse_cycle_prefix) + " ";
                    value1 += (i + 1) + ": ";
                    value1 += df.format(cycleWeights[i]) + " " + LadyCycle.weightUnit;
                    value1 += "\n";
                }
            }
        }
        tv1.setText(value1);

        // If no data, then hide respective elements
        if(hasNoData) {
            View view = findViewById(R.id.stat_avgtempcycle_rellayout_id);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.stat_avgtempluteal_rellayout_id);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.stat_avgtempfollicle_rellayout_id);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.stat_avgfolliclength_rellayout_id);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.stat_avglutealength_rellayout_id);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.stat_avgphase_avgtempdiff_rellayout_id);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.stat_avgovulationday_rellayout_id);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.stat_avgmissingtempdistr_rellayout_id);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.stat_avgmesszeit_rellayout_id);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.stat_avgmissingvalue_rellayout_id);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a leading zero to values below 10, so 7 becomes "07" while 12 stays "12".
     */
    private static String padTwoDigits(final int num) {
        return (num >= 10) ? String.valueOf(num) : "0" + String.valueOf(num);
    }
}
