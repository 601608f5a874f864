/*
 * Shows the main page for the current cycle and routes touches on the page to the other screens.
 * onCreateView inflates mainpage_view and attaches touchListener to the root view; onResume then
 * redraws the woman logo, the status icons and texts of the current cycle, the predicted-period
 * line, the pregnancy block and the grass image. All state is read from static fields of LadyCycle
 * and from LadyCycle.database, so the page only reflects changes made elsewhere once onResume, or
 * a caller of refreshCycleView, runs again. The refresh methods look views up through getView(),
 * so they need the layout from onCreateView.
 */
package ch.belvanor.ladycycle.ui.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.cycle.CycleModel;
import ch.belvanor.ladycycle.cycle.Day;
import ch.belvanor.ladycycle.activity.CycleDisplay;
import ch.belvanor.ladycycle.activity.DataEntryForm;
import ch.belvanor.ladycycle.activity.DataEntryFormAdvanced;
import ch.belvanor.ladycycle.activity.PremiumActivity;
import ch.belvanor.ladycycle.activity.LCCalendar;
import ch.belvanor.ladycycle.helper.MenuActions;

public class MainPageFragment extends Fragment {


    /**
     * Empty public constructor, as the Android framework needs one to recreate the fragment on its
     * own, for example after a configuration change.
     */
    public MainPageFragment(){
    }

    /**
     * Runs each time the fragment comes back to the foreground, so entries made in the data entry,
     * calendar or settings screens show up on return. The cycle view is refreshed before the
     * grass.
     */
    @Override
    public void onResume(){

        super.onResume();
        refreshCycleView();
        refreshGrass();

    }

    /**
     * MenuActions handler with four actions, including showPremium, which touchListener does not
     * override.
     */
    private MenuActions mainMenuListener = new MenuActions(){

        /** open cycle display **/
        @Override
        public void showCycle(){

            // Without any stored cycle, the cycle display is not opened and a long toast with the
            // nocycles text is shown instead.
            if( LadyCycle.database.hasCycles() ) {

                Intent j = new Intent(getActivity(), CycleDisplay.class);
                // Fade-in enter animation; 0 as the exit resource means the current screen gets no
                // exit animation.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.abc_fade_in, 0);
                startActivity(j, options.toBundle());

            }else{
                Toast.makeText( getContext() , getResources().getString(R.string.nocycles) , Toast.LENGTH_LONG).show();
            }

        }

        /** open data entry form **/
        @Override
        public void showDataEntry(){

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPreferences.getString("usage", "fertility");

            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.abc_fade_in, 0);

            // Each preference falls back to a default computed by LadyCycle from the same
            // preferences when the key is absent. The basic form wins when both are true; when
            // both are false, nothing is opened.
            boolean show_form_basic = sharedPreferences.getBoolean("show_basic_form", LadyCycle.defaultShowBasicForm(sharedPreferences));
            boolean show_form_advanced = sharedPreferences.getBoolean("show_advanced_form", LadyCycle.defaultShowAdvancedForm(sharedPreferences));

            if( show_form_basic ) {

                Intent j = new Intent(getActivity(), DataEntryForm.class);
                startActivity(j, options.toBundle());

            }else if( show_form_advanced ){

                Intent j = new Intent(getActivity(), DataEntryFormAdvanced.class);
                startActivity(j, options.toBundle());

            }


        }

        /** open calendar view **/
        @Override
        public void showCalendar(){

            if( LadyCycle.database.hasCycles() ) {

                Intent j = new Intent(getActivity(), LCCalendar.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.abc_fade_in, 0);
                startActivity(j, options.toBundle());

            }else{
                Toast.makeText( getContext() , getResources().getString(R.string.nocycles) , Toast.LENGTH_LONG).show();
            }

        }


