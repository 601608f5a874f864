/*
 * Backs a detailed day-entry screen: it loads the Day stored for one calendar date from
 * LadyCycle.database and copies every field into plain int and String members and onto seek bars,
 * check boxes and text inputs. Widget listeners write each user change straight back into those
 * members. saveEntry later reads the members and the text inputs into a ContentValues row, and
 * uses recordId to choose between updateDay and insertDay. The date can change through a date
 * picker dialog or the next and previous buttons, and moveDate saves the shown day first. onCreate
 * has to look up every view and load the label arrays before its closing showEntry call, because
 * showEntry indexes those arrays and writes to those views.
 */
package ch.belvanor.ladycycle.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.cycle.Day;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.DigitLocalizer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DataEntryFormAdvanced extends AppCompatActivity {

    /**
     * Id of the stored row for the shown day, copied from the loaded Day in showEntry; -1 makes
     * saveEntry call insertDay instead of updateDay.
     */
    private int recordId = -1;
    /**
     * dateOutput shows the long date label built in updateDateLabel; timeOutput is the target of
     * updateTimeLabel.
     */
    private TextView dateOutput, timeOutput;
    private CycleDatabase database;
    /**
     * Selected date and time as Calendar field values, so selectedMonth is zero-based: 0 is the
     * first month, and every key built from it adds 1 before padding.
     */
    private int selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute;
    private TextView weightUnitText;
    /**
     * Default shared preferences, read and written by the section toggles, the form info switch
     * and updateDateLabel.
     */
    private SharedPreferences preferences;
    /**
     * Read once in onCreate, with the default "fertility", and written unchanged into every row
     * saveEntry builds.
     */
    private String usage;
    /**
     * Read once in onCreate, with the default "none"; saveEntry stores it and derives the postpill
     * column from it.
     */
    private String specialRule;
    /**
     * Free text and weight inputs; saveEntry reads their current text directly, not the String
     * members below.
     */
    private EditText weightInput, commentInput, bodyOtherInput,
            psychOtherInput, medicationInput;
    /**
     * Filled only in showEntry from the loaded Day before being put into the inputs.
     */
    private String weightText, commentText, bodyOtherText,
            psychOtherText, medicationText;
    /**
     * Cached in onCreate for the string arrays, the weight units and the toast text in saveEntry.
     */
    private Resources resources;

    private TextView moodValueText;
    private SeekBar moodSeekBar;
    private TextView stressLevelValueText;
    private SeekBar stressLevelSeekBar;
    private TextView periodValueText;
    private SeekBar periodSeekBar;
    private TextView interBleedingValueText;
    private SeekBar interBleedingSeekBar;
    private TextView smearBleedingValueText;
    private SeekBar smearBleedingSeekBar;
    private TextView headacheValueText;
    private SeekBar headacheSeekBar;

    private TextView stomachCrampsValueText;
    private SeekBar stomachCrampsSeekBar;
    private TextView otherStomachPainValueText;
    private SeekBar otherStomachPainSeekBar;
    private TextView backPainValueText;
    private SeekBar backPainSeekBar;
    private TextView middlePainValueText;
    private SeekBar middlePainSeekBar;
    private TextView sensitiveBreastsValueText;
    private SeekBar sensitiveBreastsSeekBar;
    private TextView tenseBreastsValueText;
    private SeekBar tenseBreastsSeekBar;
    private TextView breastsStitchValueText;
    private SeekBar breastsStitchSeekBar;
    private TextView tenseLipsValueText;
    private SeekBar tenseLipsSeekBar;
    private TextView otherPainValueText;
    private SeekBar otherPainSeekBar;

    private TextView tiredValueText;
    private SeekBar tiredSeekBar;
    private TextView concentrationValueText;
    private SeekBar concentrationSeekBar;
    private TextView crankinessValueText;
    private SeekBar crankinessSeekBar;
    private TextView depressionValueText;
    private SeekBar depressionSeekBar;
    private TextView moodinessValueText;
    private SeekBar moodinessSeekBar;
    private TextView fearValueText;
    private SeekBar fearSeekBar;
    private TextView nervousnessValueText;
    private SeekBar nervousnessSeekBar;
    private TextView psychOtherValueText;
    private SeekBar psychOtherSeekBar;

    private TextView sexDesireValueText;
    private SeekBar sexDesireSeekBar;
    private TextView ovulationTestValueText;
    private SeekBar ovulationTestSeekBar;
    private TextView pregnancyTestValueText;
    private SeekBar pregnancyTestSeekBar;
    private CheckBox appetiteIncreasedBox;
    private CheckBox appetiteFullBox;
    private CheckBox appetiteDecreasedBox;
    private CheckBox digestWindBox;
    private CheckBox digestQualmBox;
    private CheckBox digestCongestionBox;
    private CheckBox digestDiarrheaBox;
    private CheckBox digestOtherBox;
    private CheckBox bodyHeatWallBox;
    private CheckBox bodySweatBox;
    private CheckBox bodySweatNightBox;
    private CheckBox bodyCirculatoryBox;
    private CheckBox bodySleepBox;
    private CheckBox bodySkinBox;
    private CheckBox bodyWeightIncrBox;
    private CheckBox bodyHeartRaceBox;
    private CheckBox bodyVertigoBox;
    private CheckBox bodyBloodPressIncrBox;
    private CheckBox bodyBloodPressDecrBox;
    private CheckBox bodyOtherBox;

    /**
     * Label arrays loaded in onCreate; each slider value is an index into one of them, so a
     * slider's maximum must not exceed its array's length minus one.
     */
    private String[] moodChoices;
    private String[] stressLevelChoices;
    private String[] strengthChoices;
    private String[] sexDesireChoices;
    private String[] ovulationTestChoices;
    private String[] pregnancyTestChoices;
    private String[] periodChoices;

    /**
     * One int per slider, holding the position that is also an index into that slider's label
     * array; showEntry fills them from the Day and saveEntry stores them unchanged.
     */
    private int periodValue,
            moodValue, stressLevelValue, headacheValue, stomachCrampsValue,
            otherStomachPainValue, backPainValue, middlePainValue,
            sensitiveBreastsValue, tenseBreastsValue, breastsStitchValue,
            tenseLipsValue, otherPainValue,
            tiredValue, concentrationValue, crankinessValue, depressionValue,
            moodinessValue, fearValue, nervousnessValue, psychOtherValue,
            sexDesireValue, ovulationTestValue, pregnancyTestValue;

    /**
     * Intermenstrual bleeding and smear bleeding share periodChoices for their labels.
     */
    private int interBleedingValue = 0;
    private int smearBleedingValue = 0;

    /**
     * Check box states as 0 or 1, kept in step by the click listeners set in onCreate and stored
     * as ints by saveEntry.
     */
    private int appetiteIncreased = 0;
    private int appetiteFull = 0;
    private int appetiteDecreased = 0;
    private int digestWind = 0;
    private int digestQualm = 0;
    private int digestCongestion = 0;
    private int digestDiarrhea = 0;
    private int digestOther = 0;
    private int bodyHeatWall = 0;
    private int bodySweat = 0;
    private int bodySweatNight = 0;
    private int bodyCirculatory = 0;
    private int bodySleep = 0;
    private int bodySkin = 0;
    private int bodyWeightIncr = 0;
    private int bodyHeartRace = 0;
    private int bodyVertigo = 0;
    private int bodyBloodPressIncr = 0;
    private int bodyBloodPressDecr = 0;
    private int bodyOther = 0;

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Stores the picked date, refreshes the label, then loads the Day for the "yyyy-MM-dd" key
        // built from the one-based month, so a pick of month index 3 and day 7 looks up "Y-04-07".
        // The view scrolls to the top before showEntry refills every widget.
        public void onDateSet(DatePicker view, int year, int month, int day) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            updateDateLabel();
            Day record = database.findDay(selectedYear + "-"
                    + padTwoDigits(selectedMonth + 1) + "-" + padTwoDigits(selectedDay));
            scrollToTop();
            showEntry(record);
        }
    };

    // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Keeps the picked hour and minute and shows them through updateTimeLabel; no Day is
        // loaded or saved here.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            selectedHour = hourOfDay;
            selectedMinute = minute;
            updateTimeLabel();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the action bar menu, which holds the item handleDisableFormInfoItem reacts to.
        getMenuInflater().inflate(R.menu.data_entry_form_adv_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow acts like the back button; every other item id goes to
        // handleDisableFormInfoItem, whose result becomes the return value.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return handleDisableFormInfoItem(item);
        }
    }

    /**
     * Returns true only for the form-info menu item and false for any other id, so unknown items
     * count as unhandled.
     */
    private boolean handleDisableFormInfoItem(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.ctx_disableforminfo_adv :
                // Flips the stored "disableforminfo" flag, defaulting to false, and commits it
                // synchronously, because refreshFormInfoIcons reads the same key right after and
                // must see the new value.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("disableforminfo", !preferences.getBoolean("disableforminfo", false));
                editor.commit();
                refreshFormInfoIcons();
                return true;
        }
        return false;
    }

    /**
     * Applies the "disableforminfo" preference to thirteen info icons next to the section titles:
     * when it is true they are hidden and lose their click listeners, otherwise each one opens a
     * help text. Called once from onCreate and again after every menu switch, so each call
     * replaces the listeners set before.
     */
    private void refreshFormInfoIcons() {
        ImageView def_dateadv_title_id_info = (ImageView) findViewById(R.id.def_dateadv_title_id_info);
        ImageView def_blutungen_adv_title_id = (ImageView) findViewById(R.id.def_blutungen_adv_title_id);
        ImageView def_stimmung_title_id_info = (ImageView)
                findViewById(R.id.def_stimmung_title_id_info);
        ImageView def_stresslevel_title_id_info = (ImageView) findViewById(R.id.def_stresslevel_title_id_info);
        ImageView def_sex_desire_title_id_info = (ImageView) findViewById(R.id.def_sex_desire_title_id_info);
        ImageView def_pain_title_id_info = (ImageView) findViewById(R.id.def_pain_title_id_info);
        ImageView def_appetite_title_id_info = (ImageView) findViewById(R.id.def_appetite_title_id_info);
        ImageView def_digest_title_id_info = (ImageView) findViewById(R.id.def_digest_title_id_info);
        ImageView def_body_title_id_info = (ImageView) findViewById(R.id.def_body_title_id_info);
        ImageView def_psych_title_id_info = (ImageView) findViewById(R.id.def_psych_title_id_info);
        ImageView def_medication_title_id_info = (ImageView) findViewById(R.id.def_medication_title_id_info);
        ImageView def_comment_title_id_info = (ImageView) findViewById(R.id.def_comment_title_id_info);
        ImageView def_weight_title_id_info = (ImageView) findViewById(R.id.def_weight_title_id_info);

        // GONE removes the icons from the layout so the titles take the freed space; clearing the
        // listeners leaves no click reaction while hidden.
        if (preferences.getBoolean("disableforminfo", false)) {
            def_dateadv_title_id_info.setOnClickListener(null);
            def_blutungen_adv_title_id.setOnClickListener(null);
            def_stimmung_title_id_info.setOnClickListener(null);
            def_stresslevel_title_id_info.setOnClickListener(null);
            def_sex_desire_title_id_info.setOnClickListener(null);
            def_pain_title_id_info.setOnClickListener(null);
            def_appetite_title_id_info.setOnClickListener(null);
            def_digest_title_id_info.setOnClickListener(null);
            def_body_title_id_info.setOnClickListener(null);
            def_psych_title_id_info.setOnClickListener(null);
            def_medication_title_id_info.setOnClickListener(null);
            def_comment_title_id_info.setOnClickListener(null);
            def_weight_title_id_info.setOnClickListener(null);

            def_dateadv_title_id_info.setVisibility(View.GONE);
            def_blutungen_adv_title_id.setVisibility(View.GONE);
            def_stimmung_title_id_info.setVisibility(View.GONE);
            def_stresslevel_title_id_info.setVisibility(View.GONE);
            def_sex_desire_title_id_info.setVisibility(View.GONE);
            def_pain_title_id_info.setVisibility(View.GONE);
            def_appetite_title_id_info.setVisibility(View.GONE);
            def_digest_title_id_info.setVisibility(View.GONE);
            def_body_title_id_info.setVisibility(View.GONE);
            def_psych_title_id_info.setVisibility(View.GONE);
            def_medication_title_id_info.setVisibility(View.GONE);
            def_comment_title_id_info.setVisibility(View.GONE);
            def_weight_title_id_info.setVisibility(View.GONE);
        } else {
            // Each listener fetches its string resource at click time and passes it to
            // showHelpDialog, which renders it as HTML.
            def_dateadv_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_date_advanced));
                }
            });

            def_blutungen_adv_title_id.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_blutungen));
                }
            });

            def_stimmung_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_stimmung));
                }
            });

            def_stresslevel_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_stresslevel));
                }
            });

            def_sex_desire_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_libido));
                }
            });

            def_pain_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_pain));
                }
            });

            def_appetite_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_appetite));
                }
            });

            def_digest_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_verdauung));
                }
            });

            def_body_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_bodilysympt));
                }
            });

            def_psych_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_psychosymptoms));
                }
            });

            def_medication_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_medication));
                }
            });

            def_comment_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_kommentar));
                }
            });

            def_weight_title_id_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog(getString(R.string.help_weight));
                }
            });

            def_dateadv_title_id_info.setVisibility(View.VISIBLE);
            def_blutungen_adv_title_id.setVisibility(View.VISIBLE);
            def_stimmung_title_id_info.setVisibility(View.VISIBLE);
            def_stresslevel_title_id_info.setVisibility(View.VISIBLE);
            def_sex_desire_title_id_info.setVisibility(View.VISIBLE);
            def_pain_title_id_info.setVisibility(View.VISIBLE);
            def_appetite_title_id_info.setVisibility(View.VISIBLE);
            def_digest_title_id_info.setVisibility(View.VISIBLE);
            def_body_title_id_info.setVisibility(View.VISIBLE);
            def_psych_title_id_info.setVisibility(View.VISIBLE);
            def_medication_title_id_info.setVisibility(View.VISIBLE);
            def_comment_title_id_info.setVisibility(View.VISIBLE);
            def_weight_title_id_info.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the Android layer to create a new dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Id 0 builds a time picker with is24HourView false and id 1 a date picker, both seeded
        // from the selected fields; any other id gives null. Id 1 is requested by the date header
        // set up in onCreate.
        switch (id) {
            case 0:
                return new TimePickerDialog(this, timeSetListener, selectedHour, selectedMinute, false);
            case 1:
                return new DatePickerDialog(this, dateSetListener, selectedYear, selectedMonth, selectedDay);
        }
        return null;
    }

    /**
     * Called by the Android layer when a dialog needs data prepared right before it is shown. This
     * method is guaranteed to be called before the dialog opens, where onCreateDialog() is only
     * called the first time the dialog is opened.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Reseeding here matters after the next and previous buttons, since the cached date dialog
        // would otherwise reopen on the date it was first built with.
        switch (id) {
            case 0:
                ((TimePickerDialog) dialog).updateTime(selectedHour, selectedMinute);
                break;
            case 1:
                ((DatePickerDialog) dialog).updateDate(selectedYear, selectedMonth, selectedDay);
                break;
        }
    }

    /**
     * Copies every value of a non-null Day into the members first, then sets labels, slider
     * positions and check boxes from those members. The date label is rebuilt from the selected
     * fields, not from the record. Stored values outside a label array's range throw
     * ArrayIndexOutOfBoundsException at the matching setText call.
     */
    protected void showEntry(Day record) {
        recordId = record.id;
        updateDateLabel();
        periodValue = record.period;
        stressLevelValue = record.stress;
        moodValue = record.mood;
        headacheValue = record.headache;
        stomachCrampsValue = record.stomachCramps;
        otherStomachPainValue = record.otherStomachPain;
        backPainValue = record.backPain;
        middlePainValue = record.middlePain;
        sensitiveBreastsValue = record.sensitiveBreasts;
        tenseBreastsValue = record.tenseBreasts;
        breastsStitchValue = record.breastStitch;
        tenseLipsValue = record.tenseLips;
        otherPainValue = record.painOtherStrength;
        tiredValue = record.psychTired;
        concentrationValue = record.psychConc;
        crankinessValue = record.psychCrank;
        depressionValue = record.psychDepr;
        moodinessValue = record.psychMoody;
        fearValue = record.psychFear;
        nervousnessValue = record.psychNervous;
        psychOtherValue = record.psychOtherStrength;
        sexDesireValue = record.sexDesire;
        ovulationTestValue = record.ovulationTest;
        pregnancyTestValue = record.pregnancyTest;

        // A stored weight of 0.0 shows as an empty field, matching saveEntry, which turns an empty
        // field into 0; any other value shows as String.valueOf, so 62.5 becomes "62.5".
        if (record.weight == 0.0) {
            weightText = "";
        } else {
            weightText = String.valueOf(record.weight);
        }
        weightInput.setText(weightText);
        bodyOtherText = record.bodyOtherText;
        psychOtherText = record.psychOtherText;
        medicationText = record.medicationText;
        commentText = record.commentAdvText;

        bodyOtherInput.setText(bodyOtherText);
        psychOtherInput.setText(psychOtherText);
        medicationInput.setText(medicationText);
        commentInput.setText(commentText);

        // The Day field spotting feeds smearBleedingValue, which saveEntry stores again under
        // "schmierblutung".
        interBleedingValue = record.interBleeding;
        smearBleedingValue = record.spotting;
        appetiteIncreased = record.appetiteIncreased;
        appetiteFull = record.appetiteFull;
        appetiteDecreased = record.appetiteDecreased;
        digestWind = record.digestWind;
        digestQualm = record.digestQualm;
        digestCongestion = record.digestCongestion;
        digestDiarrhea = record.digestDiarrhea;
        digestOther = record.digestOtherStrength;
        bodyHeatWall = record.bodyHeatWall;
        bodySweat = record.bodySweat;
        bodySweatNight = record.bodySweatNight;
        bodyCirculatory = record.bodyCirculatoryDist;
        bodySleep = record.bodySleep;
        bodySkin = record.bodySkin;
        bodyWeightIncr = record.bodyWeightIncr;
        bodyHeartRace = record.bodyHeartRace;
        bodyVertigo = record.bodyVertigo;
        bodyBloodPressIncr = record.bodyBloodPressIncr;
        bodyBloodPressDecr = record.bodyBloodPressDecr;
        bodyOther = record.bodyOtherStrength;

        // The bleeding rows all use periodChoices, the pain and psych rows share strengthChoices,
        // and the rest use their own arrays.
        periodValueText.setText(periodChoices[periodValue]);
        interBleedingValueText.setText(periodChoices[interBleedingValue]);
        smearBleedingValueText.setText(periodChoices[smearBleedingValue]);
        moodValueText.setText(moodChoices[moodValue]);
        stressLevelValueText.setText(stressLevelChoices[stressLevelValue]);
        headacheValueText.setText(strengthChoices[headacheValue]);
        stomachCrampsValueText.setText(strengthChoices[stomachCrampsValue]);
        otherStomachPainValueText.setText(strengthChoices[otherStomachPainValue]);
        backPainValueText.setText(strengthChoices[backPainValue]);
        middlePainValueText.setText(strengthChoices[middlePainValue]);
        sensitiveBreastsValueText.setText(strengthChoices[sensitiveBreastsValue]);
        tenseBreastsValueText.setText(strengthChoices[tenseBreastsValue]);
        breastsStitchValueText.setText(strengthChoices[breastsStitchValue]);
        tenseLipsValueText.setText(strengthChoices[tenseLipsValue]);
        otherPainValueText.setText(strengthChoices[otherPainValue]);
        tiredValueText.setText(strengthChoices[tiredValue]);
        concentrationValueText.setText(strengthChoices[concentrationValue]);
        crankinessValueText.setText(strengthChoices[crankinessValue]);
        depressionValueText.setText(strengthChoices[depressionValue]);
        moodinessValueText.setText(strengthChoices[moodinessValue]);
        fearValueText.setText(strengthChoices[fearValue]);
        nervousnessValueText.setText(strengthChoices[nervousnessValue]);
        psychOtherValueText.setText(strengthChoices[psychOtherValue]);
        sexDesireValueText.setText(sexDesireChoices[sexDesireValue]);
        ovulationTestValueText.setText(ovulationTestChoices[ovulationTestValue]);
        pregnancyTestValueText.setText(pregnancyTestChoices[pregnancyTestValue]);

        // setProgress runs each slider's onProgressChanged with fromUser false once the listeners
        // are set; that writes the same value back and sets the same label again. A SeekBar also
        // clamps the value to its own range.
        periodSeekBar.setProgress(periodValue);
        interBleedingSeekBar.setProgress(interBleedingValue);
        smearBleedingSeekBar.setProgress(smearBleedingValue);
        moodSeekBar.setProgress(moodValue);
        stressLevelSeekBar.setProgress(stressLevelValue);
        headacheSeekBar.setProgress(headacheValue);
        stomachCrampsSeekBar.setProgress(stomachCrampsValue);
        otherStomachPainSeekBar.setProgress(otherStomachPainValue);
        backPainSeekBar.setProgress(backPainValue);
        middlePainSeekBar.setProgress(middlePainValue);
        sensitiveBreastsSeekBar.setProgress(sensitiveBreastsValue);
        tenseBreastsSeekBar.setProgress(tenseBreastsValue);
        breastsStitchSeekBar.setProgress(breastsStitchValue);
        tenseLipsSeekBar.setProgress(tenseLipsValue);
        otherPainSeekBar.setProgress(otherPainValue);
        tiredSeekBar.setProgress(tiredValue);
        concentrationSeekBar.setProgress(concentrationValue);
        crankinessSeekBar.setProgress(crankinessValue);
        depressionSeekBar.setProgress(depressionValue);
        moodinessSeekBar.setProgress(moodinessValue);
        fearSeekBar.setProgress(fearValue);
        nervousnessSeekBar.setProgress(nervousnessValue);
        psychOtherSeekBar.setProgress(psychOtherValue);
        sexDesireSeekBar.setProgress(sexDesireValue);
        ovulationTestSeekBar.setProgress(ovulationTestValue);
        pregnancyTestSeekBar.setProgress(pregnancyTestValue);

        // setChecked does not call the OnClickListeners set in onCreate, which is why the int
        // members were copied from the record above instead of being derived from the boxes.
        appetiteIncreasedBox.setChecked(appetiteIncreased != 0);
        appetiteFullBox.setChecked(appetiteFull != 0);
        appetiteDecreasedBox.setChecked(appetiteDecreased != 0);
        digestWindBox.setChecked(digestWind != 0);
        digestQualmBox.setChecked(digestQualm != 0);
        digestCongestionBox.setChecked(digestCongestion != 0);
        digestDiarrheaBox.setChecked(digestDiarrhea != 0);
        digestOtherBox.setChecked(digestOther != 0);
        bodyHeatWallBox.setChecked(bodyHeatWall != 0);
        bodySweatBox.setChecked(bodySweat != 0);
        bodySweatNightBox.setChecked(bodySweatNight != 0);
        bodyCirculatoryBox.setChecked(bodyCirculatory != 0);
        bodySleepBox.setChecked(bodySleep != 0);
        bodySkinBox.setChecked(bodySkin != 0);
        bodyWeightIncrBox.setChecked(bodyWeightIncr != 0);
        bodyHeartRaceBox.setChecked(bodyHeartRace != 0);
        bodyVertigoBox.setChecked(bodyVertigo != 0);
        bodyBloodPressIncrBox.setChecked(bodyBloodPressIncr != 0);
        bodyBloodPressDecrBox.setChecked(bodyBloodPressDecr != 0);
        bodyOtherBox.setChecked(bodyOther != 0);
    }

    /**
     * Connects one section's toggle, body and heading: checked means collapsed, and each user
     * toggle animates the body and stores 1 or 0 under prefKey. A missing key reads as 1, so
     * sections start collapsed. The initial sync passes a null key so it writes nothing itself,
     * but the listener is already set, so a setChecked that changes state also fires it and stores
     * the same value again.
     */
    private void bindCollapsibleSection(int toggleId, final int formsId, int headingId, final String prefKey) {
        final ToggleButton toggle = (ToggleButton) findViewById(toggleId);
        toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
            if (isChecked) collapseSection(findViewById(formsId), prefKey);
            else expandSection(findViewById(formsId), prefKey);
        }});

        // Sync with stored value
        if (preferences.getInt(prefKey, 1) == 1) {
            collapseSection(findViewById(formsId), null);
            toggle.setChecked(true);
        } else {
            expandSection(findViewById(formsId), null);
            toggle.setChecked(false);
        }

        // also react to clicks on textheading
        RelativeLayout heading = (RelativeLayout) findViewById(headingId);
        // A heading click runs toggle.toggle, which goes through the same listener as a click on
        // the toggle.
        heading.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggle.toggle();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume through the support action bar.
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setTitle(R.string.def_adv_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        setTheme(LadyCycle.getThemeStyle());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_entry_form_advanced);

        // The back arrow drawable is tinted with LadyCycle.textColor; SRC_ATOP paints the color
        // only where the drawable is opaque, keeping its shape.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.backvector_white, getApplicationContext().getTheme());
        drawable.setColorFilter(LadyCycle.textColor, PorterDuff.Mode.SRC_ATOP);
        this.getSupportActionBar().setHomeAsUpIndicator(drawable);
        this.getSupportActionBar().setElevation(0);

        // Without a database the activity closes before any view lookup; the later methods call
        // database without further checks.
        database = LadyCycle.database;
        if (database == null) {
            this.finish();
            return;
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        resources = getResources();

        usage = preferences.getString("usage", "fertility");
        specialRule = preferences.getString("specialrule", "none");

        weightUnitText = (TextView) findViewById(R.id.def_weight_unit_id);
        String[] weightarray = resources.getStringArray(R.array.pref_weightunit_entries);
        // The weight unit is stored as a string index into pref_weightunit_entries, so "0" picks
        // the first entry; the leading space separates the unit from the number next to it.
        int selectedweightunit = Integer.parseInt(preferences.getString("weightunit", "0"));
        weightUnitText.setText(" " + weightarray[selectedweightunit]);

        dateOutput = (TextView) findViewById(R.id.def_dateadv_title_out_id);
        // The label arrays must be ready before showEntry and before the first slider callback,
        // since both index them.
        moodChoices = resources.getStringArray(R.array.def_stimmung_choices);
        stressLevelChoices = resources.getStringArray(R.array.def_stresslevel_choices);
        strengthChoices = resources.getStringArray(R.array.def_strength_choices);
        sexDesireChoices = resources.getStringArray(R.array.def_sex_desire_choices);
        ovulationTestChoices = resources.getStringArray(R.array.def_ovulationtest_choices);
        pregnancyTestChoices = resources.getStringArray(R.array.def_schwangerschafttest_choices);
        periodChoices = resources.getStringArray(R.array.def_periode_choices);

        moodValueText = (TextView) findViewById(R.id.def_stimmung_title_out_id);
        moodSeekBar = (SeekBar) findViewById(R.id.def_stimmung_seekbar_id);
        stressLevelValueText = (TextView) findViewById(R.id.def_stresslevel_title_out_id);
        stressLevelSeekBar = (SeekBar) findViewById(R.id.def_stresslevel_seekbar_id);
        periodValueText = (TextView) findViewById(R.id.defadv_periode_title_out_id);
        periodSeekBar = (SeekBar) findViewById(R.id.def_periode_seekbaradv_id);
        interBleedingValueText = (TextView) findViewById(R.id.defadv_zwischenblutung_title_out_id);
        interBleedingSeekBar = (SeekBar) findViewById(R.id.def_zwischenblutung_seekbaradv_id);
        smearBleedingValueText = (TextView) findViewById(R.id.defadv_schmierblutung_title_out_id);
        smearBleedingSeekBar = (SeekBar) findViewById(R.id.def_schmierblutungadv_seekbaradv_id);
        headacheValueText = (TextView) findViewById(R.id.def_pain_headache_eletitle_out_id);
        headacheSeekBar = (SeekBar) findViewById(R.id.def_pain_headache_eletitle_seekbar_id);
        stomachCrampsValueText = (TextView) findViewById(R.id.def_pain_stomachcramps_eletitle_out_id);
        stomachCrampsSeekBar = (SeekBar) findViewById(R.id.def_pain_stomachcramps_eletitle_seekbar_id);
        otherStomachPainValueText = (TextView) findViewById(R.id.def_pain_otherstomachpain_eletitle_out_id);
        otherStomachPainSeekBar = (SeekBar) findViewById(R.id.def_pain_otherstomachpain_eletitle_seekbar_id);
        backPainValueText = (TextView) findViewById(R.id.def_pain_backpain_eletitle_out_id);
        backPainSeekBar = (SeekBar) findViewById(R.id.def_pain_backpain_eletitle_seekbar_id);
        middlePainValueText = (TextView) findViewById(R.id.def_pain_middlepain_eletitle_out_id);
        middlePainSeekBar = (SeekBar) findViewById(R.id.def_pain_middlepain_eletitle_seekbar_id);
        sensitiveBreastsValueText = (TextView) findViewById(R.id.def_pain_sensitivebreasts_eletitle_out_id);
        sensitiveBreastsSeekBar = (SeekBar) findViewById(R.id.def_pain_sensitivebreasts_eletitle_seekbar_id);
        tenseBreastsValueText = (TextView) findViewById(R.id.def_pain_tensebreasts_eletitle_out_id);
        tenseBreastsSeekBar = (SeekBar) findViewById(R.id.def_pain_tensebreasts_eletitle_seekbar_id);
        breastsStitchValueText = (TextView) findViewById(R.id.def_pain_breaststitch_eletitle_out_id);
        breastsStitchSeekBar = (SeekBar) findViewById(R.id.def_pain_breaststitch_eletitle_seekbar_id);
        tenseLipsValueText = (TextView) findViewById(R.id.def_pain_tenselips_eletitle_out_id);
        tenseLipsSeekBar = (SeekBar) findViewById(R.id.def_pain_tenselips_eletitle_seekbar_id);
        otherPainValueText = (TextView) findViewById(R.id.def_pain_other_eletitle_out_id);
        otherPainSeekBar = (SeekBar) findViewById(R.id.def_pain_other_eletitle_seekbar_id);
        tiredValueText = (TextView) findViewById(R.id.def_psych_tired_eletitle_out_id);
        tiredSeekBar = (SeekBar) findViewById(R.id.def_psych_tired_eletitle_seekbar_id);
        concentrationValueText = (TextView) findViewById(R.id.def_psych_conc_eletitle_out_id);
        concentrationSeekBar = (SeekBar) findViewById(R.id.def_psych_conc_eletitle_seekbar_id);
        crankinessValueText = (TextView) findViewById(R.id.def_psych_crank_eletitle_out_id);
        crankinessSeekBar = (SeekBar) findViewById(R.id.def_psych_crank_eletitle_seekbar_id);
        depressionValueText = (TextView) findViewById(R.id.def_psych_depr_eletitle_out_id);
        depressionSeekBar = (SeekBar) findViewById(R.id.def_psych_depr_eletitle_seekbar_id);
        moodinessValueText = (TextView) findViewById(R.id.def_psych_moody_eletitle_out_id);
        moodinessSeekBar = (SeekBar) findViewById(R.id.def_psych_moody_eletitle_seekbar_id);
        fearValueText = (TextView) findViewById(R.id.def_psych_fear_eletitle_out_id);
        fearSeekBar = (SeekBar) findViewById(R.id.def_psych_fear_eletitle_seekbar_id);
        nervousnessValueText = (TextView) findViewById(R.id.def_psych_nervous_eletitle_out_id);
        nervousnessSeekBar = (SeekBar) findViewById(R.id.def_psych_nervous_eletitle_seekbar_id);
        psychOtherValueText = (TextView) findViewById(R.id.def_psych_other_eletitle_out_id);
        psychOtherSeekBar = (SeekBar) findViewById(R.id.def_psych_other_eletitle_seekbar_id);
        sexDesireValueText = (TextView) findViewById(R.id.def_sex_desire_title_out_id);
        sexDesireSeekBar = (SeekBar) findViewById(R.id.def_sex_desire_title_seekbar_id);
        ovulationTestValueText = (TextView) findViewById(R.id.def_ovulationtest_eletitle_out_id);
        ovulationTestSeekBar = (SeekBar) findViewById(R.id.def_ovulationtest_eletitle_seekbar_id);
        pregnancyTestValueText = (TextView) findViewById(R.id.def_schwangerschafttest_eletitle_out_id);
        pregnancyTestSeekBar = (SeekBar) findViewById(R.id.def_schwangerschafttest_eletitle_seekbar_id);
        bodyOtherInput = (EditText) findViewById(R.id.def_body_other_value_id);
        // Each editor listener returns false, so the action is not consumed and the default
        // handling of the IME action still runs.
        bodyOtherInput.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        psychOtherInput = (EditText) findViewById(R.id.def_psych_other_value_id);
        psychOtherInput.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        medicationInput = (EditText) findViewById(R.id.def_medication_value_id);
        medicationInput.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        commentInput = (EditText) findViewById(R.id.def_comment_value_id);
        commentInput.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        weightInput = (EditText) findViewById(R.id.def_weight_value_id);
        weightInput.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        // Each box keeps its int member at 1 or 0 on user clicks only; the loaded values come from
        // showEntry.
        appetiteIncreasedBox = (CheckBox) findViewById(R.id.def_appetite_increased_eletitle_id);
        appetiteIncreasedBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    appetiteIncreased = 1;
                } else {
                    appetiteIncreased = 0;
                }
            }
        });
        appetiteFullBox = (CheckBox) findViewById(R.id.def_appetite_full_eletitle_id);
        appetiteFullBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    appetiteFull = 1;
                } else {
                    appetiteFull = 0;
                }
            }
        });
        appetiteDecreasedBox = (CheckBox) findViewById(R.id.def_appetite_decreased_eletitle_id);
        appetiteDecreasedBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    appetiteDecreased = 1;
                } else {
                    appetiteDecreased = 0;
                }
            }
        });
        digestWindBox = (CheckBox) findViewById(R.id.def_digest_wind_eletitle_id);
        digestWindBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    digestWind = 1;
                } else {
                    digestWind = 0;
                }
            }
        });
        digestQualmBox = (CheckBox) findViewById(R.id.def_digest_qualm_eletitle_id);
        digestQualmBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    digestQualm = 1;
                } else {
                    digestQualm = 0;
                }
            }
        });
        digestCongestionBox = (CheckBox) findViewById(R.id.def_digest_congestion_eletitle_id);
        digestCongestionBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    digestCongestion = 1;
                } else {
                    digestCongestion = 0;
                }
            }
        });
        digestDiarrheaBox = (CheckBox) findViewById(R.id.def_digest_diarrhea_eletitle_id);
        digestDiarrheaBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    digestDiarrhea = 1;
                } else {
                    digestDiarrhea = 0;
                }
            }
        });
        digestOtherBox = (CheckBox) findViewById(R.id.def_digest_other_eletitle_id);
        digestOtherBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    digestOther = 1;
                } else {
                    digestOther = 0;
                }
            }
        });
        bodyHeatWallBox = (CheckBox) findViewById(R.id.def_body_heatwall_eletitle_id);
        bodyHeatWallBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodyHeatWall = 1;
                } else {
                    bodyHeatWall = 0;
                }
            }
        });
        bodySweatBox = (CheckBox) findViewById(R.id.def_body_sweat_eletitle_id);
        bodySweatBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodySweat = 1;
                } else {
                    bodySweat = 0;
                }
            }
        });
        bodySweatNightBox = (CheckBox) findViewById(R.id.def_body_sweatnight_eletitle_id);
        bodySweatNightBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodySweatNight = 1;
                } else {
                    bodySweatNight = 0;
                }
            }
        });
        bodyCirculatoryBox = (CheckBox) findViewById(R.id.def_body_circulatorydist_eletitle_id);
        bodyCirculatoryBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodyCirculatory = 1;
                } else {
                    bodyCirculatory = 0;
                }
            }
        });
        bodySleepBox = (CheckBox) findViewById(R.id.def_body_sleep_eletitle_id);
        bodySleepBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodySleep = 1;
                } else {
                    bodySleep = 0;
                }
            }
        });
        bodySkinBox = (CheckBox) findViewById(R.id.def_body_skin_eletitle_id);
        bodySkinBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodySkin = 1;
                } else {
                    bodySkin = 0;
                }
            }
        });
        bodyWeightIncrBox = (CheckBox) findViewById(R.id.def_body_weightincr_eletitle_id);
        bodyWeightIncrBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodyWeightIncr = 1;
                } else {
                    bodyWeightIncr = 0;
                }
            }
        });
        bodyHeartRaceBox = (CheckBox) findViewById(R.id.def_body_heartrace_eletitle_id);
        bodyHeartRaceBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodyHeartRace = 1;
                } else {
                    bodyHeartRace = 0;
                }
            }
        });
        bodyVertigoBox = (CheckBox) findViewById(R.id.def_body_vertigo_eletitle_id);
        bodyVertigoBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodyVertigo = 1;
                } else {
                    bodyVertigo = 0;
                }
            }
        });
        bodyBloodPressIncrBox = (CheckBox) findViewById(R.id.def_body_bloodpressincr_eletitle_id);
        bodyBloodPressIncrBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodyBloodPressIncr = 1;
                } else {
                    bodyBloodPressIncr = 0;
                }
            }
        });
        bodyBloodPressDecrBox = (CheckBox) findViewById(R.id.def_body_bloodpressdecr_eletitle_id);
        bodyBloodPressDecrBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodyBloodPressDecr = 1;
                } else {
                    bodyBloodPressDecr = 0;
                }
            }
        });

        bodyOtherBox = (CheckBox) findViewById(R.id.def_body_other_eletitle_id);
        bodyOtherBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    bodyOther = 1;
                } else {
                    bodyOther = 0;
                }
            }
        });

        // Sets icon visibility and listeners from the stored preference before the form is shown.
        refreshFormInfoIcons();

        // Tapping the date header opens dialog 1, the date picker, which onPrepareDialog seeds
        // with the current selection.
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.def_dateadv_title_out_id_all);
        headerLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDialog(1);
            }
        });

        // Each slider listener saves the progress into its member and shows the matching label;
        // saving reads the member, not the SeekBar.
        periodSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                periodValue = progress;
                periodValueText.setText(periodChoices[periodValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Intermenstrual bleeding and smear bleeding reuse the period labels.
        interBleedingSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                interBleedingValue = progress;
                interBleedingValueText.setText(periodChoices[interBleedingValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        smearBleedingSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                smearBleedingValue = progress;
                smearBleedingValueText.setText(periodChoices[smearBleedingValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Mood and stress level each have their own label array, unlike the pain and psych rows.
        moodSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                moodValue = progress;
                moodValueText.setText(moodChoices[moodValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        stressLevelSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stressLevelValue = progress;
                stressLevelValueText.setText(stressLevelChoices[stressLevelValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pain rows from here and the psych rows further down all index strengthChoices, so
        // those sliders must share one range.
        headacheSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                headacheValue = progress;
                headacheValueText.setText(strengthChoices[headacheValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        stomachCrampsSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stomachCrampsValue = progress;
                stomachCrampsValueText.setText(strengthChoices[stomachCrampsValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        otherStomachPainSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                otherStomachPainValue = progress;
                otherStomachPainValueText.setText(strengthChoices[otherStomachPainValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        backPainSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                backPainValue = progress;
                backPainValueText.setText(strengthChoices[backPainValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        middlePainSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                middlePainValue = progress;
                middlePainValueText.setText(strengthChoices[middlePainValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sensitiveBreastsSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensitiveBreastsValue = progress;
                sensitiveBreastsValueText.setText(strengthChoices[sensitiveBreastsValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tenseBreastsSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tenseBreastsValue = progress;
                tenseBreastsValueText.setText(strengthChoices[tenseBreastsValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        breastsStitchSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                breastsStitchValue = progress;
                breastsStitchValueText.setText(strengthChoices[breastsStitchValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tenseLipsSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tenseLipsValue = progress;
                tenseLipsValueText.setText(strengthChoices[tenseLipsValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        otherPainSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                otherPainValue = progress;
                otherPainValueText.setText(strengthChoices[otherPainValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tiredSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tiredValue = progress;
                tiredValueText.setText(strengthChoices[tiredValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        concentrationSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                concentrationValue = progress;
                concentrationValueText.setText(strengthChoices[concentrationValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        crankinessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                crankinessValue = progress;
                crankinessValueText.setText(strengthChoices[crankinessValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        depressionSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                depressionValue = progress;
                depressionValueText.setText(strengthChoices[depressionValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        moodinessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                moodinessValue = progress;
                moodinessValueText.setText(strengthChoices[moodinessValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        fearSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fearValue = progress;
                fearValueText.setText(strengthChoices[fearValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        nervousnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                nervousnessValue = progress;
                nervousnessValueText.setText(strengthChoices[nervousnessValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        psychOtherSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                psychOtherValue = progress;
                psychOtherValueText.setText(strengthChoices[psychOtherValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Sexual desire and the two test sliders index their own arrays; saveEntry stores them
        // under "sex_desire", "ovulationtest" and "schwangerschafttest".
        sexDesireSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sexDesireValue = progress;
                sexDesireValueText.setText(sexDesireChoices[sexDesireValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ovulationTestSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ovulationTestValue = progress;
                ovulationTestValueText.setText(ovulationTestChoices[ovulationTestValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        pregnancyTestSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pregnancyTestValue = progress;
                pregnancyTestValueText.setText(pregnancyTestChoices[pregnancyTestValue]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Saves, then closes with a fade. The activity closes even when saving is refused for a
        // future date, in which case only the toast reports it and importPending stays unchanged.
        Button saveAndQuitButton = (Button) findViewById(R.id.save_and_quit_advanced);
        saveAndQuitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                saveEntryAndMarkChanged();
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        // Both day buttons go through moveDate with saving on, so the shown day is written before
        // the form moves.
        Button nextDayButton = (Button) findViewById(R.id.nextday);
        nextDayButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                nextDay();
            }
        });

        Button previousDayButton = (Button) findViewById(R.id.previousday);
        previousDayButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                previousDay();
            }
        });

        // Eight sections, each with its own preference key, so collapse state persists per section
        // across launches.
        bindCollapsibleSection(R.id.adv_toggle_blutungen_id, R.id.adv_forms_blutungen_id,
                R.id.adv_blutungen_heading_id, "entryform_advanced_blutungen_id_collapsed");

        bindCollapsibleSection(R.id.adv_toggle_befinden_id, R.id.adv_forms_befinden_id,
                R.id.adv_befinden_heading_id, "entryform_advanced_befinden_id_collapsed");

        bindCollapsibleSection(R.id.adv_toggle_pain_id, R.id.adv_forms_pain_id,
                R.id.adv_pain_heading_id, "entryform_advanced_pain_id_collapsed");

        bindCollapsibleSection(R.id.adv_toggle_changedappetite_id, R.id.adv_forms_changedappetite_id,
                R.id.adv_changedappetite_heading_id, "entryform_advanced_changedappetite_id_collapsed");

        bindCollapsibleSection(R.id.adv_toggle_digest_id, R.id.adv_forms_digest_id,
                R.id.adv_digest_heading_id, "entryform_advanced_digest_id_collapsed");

        bindCollapsibleSection(R.id.adv_toggle_bodilysymptoms_id, R.id.adv_forms_bodilysymptoms_id,
                R.id.adv_bodilysymptoms_heading_id, "entryform_advanced_bodilysymptoms_id_collapsed");

        bindCollapsibleSection(R.id.adv_toggle_psychsymptoms_id, R.id.adv_forms_psychsymptoms_id,
                R.id.adv_psychsymptoms_heading_id, "entryform_advanced_psychsymptoms_id_collapsed");

        bindCollapsibleSection(R.id.adv_toggle_others_id, R.id.adv_forms_others_id,
                R.id.adv_others_heading_id, "entryform_advanced_others_id_collapsed");

        // Starts from today and lets the intent extras replace parts of it. A zero "mYear" or
        // "mDay", which Bundle.getInt also returns for a missing key, keeps today's value, but
        // "mMonth" is always taken, so extras without it select month index 0.
        Bundle extras = this.getIntent().getExtras();
        Calendar now = Calendar.getInstance();
        selectedYear = now.get(Calendar.YEAR);
        selectedMonth = now.get(Calendar.MONTH);
        selectedDay = now.get(Calendar.DAY_OF_MONTH);
        if (extras != null) {
            if (extras.getInt("mYear") != 0) {
                selectedYear = extras.getInt("mYear");
            }
            selectedMonth = extras.getInt("mMonth");
            if (extras.getInt("mDay") != 0) {
                selectedDay = extras.getInt("mDay");
            }
        }

        // Load entry
        String key = selectedYear + "-" + padTwoDigits(selectedMonth + 1) + "-"
                + padTwoDigits(selectedDay);
        // The initial Day is looked up with the same key format used everywhere else and passed
        // straight to showEntry.
        Day record = database.findDay(key);
        showEntry(record);
    }

    /**
     * Moves one day forward, saving the shown day first.
     */
    protected void nextDay() {
        moveDate(true, 1);
    }

    /**
     * Moves one day back, saving the shown day first.
     */
    protected void previousDay() {
        moveDate(true, -1);
    }

    /**
     * When saveOldData is true, the shown day is saved first, even if that save is refused for a
     * future date. The date then moves by days through Calendar, which carries across month and
     * year ends: the last day of month index 11 plus 1 gives day 1 of month index 0 in the next
     * year. When findDay returns null, the selected date still changes, but the form, the label
     * and recordId keep the previous day's content.
     */
    protected void moveDate(boolean saveOldData, int days) {
        if (saveOldData) saveEntry();
        // The Calendar keeps the current time of day; only the date fields are set before add
        // normalizes the result. Month index 1, day 28, plus 1 in a non-leap year gives month
        // index 2, day 1.
        Calendar newDate = Calendar.getInstance();
        newDate.set(Calendar.YEAR, selectedYear);
        newDate.set(Calendar.MONTH, selectedMonth);
        newDate.set(Calendar.DAY_OF_MONTH, selectedDay);
        newDate.add(Calendar.DAY_OF_MONTH, days);
        selectedYear = newDate.get(Calendar.YEAR);
        selectedMonth = newDate.get(Calendar.MONTH);
        selectedDay = newDate.get(Calendar.DAY_OF_MONTH);

        // Load entry
        String key = selectedYear + "-" + padTwoDigits(selectedMonth + 1) + "-"
                + padTwoDigits(selectedDay);
        Day record = database.findDay(key);
        if (record != null) {
            showEntry(record);
            scrollToTop();
        }
    }

    /**
     * Resets the form's scroll view to its top after another day is loaded.
     */
    protected void scrollToTop() {
        ScrollView scrollview = (ScrollView) findViewById(R.id.def_advanced_scrollview_id);
        scrollview.scrollTo(0, 0);
    }

    /**
     * Zero-pads values below ten for date keys and the time label: 5 gives "05", 12 gives "12",
     * and 123 stays "123".
     */
    public static String padTwoDigits(int input) {
        if (input >= 10) {
            return String.valueOf(input);
        } else {
            return "0" + String.valueOf(input);
        }
    }

    /**
     * Returns -2 when the selected date lies ahead of now and nothing is written; otherwise it
     * returns whatever updateDay or insertDay returns. Every field of the form goes into one
     * ContentValues row keyed by entrydate.
     */
    protected long saveEntry() {

        // The selected date takes today's time with the hour and minute fields zeroed; seconds and
        // milliseconds remain those of now.
        Calendar selected = Calendar.getInstance();
        selected.set(Calendar.YEAR, selectedYear);
        selected.set(Calendar.MONTH, selectedMonth);
        selected.set(Calendar.DAY_OF_MONTH, selectedDay);
        // Reset hour and minute
        selected.set(Calendar.HOUR, 0);
        selected.set(Calendar.MINUTE, 0);
        Calendar now = Calendar.getInstance();
        // The three quotients are truncations of the same difference, so the check passes as soon
        // as the selected moment is at least one second ahead of now. A date one day ahead gives
        // about 86,400,000 ms, 86,400 seconds, and is refused.
        long diff = selected.getTime().getTime() - now.getTime().getTime();
        long diffSeconds = diff / 1000;
        long diffMinutes = diff / (60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);

        // Only save if date is not in future
        if (diffSeconds > 0 || diffMinutes > 0 || diffHours > 0) {
            // The long toast is the only feedback; -2 stays apart from the -1 row id used
            // elsewhere.
            Toast toast = Toast.makeText(getApplicationContext(), resources.getString(R.string.day_not_in_future), Toast.LENGTH_LONG);
            toast.show();
            return -2;
        }

        // Key format is yyyy-MM-dd with a one-based month: year Y, month index 2, day 5 gives
        // "Y-03-05". Every findDay lookup in this class builds the same format, so changing it in
        // one place alone would make rows unreachable.
        String key = selectedYear + "-" + padTwoDigits(selectedMonth + 1) + "-"
                + padTwoDigits(selectedDay);
        ContentValues cv = new ContentValues();

        // The display name of the device's default time zone is stored with every row.
        String timezone = TimeZone.getDefault().getDisplayName();

        // The weight text is parsed with '.' as decimal separator regardless of locale. A
        // ParseException is printed and leaves the weight at 0, so text that cannot be parsed is
        // stored as "0.0".
        String weightStr = weightInput.getText().toString();
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#.##", formatSymbols);
        // Formatting keeps one to two decimals: 70 becomes "70.0", 62.5 stays "62.5" and 62.456
        // becomes "62.46". The weight is put into the row as that string.
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(2);

        double weight = 0;
        // An empty field gives 0.0, which showEntry turns back into an empty field on load.
        if (weightStr == null || weightStr.length() == 0) {
            weight = 0.0;
        } else {
            try {
                weight = df.parse(weightStr).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Column names are the keys of this ContentValues; the bleeding, mood and test columns
        // keep their own names, unrelated to the member names.
        cv.put("entrydate", key);
        cv.put("timezone", timezone);
        cv.put("body_other_text", bodyOtherInput.getText().toString());
        cv.put("psych_other_text", psychOtherInput.getText().toString());
        cv.put("medication_text", medicationInput.getText().toString());
        cv.put("commentadv_text", commentInput.getText().toString());
        cv.put("weight", df.format(weight));

        cv.put("periode", periodValue);
        cv.put("zwischenblutung", interBleedingValue);
        cv.put("schmierblutung", smearBleedingValue);

        cv.put("stimmung", moodValue);
        cv.put("stresslevel", stressLevelValue);
        cv.put("pain_headache", headacheValue);
        cv.put("pain_stomachcramps", stomachCrampsValue);
        cv.put("pain_otherstomachpain", otherStomachPainValue);
        cv.put("pain_backpain", backPainValue);
        cv.put("pain_middlepain", middlePainValue);
        cv.put("pain_sensitivebreasts", sensitiveBreastsValue);
        cv.put("pain_tensebreasts", tenseBreastsValue);
        cv.put("pain_breaststitch", breastsStitchValue);
        cv.put("pain_tenselips", tenseLipsValue);
        cv.put("pain_other_strength", otherPainValue);
        cv.put("psych_tired", tiredValue);
        cv.put("psych_conc", concentrationValue);
        cv.put("psych_crank", crankinessValue);
        cv.put("psych_depr", depressionValue);
        cv.put("psych_moody", moodinessValue);
        cv.put("psych_fear", fearValue);
        cv.put("psych_nervous", nervousnessValue);
        cv.put("psych_other_strength", psychOtherValue);
        cv.put("sex_desire", sexDesireValue);
        cv.put("appetite_increased", appetiteIncreased);
        cv.put("appetite_full", appetiteFull);
        cv.put("appetite_decreased", appetiteDecreased);
        cv.put("digest_wind", digestWind);
        cv.put("digest_qualm", digestQualm);
        cv.put("digest_congestion", digestCongestion);
        cv.put("digest_diarrhea", digestDiarrhea);
        cv.put("digest_other_strength", digestOther);
        cv.put("body_heatwall", bodyHeatWall);
        cv.put("body_sweat", bodySweat);
        cv.put("body_sweatnight", bodySweatNight);
        cv.put("body_circulatorydist", bodyCirculatory);
        cv.put("body_sleep", bodySleep);
        cv.put("body_skin", bodySkin);
        cv.put("body_weightincr", bodyWeightIncr);
        cv.put("body_heartrace", bodyHeartRace);
        cv.put("body_vertigo", bodyVertigo);
        cv.put("body_bloodpressincr", bodyBloodPressIncr);
        cv.put("body_bloodpressdecr", bodyBloodPressDecr);
        cv.put("body_other_strength", bodyOther);
        cv.put("usage", usage);
        cv.put("specialrule", specialRule);
        cv.put("ovulationtest", ovulationTestValue);
        cv.put("schwangerschafttest", pregnancyTestValue);

        // The postpill column is 1 only when specialRule is exactly "postpill" and 0 for any other
        // value, including the default "none".
        if (specialRule.equals("postpill")) {
            cv.put("postpill", 1);
        } else {
            cv.put("postpill", 0);
        }

        long rowId = -1;
        // recordId from the last loaded Day chooses the call: a stored row is updated in place,
        // while -1 inserts a new row.
        if (recordId != -1) {
            // Update
            rowId = database.updateDay(cv, recordId);
        } else {
            // Create
            rowId = database.insertDay(cv);
        }
        // The flag is set after every save that reaches the database call, whatever rowId comes
        // back.
        LadyCycle.autoExportPending = true;
        return rowId;
    }

    /**
     * Same as saveEntry, but also sets LadyCycle.importPending; a refused future date returns -2
     * before that flag is touched.
     */
    protected long saveEntryAndMarkChanged() {
        long rowId = saveEntry();
        if (rowId == -2) return -2;
        LadyCycle.importPending = true;
        return rowId;
    }

    private void updateDateLabel() {
        // The Calendar starts from now and takes only the selected date fields; the formatter
        // shows the date, not the time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, selectedYear);
        calendar.set(Calendar.MONTH, selectedMonth);
        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);

        // LadyCycle.displayDateFormat must be a SimpleDateFormat, or this cast throws
        // ClassCastException. Its localized pattern gets the full weekday name in front, so a
        // pattern such as "dd.MM.yyyy" becomes "EEEE, dd.MM.yyyy".
        SimpleDateFormat format = ((SimpleDateFormat) LadyCycle.displayDateFormat);
        String pattern = format.toLocalizedPattern();
        // For a long date label, we add the day of week on top
        String longDatePattern = "EEEE, " + pattern;
        SimpleDateFormat longDateLabelFormat = new SimpleDateFormat(longDatePattern,
                LadyCycle.getSelectedLocale(getResources(), preferences));
        // Formatting uses the locale chosen by LadyCycle.getSelectedLocale, and the text then goes
        // through DigitLocalizer before it is shown.
        dateOutput.setText(DigitLocalizer.getInstance().localize(longDateLabelFormat.format(calendar.getTime())));
    }

    /**
     * Shows the selected time as two-digit hour and minute, so 9 and 5 give "09:05".
     */
    private void updateTimeLabel() {
        timeOutput.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":")
                .append(padTwoDigits(selectedMinute)));
    }

    /**
     * Shows a help dialog with details on the selected topic
     */
    void showHelpDialog(String message) {
        // The message is parsed as HTML; the OK button has no listener, so tapping it only
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(message));
        builder.setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Writes 0 under prefKey unless it is null, then grows the view from a height of 1 pixel to
     * its measured height. Setting the height to 1 before VISIBLE keeps the body from showing at
     * full size during the first frame.
     */
    public void expandSection(View v, String prefKey) {
        if (prefKey != null) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(prefKey, 0);
            edit.commit();
        }

        final View view = v;
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT so the expanded body can later resize
                // with its content instead of keeping the measured pixel height.
                int height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);

                view.getLayoutParams().height = height;
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // true tells the animation framework that the view's bounds change, so layout is
                // redone on each frame.
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics()
                .density));
        v.startAnimation(a);
    }

    /**
     * Writes 1 under prefKey unless it is null, then shrinks the view from its current measured
     * height to zero and hides it on the last frame. A view not yet laid out, as during the
     * initial sync in onCreate, measures 0, so the duration is 0 and it is hidden at once.
     */
    public void collapseSection(View v, String prefKey) {
        if (prefKey != null) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(prefKey, 1);
            edit.commit();
        }

        final int initialHeight = v.getMeasuredHeight();
        final View view = v;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame only sets GONE and leaves the small height of the frame before;
                // expandSection sets the height again before showing the view.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // The height falls linearly: an initial 400 pixels gives 300 at a quarter of
                    // the time and 200 at half.
                    view.getLayoutParams().height = initialHeight
                            - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Marks the bounds as changing on every frame, as in expandSection.
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics()
                .density));
        v.startAnimation(a);
    }

}