        @Override
        public void showPremium() {

            // Opens the premium screen without the fade animation and passes "activity" =
            // "premium" in the extras bundle.
            Intent touchswitch = new Intent(getActivity(), PremiumActivity.class);
            Bundle tempData = new Bundle();
            tempData.putString("activity", "premium");
            touchswitch.putExtras(tempData);
            startActivity(touchswitch);

        }
    };


    /**
     * Listener attached to the root view in onCreateView and to the woman logo in
     * refreshWomanLogo; setOnTouchListener accepting it means MenuActions is a
     * View.OnTouchListener. Its three actions repeat those of mainMenuListener.
     */
    private MenuActions touchListener = new MenuActions(){

        /** open cycle display **/
        @Override
        public void showCycle(){

            if( LadyCycle.database.hasCycles() ) {

                Intent j = new Intent(getActivity(), CycleDisplay.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.abc_fade_in, 0);
                startActivity(j, options.toBundle());

            }else{
                Toast.makeText( getContext() , getResources().getString(R.string.nocycles) , Toast.LENGTH_LONG).show();
            }

        }

        /** open data entry form **/
        @Override
        public void showDataEntry(){

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPreferences.getString("usage", "fertility");

            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.abc_fade_in, 0);

            boolean show_form_basic = sharedPreferences.getBoolean("show_basic_form", LadyCycle.defaultShowBasicForm(sharedPreferences));
            boolean show_form_advanced = sharedPreferences.getBoolean("show_advanced_form", LadyCycle.defaultShowAdvancedForm(sharedPreferences));

            if( show_form_basic ) {

                Intent j = new Intent(getActivity(), DataEntryForm.class);
                startActivity(j, options.toBundle());

            }else if( show_form_advanced ){

                Intent j = new Intent(getActivity(), DataEntryFormAdvanced.class);
                startActivity(j, options.toBundle());

            }


        }

        /** open calendar view **/
        @Override
        public void showCalendar(){

            if( LadyCycle.database.hasCycles() ) {

                Intent j = new Intent(getActivity(), LCCalendar.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.abc_fade_in, 0);
                startActivity(j, options.toBundle());

            }else{
                Toast.makeText( getContext() , getResources().getString(R.string.nocycles) , Toast.LENGTH_LONG).show();
            }

        }
    };


    /**
     * Calls getView() with no null check, so it can only run once onCreateView has returned the
     * layout. INVISIBLE hides the grass but keeps its space in the layout, unlike GONE.
     */
    public void refreshGrass(){

        ImageView grass = (ImageView) getView().findViewById(R.id.grass);
        if( LadyCycle.showGrass ){
            grass.setVisibility(View.VISIBLE);
        }else{
            grass.setVisibility(View.INVISIBLE);
        }

    }


    //MAIN CYCLE VIEW
    public void refreshCycleView() {

        // The redraw is skipped while LadyCycle reports loading or updating, and when the fragment
        // has no view yet or any more. In those cases every view keeps what it showed before.
        if (LadyCycle.isLoading == false && LadyCycle.isUpdating == false && getView() != null) {

            // The logo is redrawn even when no cycle can be read further down.
            refreshWomanLogo();

            int qualityResId = -1;

            CycleModel cycle = null;
            if (LadyCycle.database != null) {

                // The current cycle is fetched first and updateCycleInfo is called afterwards. If
                // the database is null or returns no cycle, everything below is skipped and the
                // old texts and icons stay on screen.
                cycle = LadyCycle.database.getCycle(LadyCycle.database.getCurrentCycleIndex());
                LadyCycle.database.updateCycleInfo();

            }

            if (cycle != null) {

                Resources res = getResources();
                // The font is loaded from the assets on every refresh, whether or not
                // useCustomFont will apply it.
                Typeface typeface_italic = Typeface.createFromAsset(getActivity().getAssets(), "fonts/texgyrechorus-mediumitalic.otf"); // Custom font is stored under the assets folder.

                TextView tempTextView = null;

                // All icons and texts below show the state of the cycle's last recorded day.
                Day lastDay = cycle.getLastDay();

                tempTextView = (TextView) getView().findViewById(R.id.cyclenr);
                // The cycle index is zero-based and shown one-based: index 0 is displayed as the
                // mainpage_cycle text followed by 1.
                tempTextView.setText(res.getString(R.string.mainpage_cycle) + " " + (LadyCycle.database.getCurrentCycleIndex() + 1));
                if( LadyCycle.useCustomFont ) {
                    tempTextView.setTypeface(typeface_italic);
                }

                tempTextView = (TextView) getView().findViewById(R.id.main_cycle_duration);
                tempTextView.setText(res.getString(R.string.mainpage_day) + " " + cycle.getDayTotal());
                if( LadyCycle.useCustomFont ) {
                    tempTextView.setTypeface(typeface_italic);
                }

                ImageView tempImageView = (ImageView) getView().findViewById(R.id.image_drop);
                // Each marker is visible when its field of the last day is above 0; GONE collapses
                // its space so the remaining icons close up.
                if (lastDay.period > 0) {
                    tempImageView.setVisibility(View.VISIBLE);
                } else {
                    tempImageView.setVisibility(View.GONE);
                }
                tempImageView = (ImageView) getView().findViewById(R.id.image_dropbrown);
                if (lastDay.interBleeding > 0) {
                    tempImageView.setVisibility(View.VISIBLE);
                } else {
                    tempImageView.setVisibility(View.GONE);
                }
                tempImageView = (ImageView) getView().findViewById(R.id.image_dropbrowly);
                if (lastDay.spotting > 0) {
                    tempImageView.setVisibility(View.VISIBLE);
                } else {
                    tempImageView.setVisibility(View.GONE);
                }
                tempImageView = (ImageView) getView().findViewById(R.id.image_heart);
                // Values 0 and 1 hide the heart, 2 shows heart2, and 3 or more show the heart
                // drawable.
                if (lastDay.gv > 1) {

                    if( lastDay.gv == 2 ) {
                        tempImageView.setVisibility(View.VISIBLE);
                        tempImageView.setImageResource(R.drawable.heart2);
                    }else{
                        tempImageView.setImageResource(R.drawable.heart);
                        tempImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    tempImageView.setVisibility(View.GONE);
                }
                tempImageView = (ImageView) getView().findViewById(R.id.image_ovulation);
                if (lastDay.ovulation > 0) {
                    tempImageView.setVisibility(View.VISIBLE);
                } else {
                    tempImageView.setVisibility(View.GONE);
                }
                tempImageView = (ImageView) getView().findViewById(R.id.image_ovulation_predicted);
                // Method 2 always hides the predicted-ovulation mark. Otherwise it shows only when
                // the database flags the last day's date as a predicted ovulation day,
                // cycle.predictOvulationIndex() returns -1 and the app is not in pregnancy usage.
                if( LadyCycle.ovulationCalculationMethod == 2 ) {
                    //hide ovu marks
                    tempImageView.setVisibility(View.GONE);
                }else if ( LadyCycle.database.isPredictedOvulationDay( lastDay.getDate() )) {
                    //display flash for ovulation prediction only if there is no predicted cycle
                    if( cycle.predictOvulationIndex() == -1 ){
                        if( LadyCycle.pregnancyUsage ){
                            tempImageView.setVisibility(View.GONE);
                        }else {
                            tempImageView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        tempImageView.setVisibility(View.GONE);
                    }
                } else {
                    tempImageView.setVisibility(View.GONE);
                }

                //temperature and time
                tempTextView = (TextView) getView().findViewById(R.id.temp_and_time);
                if( LadyCycle.useCustomFont ) {
                    tempTextView.setTypeface(typeface_italic);
                }
                // A temperature of 0 or less is treated as not entered and hides the line. The
                // number is printed as stored; useCelsius only picks the unit suffix, and a null
                // time text becomes an empty string.
                if( lastDay.getTemperature() > 0 ) {

                    tempTextView.setVisibility(View.VISIBLE);
                    if( LadyCycle.useCelsius ) {
                        tempTextView.setText( "" + lastDay.getTemperature() + "°C  " + (lastDay.getTimeText() == null ? "" : lastDay.getTimeText()) );
                    }else{
                        tempTextView.setText( "" + lastDay.getTemperature() + "°F  " + (lastDay.getTimeText() == null ? "" : lastDay.getTimeText()) );
                    }

                }else {
                    tempTextView.setVisibility(View.GONE);
                }

                //zervix quality string
                TextView zervixQualityString = (TextView) getView().findViewById(R.id.zervixquali_string);
                if( LadyCycle.useCustomFont ) {
                    zervixQualityString.setTypeface(typeface_italic);
                }
                // The helper returns -1 when no mucus text applies, and the line is then hidden.
                qualityResId = zervixQualityResId(lastDay.mucusSensation , lastDay.mucusAppearance , lastDay.isLowerZervixQuality , lastDay.cervixExcluded );
                if( qualityResId != -1 ) {

                    zervixQualityString.setText( getResources().getString(qualityResId ) );
                    zervixQualityString.setVisibility(View.VISIBLE);

                }else{
                    zervixQualityString.setVisibility(View.GONE);
                }

                //expecting mens about now
                RelativeLayout predictedmensarea = (RelativeLayout) getView().findViewById(R.id.predicted_mens);
                // The area shows only outside pregnancy usage and only when marks are not required
                // or the cycle has them. The single & evaluates hasCycleMarks() even when
                // requireCycleMarks is false.
                if( (LadyCycle.pregnancyUsage == false) && ( (LadyCycle.requireCycleMarks & cycle.hasCycleMarks()) || LadyCycle.requireCycleMarks == false ) ){
                    predictedmensarea.setVisibility(View.VISIBLE);

                    tempTextView = (TextView) getView().findViewById(R.id.main_cycle_finished);
                    if( LadyCycle.useCustomFont ) {
                        tempTextView.setTypeface(typeface_italic);
                    }
                    tempTextView.setVisibility( View.VISIBLE );
                    tempImageView = (ImageView) getView().findViewById(R.id.image_menspred );

                    // Days counted from today to the next expected period. 3 gives mainpage_in, 3
                    // and mainpage_dayst; 1 gives tomorrow, 0 today and -1 yesterday. -5 gives
                    // mainpage_overdue followed by 5 through Math.abs. The image is shown in every
                    // case.
                    int daysLeftToReferenceStart = LadyCycle.database.getDaysToNextMens();

                    if( daysLeftToReferenceStart > 0 ){
                        if( daysLeftToReferenceStart == 1 ){
                            tempTextView.setText( res.getString( R.string.mainpage_expected_tomorrow) );
                        }else{
                            tempTextView.setText( res.getString(R.string.mainpage_in) + " " + String.valueOf(daysLeftToReferenceStart) + " " + res.getString( R.string.mainpage_dayst) );
                        }
                        tempImageView.setVisibility( View.VISIBLE );
                    }else {
                        if( daysLeftToReferenceStart == 0 ){
                            tempTextView.setText( res.getString( R.string.mainpage_expected_today) );
                        }else if( daysLeftToReferenceStart == -1 ){
                            tempTextView.setText( res.getString( R.string.mainpage_expected_yesterday) );
                        }else{
                            tempTextView.setText( res.getString( R.string.mainpage_overdue) + " " + String.valueOf(Math.abs(daysLeftToReferenceStart)) + " " + res.getString( R.string.mainpage_dayst) );
                        }
                        tempImageView.setVisibility( View.VISIBLE );
                    }


                }else{
                    predictedmensarea.setVisibility(View.GONE);
                }

                //pregnancy information
                LinearLayout pregnancy_info_layout = (LinearLayout) getView().findViewById(R.id.pregnancy_info);
                if( LadyCycle.pregnancyUsage ){

                    pregnancy_info_layout.setVisibility(View.VISIBLE);

                    //pregnancy_conception
                    TextView tempTextview_conception = null;
                    tempTextview_conception = (TextView) getView().findViewById(R.id.mainpage_pregnancy_conception_id);
                    if( LadyCycle.useCustomFont ) {
                        tempTextview_conception.setTypeface(typeface_italic);
                    }

                    //pregnancy_pregnancyweek
                    TextView tempTextview_pregnancyweek = null;
                    tempTextview_pregnancyweek = (TextView) getView().findViewById(R.id.mainpage_pregnancy_pregnancyweek_id);
                    if( LadyCycle.useCustomFont ) {
                        tempTextview_pregnancyweek.setTypeface(typeface_italic);
                    }

                    //pregnancy_pregnancyweek_mens
                    TextView tempTextview_pregnancyweek_mens = null;
                    tempTextview_pregnancyweek_mens = (TextView) getView().findViewById(R.id.mainpage_pregnancy_pregnancyweek_mens_id);
                    if( LadyCycle.useCustomFont ) {
                        tempTextview_pregnancyweek_mens.setTypeface(typeface_italic);
                    }

                    //pregnancy_pregnancyweek_ovu
                    TextView tempTextview_pregnancyweek_ovu = null;
                    tempTextview_pregnancyweek_ovu = (TextView) getView().findViewById(R.id.mainpage_pregnancy_pregnancyweek_ovu_id);
                    if( LadyCycle.useCustomFont ) {
                        tempTextview_pregnancyweek_ovu.setTypeface(typeface_italic);
                    }

                    //pregnancy_estimatedday
                    TextView tempTextview_estimatedbabyday = null;
                    tempTextview_estimatedbabyday = (TextView) getView().findViewById(R.id.mainpage_pregnancy_estimatedbabyday_id);
                    if( LadyCycle.useCustomFont ) {
                        tempTextview_estimatedbabyday.setTypeface(typeface_italic);
                    }

                    // -1 from either getter marks a missing value and leaves the matching week at
                    // -1 and its text empty.
                    int dateMens = cycle.getDayTotal();
                    int dateOvu = cycle.getDaysLeft();
                    int weekFromMens = -1;
                    int weekFromOvu = -1;
                    String daysFromMens = "";
                    String daysFromOvu = "";

                    if( dateMens != -1 ){

                        double tempD = dateMens;
                        tempD = tempD / 7;
                        // Week number rounds up and the text rounds down. For 45 days, 45/7 is
                        // 6.43, so the week becomes 7 while the text starts "6W ". For 42 days
                        // both give 6. Since dateMens / 7 is already integer division, Math.floor
                        // changes nothing. The unit letter is the first character of
                        // mainpage_pregnancy_day.
                        weekFromMens = (int) Math.ceil( tempD );
                        daysFromMens = res.getString(R.string.mainpage_pregnancy_pregnancyweek_frommens) + "\n" + (int) Math.floor( dateMens / 7 ) + "W " + LadyCycle.modulo( dateMens , 7 ) + res.getString(R.string.mainpage_pregnancy_day).charAt(0);
                    }

                    if( dateOvu != -1 ){
                        double tempD = dateOvu;
                        tempD = tempD / 7;
                        // Same rounding as for dateMens, applied to the count from
                        // cycle.getDaysLeft().
                        weekFromOvu = (int) Math.ceil( tempD );
                        daysFromOvu = res.getString(R.string.mainpage_pregnancy_pregnancyweek_fromovu) + "\n" + (int) Math.floor( dateOvu / 7 ) + "W " + LadyCycle.modulo( dateOvu , 7 ) + res.getString(R.string.mainpage_pregnancy_day).charAt(0);
                    }

                    // If either count is missing, the whole pregnancy block is hidden even in
                    // pregnancy usage, so partial information is never shown.
                    if( weekFromMens == -1 || weekFromOvu == -1 ){

                        pregnancy_info_layout.setVisibility( View.GONE );

                    }else{

                        // An empty text from getNextDateText hides the conception line; otherwise
                        // the label and date are shown on two lines.
                        String txt = cycle.getNextDateText();
                        if( txt.equals("") == false ){
                            tempTextview_conception.setVisibility( View.VISIBLE );
                            tempTextview_conception.setText( res.getString(R.string.mainpage_pregnancy_conception) + "\n" + txt );
                        }else{
                            tempTextview_conception.setVisibility( View.GONE );
                        }

                        // Shows both week numbers as "mens / ovu", for example "7 / 5".
                        tempTextview_pregnancyweek.setText( res.getString(R.string.mainpage_pregnancy_pregnancyweek) + "\n" + String.valueOf(weekFromMens) + " / " + String.valueOf(weekFromOvu) );

                        tempTextview_pregnancyweek_mens.setText( daysFromMens );

                        tempTextview_pregnancyweek_ovu.setText( daysFromOvu );

                        txt = cycle.getPeriodStartText();
                        if( txt.equals("") == false ){
                            tempTextview_estimatedbabyday.setVisibility( View.VISIBLE );
                            // The date is prefixed with "~" to mark it as an estimate.
                            tempTextview_estimatedbabyday.setText( res.getString(R.string.mainpage_pregnancy_estimatedbabyday) + "\n~" + txt );
                    }else{
                            tempTextview_estimatedbabyday.setVisibility( View.GONE );
                        }


                    }

                }else{

                    // Outside pregnancy usage the whole pregnancy block is hidden.
                    pregnancy_info_layout.setVisibility( View.GONE );

                }

            }

        }

    }


    /**
     * Reattaches touchListener on every call, then picks the drawable from pregnancyUsage,
     * logoStyle, plainLogo and fertilityStatus. The early returns skip the final setVisibility, so
     * in those cases the logo keeps whatever visibility it already had.
     */
    public void refreshWomanLogo(){

        ImageView tempImageView01 = (ImageView) getView().findViewById(R.id.womanlogo);
        tempImageView01.setOnTouchListener(touchListener);

        if( LadyCycle.pregnancyUsage ){

            // Both branches set the same drawable, so in pregnancy usage logoStyle makes no
            // difference.
            if( LadyCycle.logoStyle == 4 ){
                tempImageView01.setImageResource( R.drawable.womanlogo_schwanger3 );
            }else{
                //default
                tempImageView01.setImageResource( R.drawable.womanlogo_schwanger3 );
            }
            // Returns before the closing setVisibility call.
            return;

        }else {

            // Styles 1 to 5 each have a plain drawable plus one drawable per fertility status.
            // Status 1 and 4 share a drawable, and any other status falls back to the plain one. A
            // style outside 1 to 5 leaves the current image unchanged but still reaches
            // setVisibility.
            if (LadyCycle.logoStyle == 1) {

                // With plainLogo set the status is ignored and the method returns at once.
                if( LadyCycle.plainLogo ) {
                    tempImageView01.setImageResource(R.drawable.womanlogo1);
                    return;
                }else if( LadyCycle.fertilityStatus == 1 || LadyCycle.fertilityStatus == 4 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo1_unfruchtbar);
                }else if( LadyCycle.fertilityStatus == 2 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo1_fruchtbar);
                }else if( LadyCycle.fertilityStatus == 3 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo1_hochfruchtbar);
                }else {
                    //default
                    tempImageView01.setImageResource(R.drawable.womanlogo1);
                }

            } else if (LadyCycle.logoStyle == 2) {

                if( LadyCycle.plainLogo ) {
                    tempImageView01.setImageResource(R.drawable.womanlogo2);
                    return;
                }else if( LadyCycle.fertilityStatus == 1 || LadyCycle.fertilityStatus == 4 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo2_unfruchtbar);
                }else if( LadyCycle.fertilityStatus == 2 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo2_fruchtbar);
                }else if( LadyCycle.fertilityStatus == 3 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo2_hochfruchtbar);
                }else {
                    //default
                    tempImageView01.setImageResource(R.drawable.womanlogo2);
                }

            } else if (LadyCycle.logoStyle == 3) {

                if( LadyCycle.plainLogo ) {
                    tempImageView01.setImageResource(R.drawable.womanlogo3);
                    return;
                }else if( LadyCycle.fertilityStatus == 1 || LadyCycle.fertilityStatus == 4 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo3_unfruchtbar);
                }else if( LadyCycle.fertilityStatus == 2 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo3_fruchtbar);
                }else if( LadyCycle.fertilityStatus == 3 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo3_hochfruchtbar);
                }else {
                    //default
                    tempImageView01.setImageResource(R.drawable.womanlogo3);
                }

            } else if (LadyCycle.logoStyle == 4) {

                if( LadyCycle.plainLogo ) {
                    tempImageView01.setImageResource(R.drawable.womanlogo42);
                    return;
                }else if( LadyCycle.fertilityStatus == 1 || LadyCycle.fertilityStatus == 4 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo4_unfruchtbar3);
                }else if( LadyCycle.fertilityStatus == 2 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo4_fruchtbar3);
                }else if( LadyCycle.fertilityStatus == 3 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo4_hochfruchtbar3fly);
                }else {
                    // default
                    tempImageView01.setImageResource(R.drawable.womanlogo42);
                }

            } else if (LadyCycle.logoStyle == 5) {

                // Style 5 uses womanlogo5_fruchtbar both for the plain logo and for the default
                // case.
                if( LadyCycle.plainLogo ) {
                    tempImageView01.setImageResource(R.drawable.womanlogo5_fruchtbar);
                    return;
                }else if( LadyCycle.fertilityStatus == 1 || LadyCycle.fertilityStatus == 4 ) {
                    tempImageView01.setImageResource(R.drawable.womanlogo5_unfruchtbar);
                }else if( LadyCycle.fertilityStatus == 2 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo5_fruchtbar);
                }else if( LadyCycle.fertilityStatus == 3 ){
                    tempImageView01.setImageResource(R.drawable.womanlogo5_hochfruchtbar);
                }else {
                    //default
                    tempImageView01.setImageResource(R.drawable.womanlogo5_fruchtbar);
                }
            }
        }


        // Reached only on the non-pregnancy paths where plainLogo is false, including logo styles
        // outside 1 to 5.
        tempImageView01.setVisibility(View.VISIBLE);

    }


    /**
     * Maps the last day's mucus values to a string resource id, or -1 when none applies. The first
     * matching branch wins: sensation 4 with appearance 1 skips the first three tests and returns
     * quality5, or quality45 when intermediate is 1. excluded is only consulted when no sensation
     * or appearance rule matches, so 0 and 0 with excluded 1 return checkcycle_zervixexcluded.
     */
    private int zervixQualityResId( int sensation , int appearance , int intermediate , int excluded   ){

        if( sensation == 1 && appearance == 1){

            return R.string.zervix_quality1;

        }else if( sensation == 2 && appearance == 1){

            return R.string.zervix_quality2;

        }else if( sensation == 3 && appearance == 1){

            return R.string.zervix_quality3;

        }else if( ( sensation == 1 || sensation == 2 ) && appearance == 2){

            // Sensations 1 to 3 with appearance 2 all yield zervix_quality4, across this branch
            // and the next.
            return R.string.zervix_quality4;

        }else if( sensation == 3 && appearance == 2){

            return R.string.zervix_quality4;

        }else if( (sensation == 4 || appearance == 3) ){

            // Appearance 3 with any sensation also ends here; the caller passes
            // isLowerZervixQuality as intermediate.
            if( intermediate == 1 ){

                return R.string.zervix_quality45;

            }else{

                return R.string.zervix_quality5;

            }

        }else{

            if( excluded == 1 ){

                return R.string.checkcycle_zervixexcluded;

            }

        }

        // Reached when nothing matches and excluded is not 1; the caller then hides the text.
        return -1;

    }




    /**
     * The layout is inflated with attachToRoot false, as the fragment's container adds the
     * returned view itself. touchListener on the root turns touches anywhere on the page into menu
     * actions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.mainpage_view, container, false);

        //menu events
        rootView.setOnTouchListener(touchListener);

        return rootView;
    }

}
