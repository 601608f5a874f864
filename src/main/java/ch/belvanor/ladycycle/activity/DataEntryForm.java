/*
 * Shows one day's observation record in an editable form and writes it back to the shared cycle
 * database. onCreate reads preferences and lookup tables, wires each widget to a field, picks the
 * date from the intent extras or today, and hands the record found for that date to showDay.
 * showDay copies the record into the fields and widgets. Listeners and dialogs then change those
 * fields, and saveDay turns them into column values: it inserts a new row when rowId is -1 and
 * updates the row otherwise. The specification and distractor dialogs save the day before writing
 * their links so the links have a row id, and the ready flag keeps listeners fired during loading
 * from acting like user input.
 */
package ch.belvanor.ladycycle.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Fetches and stores observation details in a database.
 */
public class DataEntryForm extends AppCompatActivity {

	/**
	 * Row id of the shown day; -1 means the day has no row yet. saveDay inserts and then keeps the
	 * returned id. The specification and distractor lookups use this id as their key, so showDay
	 * has to set it before those lookups run.
	 */
	private int rowId = -1; // if set, row is updated.
	private String mode;

	private ScrollView scrollView;

	private CheckBox cervixExcludedCheckBox;
	private TextView zervixQualityTitle;

	/**
	 * Selected date and time of the form. month is zero-based as in Calendar, so each date key
	 * adds 1 to it before padding.
	 */
	private int year, month, day, hour, minute;

	private TextView dateTitle, timeTitle, gbmLageTitle, gbmOeffnungTitle, gbmFestigkeitTitle, gvTitle;
	private EditText weightInput, temperatureInput, commentInput, exclusionReasonInput;
	/**
	 * Current seekbar position, used directly as an index into periodeChoices whenever the
	 * matching title is set.
	 */
	private int periodeValue;
	private int zwischenblutungValue = 0, schmierblutungValue = 0;
	/**
	 * Kept in step with their seekbars by setZervixEmpfinden and setZervixAussehen;
	 * updateZervixQuality reads the pair to choose the quality label.
	 */
	private int zervixAussehen, zervixEmpfinden;

	/**
	 * Indexes into the gbm and gv choice arrays, written unchanged to the matching columns by
	 * saveDay.
	 */
	private int gbmLageIndex, gbmOeffnungIndex, gbmFestigkeitIndex, gvIndex;

	private RelativeLayout excludedCommentLayout;
	private CheckBox tempDistractorExcludeBox;
	/**
	 * Read once from preferences in onCreate and written into every saved row.
	 */
	private String usage, specialRule;
	/**
	 * Preferred measuring time in milliseconds. 0 means a day without a stored time takes the
	 * current clock time instead; otherwise only its hour and minute are used.
	 */
	private Long timePreference;

	private int messweiseIndex;

	private CheckBox lowerZervixCheckBox;
	/**
	 * 1 when the lower variant of the highest mucus quality is chosen; only then does
	 * updateZervixQuality show quality45 instead of quality5.
	 */
	private int lowerZervixQuality = 0;
	private RelativeLayout zervixQualityLayout;
	private Resources resources;
	private String[] periodeChoices, aussehenChoices, empfindenChoices, degreeEntries;
	private String[] messweiseEntries, gbmLageChoices, gbmOeffnungChoices, gbmFestigkeitChoices, gvChoices;

	/**
	 * Set by the text watchers on the comment, exclusion reason and temperature inputs, and
	 * cleared by changeDay after each move.
	 */
	private boolean changed = false;
	/**
	 * Stays false until onCreate has loaded the first day. Seekbar callbacks fired by showDay
	 * during setup therefore neither collapse sections nor open the hint.
	 */
	private boolean ready = false;
	private String customDistractor = "";
	private String weightText, temperatureText, commentText, exclusionReasonText;
	/**
	 * Parallel arrays filled by loadDistractors in ascending id order; the same position in
	 * distractorSelected tells whether that distractor is checked.
	 */
	private int[] distractorIds;
	private String[] distractorNames;
	/**
	 * Both flags hold 0 or 1 and go to the cervix_excluded and temperaturvalue_excluded columns.
	 */
	private int cervixExcluded = 0;
	private int temperatureExcluded = 0;

	/**
	 * Specification labels keyed by specification id. Appearance ids start at 22 and sensation ids
	 * at 10, as the dialogs and the title builders below assume.
	 */
	private TreeMap<Integer, String> empfindenLabels, aussehenLabels;
	private TextView periodeTitle, zwischenblutungTitle, schmierblutungTitle, messweiseTitle, distractorTitle,
			zervixEmpfindenTitle, zervixAussehenTitle;
	private TextView degreeUnit, weightUnit;
	SeekBar periodeSeekBar, zwischenblutungSeekBar, schmierblutungSeekBar,
			empfindenSeekBar, aussehenSeekBar, festigkeitSeekBar, gbmOeffnungSeekBar, gbmLageSeekBar;

	private CycleDatabase entryStore;

	private SharedPreferences prefs;
	/**
	 * Rebuilt by updateDistractorText and changed in place by the multi-choice dialog, which is
	 * bound to this same array.
	 */
	private boolean[] distractorSelected;
	/**
	 * Kept so that a hint that is still on screen is not opened a second time.
	 */
	private AlertDialog noGbmZervixHint;

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			updateDateText();

			// Date key with two-digit parts: month index 2 and day 7 give "-03-07" after the +1
			// and the padding. The record is passed to showDay as returned.
			Day record = entryStore.findDay(year + "-" + pad(month + 1) + "-" + pad(day));

			showDay(record);
		}
	};

	/**
	 * Only the fields and the shown time change here; the time reaches the database with the next
	 * saveDay.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;
			updateTimeText();
		}
	};

	/**
	 * Picks the quality label from the (zervixEmpfinden, zervixAussehen) pair. The lower-quality
	 * checkbox is hidden first, so only the highest-quality branch leaves it visible. Traced over
	 * empfinden 0 to 4 and aussehen 0 to 3, only (0, 0) gives an empty label, and every pair with
	 * empfinden 4 or aussehen 3 reaches the highest quality. For example, (4, 0) matches none of
	 * the nine listed pairs, enters the compound test because 4 != 2 and 0 != 3, then fails
	 * empfinden != 4 and lands in the highest branch.
	 */
	protected void updateZervixQuality() {
		lowerZervixCheckBox.setVisibility(View.INVISIBLE);

		if ((zervixEmpfinden == 1) && (zervixAussehen == 1)) {

			zervixQualityTitle.setText(R.string.zervix_quality1);

		}
		else if ((zervixEmpfinden == 1) && (zervixAussehen == 0)) {

			zervixQualityTitle.setText(R.string.zervix_quality1);

		} else if ((zervixEmpfinden == 2) && (zervixAussehen == 0)) {
			zervixQualityTitle.setText(R.string.zervix_quality2);

		} else if ((zervixEmpfinden == 3) && (zervixAussehen == 0)) {
			zervixQualityTitle.setText(R.string.zervix_quality3);
		} else if ((zervixEmpfinden == 0) && (zervixAussehen == 1)) {
			zervixQualityTitle.setText(R.string.zervix_quality2);
		} else if ((zervixEmpfinden == 0) && (zervixAussehen == 2)) {
			zervixQualityTitle.setText(R.string.zervix_quality4);

		} else if (((zervixEmpfinden == 1) && (zervixAussehen == 2))) {
			zervixQualityTitle.setText(R.string.zervix_quality4);
		} else if ((zervixEmpfinden == 2) && (zervixAussehen == 1)) {
			zervixQualityTitle.setText(R.string.zervix_quality2);
		} else if ((zervixEmpfinden == 3) && (zervixAussehen == 1)) {
			zervixQualityTitle.setText(R.string.zervix_quality3);
		} else if (((zervixEmpfinden != 2) && (zervixAussehen != 3)) || (zervixAussehen != 2)) {

			if ((zervixEmpfinden == 3) && (zervixAussehen == 2)) {
				zervixQualityTitle.setText(R.string.zervix_quality4);
			} else if ((zervixEmpfinden != 4) && (zervixAussehen != 3)) {
				zervixQualityTitle.setText("");
			} else {
				// highest quality: offer the lower zervix option
				lowerZervixCheckBox.setVisibility(View.VISIBLE);
				// quality45 when the lower checkbox is ticked, quality5 otherwise.
				if (lowerZervixQuality == 1) {
					zervixQualityTitle.setText(R.string.zervix_quality45);
				} else {
					zervixQualityTitle.setText(R.string.zervix_quality5);
				}
			}

		} else {
			zervixQualityTitle.setText(R.string.zervix_quality4);
		}

	}

	/**
	 * Used while the cervix is excluded: the mucus inputs stop reacting, the reason field appears
	 * and the quality row is hidden. The mucus values stay in their fields and are still saved.
	 */
	private void disableZervixFields() {
		zervixEmpfindenTitle.setEnabled(false);
		zervixAussehenTitle.setEnabled(false);
		aussehenSeekBar.setEnabled(false);
		empfindenSeekBar.setEnabled(false);
		excludedCommentLayout.setVisibility(View.VISIBLE);
		zervixQualityLayout.setVisibility(View.GONE);
	}

	/**
	 * Re-running both setters refreshes the titles and the quality label from the current values
	 * before the quality row is shown again.
	 */
	private void enableZervixFields() {
		zervixEmpfindenTitle.setEnabled(true);
		zervixAussehenTitle.setEnabled(true);
		aussehenSeekBar.setEnabled(true);
		empfindenSeekBar.setEnabled(true);
		setZervixAussehen(zervixAussehen);
		setZervixEmpfinden(zervixEmpfinden);
		excludedCommentLayout.setVisibility(View.GONE);
		zervixQualityLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Maps the loaded data to the screen elements.
	 * @param timeRecord - The loaded record.
	 */
	protected void showDay(Day timeRecord) {
		// The record's id becomes rowId, so a record with id -1 marks a day that the next save
		// will insert.
		rowId = timeRecord.id;
		// java.util.Date counts years from 1900 and months from 0; adding 1900 and keeping the
		// month as is gives the Calendar-style values used by the other fields.
		year = timeRecord.date.getYear() + 1900;
		month = timeRecord.date.getMonth();
		day = timeRecord.date.getDate();

		// A day without a stored time takes either the current time or the hour and minute of
		// timePreference.
		if (timeRecord.dateTime == null) {
			Calendar cal = Calendar.getInstance();
			if (timePreference.longValue() == 0L) {
				hour = cal.get(Calendar.HOUR_OF_DAY);
				minute = cal.get(Calendar.MINUTE);
			} else {
				cal.setTimeInMillis(timePreference);
				hour = cal.get(Calendar.HOUR_OF_DAY);
				minute = cal.get(Calendar.MINUTE);
			}
		} else {
			hour = timeRecord.dateTime.getHours();
			minute = timeRecord.dateTime.getMinutes();
		}

		// 0.0 means no temperature and is shown as an empty field; saveDay turns an empty field
		// back into 0.0, so the value round-trips.
		if (timeRecord.getTemperature() == 0.0) {
			temperatureText = "";
		} else {
			temperatureText = String.valueOf(timeRecord.getTemperature());
		}

		// new records take the preferred measuring method
		if (rowId == -1) {
			// The preference is stored as a string. The value is also written into the record so
			// the record and the form agree.
			messweiseIndex = Integer.parseInt(prefs.getString("messweise", "0"));
			timeRecord.measureMethod = messweiseIndex;
		} else {
			messweiseIndex = timeRecord.measureMethod;
		}

		periodeValue = timeRecord.period;
		zwischenblutungValue = timeRecord.interBleeding;
		schmierblutungValue = timeRecord.spotting;
		zervixEmpfinden = timeRecord.mucusSensation;
		zervixAussehen = timeRecord.mucusAppearance;
		lowerZervixQuality = timeRecord.isLowerZervixQuality;
		gbmLageIndex = timeRecord.gbmLage;
		gbmOeffnungIndex = timeRecord.gbmOeffnung;
		gbmFestigkeitIndex = timeRecord.gbmFestigkeit;
		gvIndex = timeRecord.gv;
		commentText = timeRecord.commentText;
		exclusionReasonText = timeRecord.cervixExcludedReason;
		cervixExcluded = timeRecord.cervixExcluded;
		temperatureExcluded = timeRecord.temperatureExcluded;

		// The stored values index the choice arrays directly, so each one must lie within its
		// array.
		temperatureInput.setText(temperatureText);
		messweiseTitle.setText(messweiseEntries[messweiseIndex]);
		periodeTitle.setText(periodeChoices[periodeValue]);
		zwischenblutungTitle.setText(periodeChoices[zwischenblutungValue]);
		schmierblutungTitle.setText(periodeChoices[schmierblutungValue]);
		lowerZervixCheckBox.setChecked(lowerZervixQuality != 0);

		// The exclusion state decides whether the mucus inputs are enabled before their titles are
		// refreshed below.
		if (cervixExcluded == 1) {
			disableZervixFields();
			cervixExcludedCheckBox.setChecked(true);
		} else {
			enableZervixFields();
			cervixExcludedCheckBox.setChecked(false);
		}

		if (temperatureExcluded == 1) {
			tempDistractorExcludeBox.setChecked(true);
		} else {
			tempDistractorExcludeBox.setChecked(false);
		}

		gbmLageTitle.setText(gbmLageChoices[gbmLageIndex]);
		gbmOeffnungTitle.setText(gbmOeffnungChoices[gbmOeffnungIndex]);
		gbmFestigkeitTitle.setText(gbmFestigkeitChoices[gbmFestigkeitIndex]);
		gvTitle.setText(gvChoices[gvIndex]);
		commentInput.setText(commentText);
		exclusionReasonInput.setText(exclusionReasonText);

		// setProgress calls the seekbar listeners when the position changes, and they write the
		// same value back to the field. Once onCreate has set ready, loading a day with periode
		// above 0 collapses the zervix and gbm sections through periodeSeekBar's listener.
		periodeSeekBar.setProgress(periodeValue);
		zwischenblutungSeekBar.setProgress(zwischenblutungValue);
		schmierblutungSeekBar.setProgress(schmierblutungValue);
		festigkeitSeekBar.setProgress(gbmFestigkeitIndex);
		gbmOeffnungSeekBar.setProgress(gbmOeffnungIndex);
		gbmLageSeekBar.setProgress(gbmLageIndex);

		// Same empty-for-zero rule as the temperature.
		if (timeRecord.weight == 0.0) {
			weightText = "";
		} else {
			weightText = String.valueOf(timeRecord.weight);
		}
		weightInput.setText(weightText);

		// The mucus setters run after rowId is set because they read the specifications stored for
		// that row. loadDistractors and then updateDistractorText rebuild the distractor names and
		// the checked set from this day's stored links.
		updateDateText();
		updateTimeText();
		setZervixAussehen(zervixAussehen);
		setZervixEmpfinden(zervixEmpfinden);
		loadDistractors();
		updateDistractorText(null);
	}

	/**
	 * Managed dialog ids: 0 time, 1 date, 4 distractors, 5 messweise, 11 gv, 20 and 21
	 * save-and-move, 22 and 23 specifications. Ids 4, 22 and 23 open their own dialog and return
	 * null, so the activity keeps nothing for them and each showDialog call builds a fresh dialog
	 * from the current data.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 0:
				// The final false selects the 12-hour picker view.
				return new TimePickerDialog(this, timeSetListener, hour, minute, false);
			case 1:
				return new DatePickerDialog(this, dateSetListener, year, month, day);
			case 4:
				showDistractorDialog(null);
				return null;
			case 5:
				return new AlertDialog.Builder(this)
						.setTitle(R.string.def_messweise_title)
						.setSingleChoiceItems(R.array.def_messweise_choices, messweiseIndex,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The pick applies at once and also becomes the stored
										// preference, which showDay uses for days without a row.
										// OK and Cancel only close the dialog.
										messweiseIndex = which;
										messweiseTitle.setText(messweiseEntries[messweiseIndex]);
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("messweise", "" + messweiseIndex);
										editor.commit();
									}
								})
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
			case 11:
				return new AlertDialog.Builder(this)
						.setTitle(R.string.def_gv_title)
						.setSingleChoiceItems(R.array.def_gv_choices, gvIndex,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The gv pick applies at once. Both buttons only close the
										// dialog, so Cancel does not undo the choice.
										gvIndex = which;
										gvTitle.setText(gvChoices[gvIndex]);
									}
								})
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
			// Id 20 moves one day forward and id 21 one day back; Yes saves first, No moves
			// without saving.
			case 20:
				return new AlertDialog.Builder(this)
						.setMessage(resources.getString(R.string.save_the_day))
						.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								changeDay(true, 1);
							}
						})
						.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								changeDay(false, 1);
							}
						}).create();
			case 21:
				return new AlertDialog.Builder(this)
						.setMessage(resources.getString(R.string.save_the_day))
						.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								changeDay(true, -1);
							}
						})
						.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								changeDay(false, -1);
							}
						}).create();
			case 22:
				showAussehenDialog();
				return null;
			case 23:
				showEmpfindenDialog();
				return null;
			default:
				return null;
		}
	}

	/**
	 * Refills the parallel name and id arrays from the database. A TreeMap iterates in ascending
	 * key order, so array positions follow distractor ids. The arrays are replaced here, so
	 * distractorSelected has to be rebuilt afterwards, as updateDistractorText does.
	 */
	private void loadDistractors() {
		TreeMap<Integer, String> distractors = LadyCycle.database.getDistractors();
		distractorNames = new String[distractors.size()];
		distractorIds = new int[distractors.size()];
		int index = 0;
		for (Map.Entry<Integer, String> entry : distractors.entrySet()) {
			distractorIds[index] = entry.getKey();
			distractorNames[index] = entry.getValue();
			index++;
		}
	}

	/**
	 * Sets the temperature exclusion when at least one distractor is checked. It never clears the
	 * flag, so unchecking every distractor leaves an earlier exclusion in place.
	 */
	private void excludeTemperatureIfDistracted() {
		boolean anySelected = false;
		for (int i = 0; i < distractorSelected.length; i++) {
			if (distractorSelected[i]) {
				anySelected = true;
			}
		}
		if (anySelected) {
			temperatureExcluded = 1;
			tempDistractorExcludeBox.setChecked(true);
		}
	}

	/**
	 * Rebuilds the checked set from the links stored for rowId, plus any distractor whose name
	 * equals extraDistractor, and shows the checked names joined by commas. With names A, B, C, a
	 * stored link to B and extra "C", B and C are checked and the title reads "B, C". Unsaved
	 * checks are discarded, and with nothing checked the ka string is shown.
	 */
	private void updateDistractorText(String extraDistractor) {
		distractorSelected = new boolean[distractorIds.length];
		Set<Integer> selectedIds = LadyCycle.database.getDayDistractors(rowId);
		String text = "";
		for (int i = 0; i < distractorIds.length; i++) {
			if (!selectedIds.contains(distractorIds[i])
					&& (extraDistractor == null || !distractorNames[i].equals(extraDistractor))) {
				distractorSelected[i] = false;
			} else {
				distractorSelected[i] = true;
				text = text + distractorNames[i] + ", ";
			}
		}
		// Removes the trailing ", " left by the loop.
		if (text.length() > 2) {
			text = text.substring(0, text.length() - 2);
		}
		if (text.length() == 0) {
			distractorTitle.setText(resources.getString(R.string.ka));
		} else {
			distractorTitle.setText(text);
		}
	}

	/**
	 * Opens the appearance specification dialog with its checkboxes preset from the stored links.
	 * checked has one slot per label, but the loop below touches slots 0 to 20, so aussehenLabels
	 * needs at least 21 entries.
	 */
	private void showAussehenDialog() {
		Set<Integer> specified = LadyCycle.database.getDayAussehenSpecifications(rowId);
		final boolean[] checked = new boolean[aussehenLabels.size()];
		// specification ids of the appearance start at 22
		for (int i = 0; i < aussehenLabels.size(); i++) {
			if (specified.contains(i + 22)) {
				checked[i] = true;
			} else {
				checked[i] = false;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_zervixschleim_specify_aussehen, null);

		int aussehen = zervixAussehen;
		// The heading of the current aussehen category gets a highlighted background; value 0
		// highlights none.
		if (aussehen == 1) {
			((TextView) dialogView.findViewById(R.id.def_zervixschleim_aussehen_o))
					.setBackgroundColor(Color.parseColor("#4b1d1d"));
		} else if (aussehen == 2) {
			((TextView) dialogView.findViewById(R.id.def_zervixschleim_aussehen_s))
					.setBackgroundColor(Color.parseColor("#4b1d1d"));
		} else if (aussehen == 3) {
			((TextView) dialogView.findViewById(R.id.def_zervixschleim_aussehen_sp))
					.setBackgroundColor(Color.parseColor("#4b1d1d"));
		}

		// Checkbox views are looked up by resource name, def_zervixschleim_aussehen_0 to _20, so
		// the layout has to define all 21 ids.
		for (int i = 0; i < 21; i++) {
			CheckBox box = (CheckBox) dialogView.findViewById(getResources()
					.getIdentifier("def_zervixschleim_aussehen_" + i, "id", getPackageName()));
			final int index = i;
			box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						checked[index] = true;
					} else {
						checked[index] = false;
					}
				}
			});
			box.setChecked(checked[i]);
		}

		Button okButton = (Button) dialogView.findViewById(R.id.def_zervixschleim_aussehen_ok);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The day is saved first when it has no row yet, so the specification links have a
				// row id to attach to. A rejected save (-2) links nothing and keeps the dialog open.
				if (rowId == -1 && saveDay() == -2L) {
					return;
				}
				// The loop runs in ascending order, so the highest checked index decides the
				// category: index 0 gives 1, 1 to 9 give 2, and 10 to 20 give 3. Checking indexes
				// 0 and 5 stores ids 22 and 27 and sets aussehen to 2. With nothing checked, all
				// links are removed and the current value is kept, but its title is still
				// refreshed.
				ArrayList<Integer> list = new ArrayList<>();
				int newAussehen = 0;
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						list.add(i + 22);
						if (i == 0) {
							newAussehen = 1;
						} else if (i > 0 && i < 10) {
							newAussehen = 2;
						} else if (i > 9 && i < 21) {
							newAussehen = 3;
						}
					}
				}
				// Links are replaced before the setter runs, because setZervixAussehen reads them
				// back to build the title.
				LadyCycle.database.setDayAussehenSpecifications(rowId, list);
				if (newAussehen != 0) {
					setZervixAussehen(newAussehen);
				} else {
					setZervixAussehen(zervixAussehen);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Same flow as the appearance dialog, with ids starting at 10 and 12 checkboxes, so
	 * empfindenLabels needs at least 12 entries.
	 */
	private void showEmpfindenDialog() {
		Set<Integer> specified = LadyCycle.database.getDayEmpfindenSpecifications(rowId);
		final boolean[] checked = new boolean[empfindenLabels.size()];
		// specification ids of the sensation start at 10
		for (int i = 0; i < empfindenLabels.size(); i++) {
			if (specified.contains(i + 10)) {
				checked[i] = true;
			} else {
				checked[i] = false;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_zervixschleim_specify_empfinden, null);

		int empfinden = zervixEmpfinden;
		// The heading of the current empfinden category gets a highlighted background; value 0
		// highlights none.
		if (empfinden == 1) {
			((TextView) dialogView.findViewById(R.id.def_zervixschleim_empfinden_t))
					.setBackgroundColor(Color.parseColor("#4b1d1d"));
		} else if (empfinden == 2) {
			((TextView) dialogView.findViewById(R.id.def_zervixschleim_empfinden_o))
					.setBackgroundColor(Color.parseColor("#4b1d1d"));
		} else if (empfinden == 3) {
			((TextView) dialogView.findViewById(R.id.def_zervixschleim_empfinden_f))
					.setBackgroundColor(Color.parseColor("#4b1d1d"));
		} else if (empfinden == 4) {
			((TextView) dialogView.findViewById(R.id.def_zervixschleim_empfinden_sp))
					.setBackgroundColor(Color.parseColor("#4b1d1d"));
		}

		// Checkbox views def_zervixschleim_empfinden_0 to _11 are looked up by resource name.
		for (int i = 0; i < 12; i++) {
			CheckBox box = (CheckBox) dialogView.findViewById(getResources()
					.getIdentifier("def_zervixschleim_empfinden_" + i, "id", getPackageName()));
			final int index = i;
			box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						checked[index] = true;
					} else {
						checked[index] = false;
					}
				}
			});
			box.setChecked(checked[i]);
		}

		Button okButton = (Button) dialogView.findViewById(R.id.def_zervixschleim_empfinden_ok);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rowId == -1 && saveDay() == -2L) {
					return;
				}
				// The highest checked index wins: 0 to 3 give 1, 4 gives 2, 5 gives 3, and 6 to 11
				// give 4. Checking indexes 2 and 4 stores ids 12 and 14 and sets empfinden to 2.
				// These ranges match the id ranges setZervixEmpfinden reads: 10 to 13, 14, 15 and
				// 16 to 21.
				ArrayList<Integer> list = new ArrayList<>();
				int newEmpfinden = 0;
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						list.add(i + 10);
						if (i >= 0 && i < 4) {
							newEmpfinden = 1;
						} else if (i == 4) {
							newEmpfinden = 2;
						} else if (i == 5) {
							newEmpfinden = 3;
						} else if (i > 5 && i < 12) {
							newEmpfinden = 4;
						}
					}
				}
				// Links are written before the setter so the title is built from the new set.
				LadyCycle.database.setDayEmpfindenSpecifications(rowId, list);
				if (newEmpfinden != 0) {
					setZervixEmpfinden(newEmpfinden);
				} else {
					setZervixEmpfinden(zervixEmpfinden);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * updateDistractorText runs first, so the dialog starts from the stored links plus
	 * extraDistractor, and the multi-choice list writes straight into distractorSelected. OK saves
	 * and replaces the links; the negative button opens the prompt for a new distractor name.
	 */
	private void showDistractorDialog(String extraDistractor) {
		updateDistractorText(extraDistractor);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
				.setTitle(R.string.def_temp_distractor_title)
				.setMultiChoiceItems(distractorNames, distractorSelected,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								distractorSelected[which] = isChecked;
							}
						})
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The exclusion flag is set first so the save stores it. The day is saved
						// before linking, so a new day gets a row id. The stored links are then
						// replaced by the checked set.
						excludeTemperatureIfDistracted();
						saveDay();
						// Ids are collected in array order from the checked positions and replace
						// all links of the row.
						ArrayList<Integer> list = new ArrayList<>();
						for (int i = 0; i < distractorSelected.length; i++) {
							if (distractorSelected[i]) {
								list.add(distractorIds[i]);
							}
						}
						LadyCycle.database.setDayDistractors(rowId, list);
						updateDistractorText(null);
					}
				})
				.setNegativeButton(R.string.def_body_other_eletitle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showCustomDistractorPrompt();
					}
				});
		builder.create();
		builder.show();
	}

	/**
	 * Reads one line of text as a new distractor name and passes it to the confirmation; Cancel
	 * clears customDistractor.
	 */
	private void showCustomDistractorPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.def_temp_distractor_custom_prompt);
		final EditText inputCustomDistractor = new EditText(this);
		inputCustomDistractor.setInputType(InputType.TYPE_CLASS_TEXT);
		inputCustomDistractor.setMaxLines(1);
		inputCustomDistractor.setTextColor(Color.WHITE);
		builder.setView(inputCustomDistractor);
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				customDistractor = inputCustomDistractor.getText().toString();
				confirmNewDistractor(customDistractor);
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				customDistractor = "";
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * After confirmation the name is added and the arrays are reloaded, so the new distractor has
	 * a position. The distractor dialog then reopens with the name as extraDistractor, so the new
	 * entry starts checked although no link exists yet. Any distractor with the same name is
	 * checked too.
	 */
	private void confirmNewDistractor(final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(resources.getString(R.string.confirm_create_new_distractor) + " " + name);
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				entryStore.addDistractor(name);
				customDistractor = "";
				loadDistractors();
				showDistractorDialog(name);
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.data_entry_form_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The up arrow behaves like back; every other item goes to handleMenuItem.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return handleMenuItem(item);
		}
		onBackPressed();
		return true;
	}

	/**
	 * Handles only the info toggle: it flips the disableforminfo preference and refreshes the
	 * icons. Returning false for other items lets the default menu handling continue.
	 */
	private boolean handleMenuItem(MenuItem item) {
		if (item.getItemId() != R.id.ctx_disableforminfo) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("disableforminfo", !prefs.getBoolean("disableforminfo", false));
		editor.commit();
		updateInfoIcons();
		return true;
	}

	/**
	 * Wires a collapsible section: a checked toggle means collapsed, and a tap on the heading
	 * flips the toggle. The start state comes from prefKey, where 1 means collapsed and
	 * defaultCollapsed applies when nothing is stored. Passing null to collapse or expand applies
	 * that state without writing the preference, while the listener's calls store each new state.
	 */
	private void setupSection(int toggleId, final int formId, int headingId, final String prefKey, int defaultCollapsed) {
		final ToggleButton toggle = (ToggleButton) findViewById(toggleId);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					collapse(findViewById(formId), prefKey);
				} else {
					expand(findViewById(formId), prefKey);
				}
			}
		});
		if (prefs.getInt(prefKey, defaultCollapsed) == 1) {
			collapse(findViewById(formId), null);
			toggle.setChecked(true);
		} else {
			expand(findViewById(formId), null);
			toggle.setChecked(false);
		}
		((RelativeLayout) findViewById(headingId)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle.toggle();
			}
		});
	}

	/**
	 * Shows each info icon with a help message on tap, or hides them all and drops their listeners
	 * when disableforminfo is true.
	 */
	private void updateInfoIcons() {
		ImageView temperatureInfo = (ImageView) findViewById(R.id.def_temperatur_title_id_info);
		ImageView dateInfo = (ImageView) findViewById(R.id.def_date_title_id_info);
		ImageView timeInfo = (ImageView) findViewById(R.id.def_time_title_id_info);
		ImageView blutungenInfo = (ImageView) findViewById(R.id.def_blutungen_title_id);
		ImageView messweiseInfo = (ImageView) findViewById(R.id.def_messweise_title_id_info);
		ImageView distractorInfo = (ImageView) findViewById(R.id.def_temp_distractor_title_id_info);
		ImageView zervixQualityInfo = (ImageView) findViewById(R.id.def_zervixschleimquality_id_info);
		ImageView gbmInfo = (ImageView) findViewById(R.id.def_gbm_title_id_info);
		ImageView gvInfo = (ImageView) findViewById(R.id.def_gv_title_id_info);
		ImageView commentInfo = (ImageView) findViewById(R.id.def_comment_title_id_info);

		if (prefs.getBoolean("disableforminfo", false)) {
			temperatureInfo.setOnClickListener(null);
			dateInfo.setOnClickListener(null);
			timeInfo.setOnClickListener(null);
			blutungenInfo.setOnClickListener(null);
			messweiseInfo.setOnClickListener(null);
			distractorInfo.setOnClickListener(null);
			zervixQualityInfo.setOnClickListener(null);
			gbmInfo.setOnClickListener(null);
			gvInfo.setOnClickListener(null);
			commentInfo.setOnClickListener(null);
			temperatureInfo.setVisibility(View.GONE);
			dateInfo.setVisibility(View.GONE);
			timeInfo.setVisibility(View.GONE);
			blutungenInfo.setVisibility(View.GONE);
			messweiseInfo.setVisibility(View.GONE);
			distractorInfo.setVisibility(View.GONE);
			zervixQualityInfo.setVisibility(View.GONE);
			gbmInfo.setVisibility(View.GONE);
			gvInfo.setVisibility(View.GONE);
			commentInfo.setVisibility(View.GONE);
		} else {
			temperatureInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_basalbodytempmeasure));
				}
			});
			dateInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_date));
				}
			});
			timeInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_timepointofbasalmeasurement));
				}
			});
			blutungenInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_blutungen));
				}
			});
			messweiseInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_temperaturmessweise));
				}
			});
			distractorInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_tempdisturb));
				}
			});
			zervixQualityInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_cervicalmucusquali));
				}
			});
			gbmInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_cervix));
				}
			});
			gvInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_geschlechtsverkehr));
				}
			});
			commentInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessage(getString(R.string.help_kommentar));
				}
			});
			temperatureInfo.setVisibility(View.VISIBLE);
			dateInfo.setVisibility(View.VISIBLE);
			timeInfo.setVisibility(View.VISIBLE);
			blutungenInfo.setVisibility(View.VISIBLE);
			messweiseInfo.setVisibility(View.VISIBLE);
			distractorInfo.setVisibility(View.VISIBLE);
			zervixQualityInfo.setVisibility(View.VISIBLE);
			gbmInfo.setVisibility(View.VISIBLE);
			gvInfo.setVisibility(View.VISIBLE);
			commentInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The action bar title is set again on each resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getSupportActionBar().setTitle(R.string.def_basic_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views built from the layout.
		setTheme(LadyCycle.getThemeStyle());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_entry_form_basic);

		Drawable upArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.backvector_white,
				getApplicationContext().getTheme());
		// The up arrow drawable is tinted with the app text color before it is set.
		upArrow.setColorFilter(LadyCycle.textColor, PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setElevation(0.0F);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		resources = getResources();

		mode = prefs.getString("mode", "advanced");
		usage = prefs.getString("usage", "fertility");
		specialRule = prefs.getString("specialrule", "none");
		timePreference = prefs.getLong("timepreference", 0L);
		entryStore = LadyCycle.database;
		// Without the shared database nothing can be loaded or saved, so the activity closes at
		// once.
		if (entryStore == null) {
			finish();
			return;
		}
		setContentView(R.layout.data_entry_form_basic);

		// The specification label maps are loaded once here and used by the dialogs and the title
		// builders.
		empfindenLabels = entryStore.getEmpfindenSpecifications();
		aussehenLabels = entryStore.getAussehenSpecifications();

		// Both branches wire the same save button and differ in what follows a save. Without the
		// advanced form, a successful save recalculates the cycles before the activity closes.
		if (!prefs.getBoolean("show_advanced_form", LadyCycle.defaultShowAdvancedForm(prefs))) {
			setContentView(R.layout.data_entry_form_basic);
			((Button) findViewById(R.id.save_and_quit)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long result;
					try {
						// Any exception from saveDay is shown and treated like a rejected save, so
						// the form stays open.
						result = saveDay();
					} catch (Exception e) {
						showMessage("An error occured while saving: " + e.toString());
						result = -2L;
					}
					// -2: input was rejected or saving failed, stay on the form
					if (result == -2L) {
						return;
					}
					// -1 skips the recalculation but still closes the form; -2 has already
					// returned.
					if (result != -1L) {
						entryStore.recalculate();
						LadyCycle.cyclesRecalculated = true;
					}
					finish();
				}
			});
		} else {
			setContentView(R.layout.data_entry_form_basic);
			((Button) findViewById(R.id.save_and_quit)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long result = saveDay();
					if (result == -2L) {
						return;
					}
					// The preference is read again at click time. When the save returned a row,
					// the advanced form opens with that row id, the periode value and the date;
					// this form closes either way.
					if (prefs.getBoolean("show_advanced_form", LadyCycle.defaultShowAdvancedForm(prefs))) {
						Intent intent = new Intent(DataEntryForm.this, DataEntryFormAdvanced.class);
						if (result != -1L) {
							Bundle extras = new Bundle();
							extras.putInt("basic_rowid", (int) result);
							extras.putInt("periode", periodeValue);
							extras.putInt("mYear", year);
							extras.putInt("mMonth", month);
							extras.putInt("mDay", day);
							intent.putExtras(extras);
							ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(
									getApplicationContext(), R.anim.abc_fade_in, R.anim.abc_fade_out);
							startActivity(intent, options.toBundle());
						}
					}
					finish();
				}
			});
		}

		scrollView = (ScrollView) findViewById(R.id.def_basic_scrollview_id);
		((Button) findViewById(R.id.nextday)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextDay();
			}
		});
		((Button) findViewById(R.id.previousday)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousDay();
			}
		});

		temperatureInput = (AutoCompleteTextView) findViewById(R.id.def_temperatur_value_id);
		commentInput = (EditText) findViewById(R.id.def_comment_value_id);
		exclusionReasonInput = (EditText) findViewById(R.id.def_zervix_excluded_comment_value_id);
		dateTitle = (TextView) findViewById(R.id.def_date_title_out_id);
		timeTitle = (TextView) findViewById(R.id.def_time_title_out_id);
		degreeUnit = (TextView) findViewById(R.id.def_temperatur_degree_id);
		periodeTitle = (TextView) findViewById(R.id.def_periode_title_out_id);
		zwischenblutungTitle = (TextView) findViewById(R.id.def_zwischenblutung_title_out_id);
		schmierblutungTitle = (TextView) findViewById(R.id.def_schmierblutung_title_out_id);
		messweiseTitle = (TextView) findViewById(R.id.def_messweise_title_out_id);
		distractorTitle = (TextView) findViewById(R.id.def_temp_distractor_title_out_id);
		zervixEmpfindenTitle = (TextView) findViewById(R.id.def_zervixschleim_empfinden_title_out_id);
		excludedCommentLayout = (RelativeLayout) findViewById(R.id.def_zervix_excluded_comment_layout_id);
		zervixQualityLayout = (RelativeLayout) findViewById(R.id.def_zervix_quality_layout_id);
		zervixAussehenTitle = (TextView) findViewById(R.id.def_zervixschleim_aussehen_title_out_id);
		gbmLageTitle = (TextView) findViewById(R.id.def_gbm_lage_eletitle_out_id);
		gbmOeffnungTitle = (TextView) findViewById(R.id.def_gbm_oeffnung_eletitle_out_id);
		gbmFestigkeitTitle = (TextView) findViewById(R.id.def_gbm_festigkeit_eletitle_out_id);
		zervixQualityTitle = (TextView) findViewById(R.id.def_aggregate_zervixquality_title_out_id);
		gvTitle = (TextView) findViewById(R.id.def_gv_title_out_id);

		periodeChoices = resources.getStringArray(R.array.def_periode_choices);
		messweiseEntries = resources.getStringArray(R.array.pref_messweise_entries);
		empfindenChoices = resources.getStringArray(R.array.def_zervixschleim_empfinden_choices);
		aussehenChoices = resources.getStringArray(R.array.def_zervixschleim_aussehen_choices);
		gbmLageChoices = resources.getStringArray(R.array.def_gbm_lage_choices);
		gbmOeffnungChoices = resources.getStringArray(R.array.def_gbm_oeffnung_choices);
		gbmFestigkeitChoices = resources.getStringArray(R.array.def_gbm_festigkeit_choices);
		gvChoices = resources.getStringArray(R.array.def_gv_choices);
		degreeEntries = resources.getStringArray(R.array.pref_degree_entries);

		// The preference holds the unit index as a string; it only picks the unit label shown
		// after the temperature.
		int degreeIndex = Integer.parseInt(prefs.getString("degree", "0"));
		degreeUnit.setText(" " + degreeEntries[degreeIndex]);

		loadDistractors();
		updateInfoIcons();

		weightInput = (EditText) findViewById(R.id.def_weight_value_id);
		// Returning false leaves the editor action to the default handling.
		weightInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		weightUnit = (TextView) findViewById(R.id.def_weight_unit_id);
		String[] weightUnitEntries = resources.getStringArray(R.array.pref_weightunit_entries);
		int weightUnitIndex = Integer.parseInt(prefs.getString("weightunit", "0"));
		weightUnit.setText(" " + weightUnitEntries[weightUnitIndex]);

		commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		// Any edit marks the form as changed; the same holds for the two watchers below.
		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				changed = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		exclusionReasonInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		exclusionReasonInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				changed = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		temperatureInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		temperatureInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.i("Form", "is " + s + " start " + start + " before " + before + " count " + count);
				changed = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		((TextView) findViewById(R.id.def_date_title_out_id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
		((RelativeLayout) findViewById(R.id.def_date_change_all)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
		((TextView) findViewById(R.id.def_time_title_out_id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});
		((RelativeLayout) findViewById(R.id.def_time_change_all)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});

		periodeSeekBar = (SeekBar) findViewById(R.id.def_periode_seekbar_id);
		periodeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Once ready is set, a periode above 0 checks the zervix and gbm toggles. That
				// runs setupSection's listener, which collapses both sections and stores the
				// collapsed state.
				periodeValue = progress;
				periodeTitle.setText(periodeChoices[periodeValue]);
				// during a period the zervix and gbm sections are collapsed
				if (ready && periodeValue > 0) {
					((ToggleButton) findViewById(R.id.toggle_zervixschleim_id)).setChecked(true);
					((ToggleButton) findViewById(R.id.toggle_gbm_id)).setChecked(true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		zwischenblutungSeekBar = (SeekBar) findViewById(R.id.def_zwischenblutung_seekbar_id);
		zwischenblutungSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Zwischenblutung and schmierblutung reuse the periodeChoices labels.
				zwischenblutungValue = progress;
				zwischenblutungTitle.setText(periodeChoices[zwischenblutungValue]);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		schmierblutungSeekBar = (SeekBar) findViewById(R.id.def_schmierblutung_seekbar_id);
		schmierblutungSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				schmierblutungValue = progress;
				schmierblutungTitle.setText(periodeChoices[schmierblutungValue]);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		((RelativeLayout) findViewById(R.id.def_messweise_title_out_id_all))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(5);
					}
				});
		((RelativeLayout) findViewById(R.id.def_temp_distractor_title_out_id_all))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(4);
					}
				});

		empfindenSeekBar = (SeekBar) findViewById(R.id.def_zervixschleim_empfinden_seekbar_id);
		empfindenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setZervixEmpfinden sets the same progress again, which does not fire this
				// listener a second time because the value is unchanged. The hint is shown only
				// for moves by the user.
				setZervixEmpfinden(progress);
				if (fromUser) {
					showNoGbmZervixHint();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		aussehenSeekBar = (SeekBar) findViewById(R.id.def_zervixschleim_aussehen_seekbar_id);
		aussehenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setZervixAussehen(progress);
				if (fromUser) {
					showNoGbmZervixHint();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		cervixExcludedCheckBox = (CheckBox) findViewById(R.id.def_zervixinvalid_eletitle_id);
		cervixExcludedCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Excluding the cervix keeps the mucus values but disables their inputs; the
				// quality label is recomputed either way.
				if (((CheckBox) v).isChecked()) {
					cervixExcluded = 1;
					disableZervixFields();
				} else {
					cervixExcluded = 0;
					enableZervixFields();
				}
				updateZervixQuality();
			}
		});
		cervixExcludedCheckBox.setTextColor(0xB3FFFFFF);

		tempDistractorExcludeBox = (CheckBox) findViewById(R.id.def_tempdistractor_exclude_id);
		tempDistractorExcludeBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Manual setting of the temperature exclusion; excludeTemperatureIfDistracted can
				// also set it when distractors are saved.
				if (((CheckBox) v).isChecked()) {
					temperatureExcluded = 1;
				} else {
					temperatureExcluded = 0;
				}
			}
		});
		tempDistractorExcludeBox.setTextColor(0xB3FFFFFF);

		lowerZervixCheckBox = (CheckBox) findViewById(R.id.def_is_lower_zervix_eletitle_id);
		lowerZervixCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lower-quality choice changes only the label picked by updateZervixQuality.
				if (((CheckBox) v).isChecked()) {
					lowerZervixQuality = 1;
				} else {
					lowerZervixQuality = 0;
				}
				updateZervixQuality();
			}
		});
		// Hidden until updateZervixQuality reaches the highest quality.
		lowerZervixCheckBox.setVisibility(View.INVISIBLE);
		lowerZervixCheckBox.setTextColor(0xB3FFFFFF);

		gbmLageSeekBar = (SeekBar) findViewById(R.id.def_gbm_lage_seekbar_id);
		gbmLageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Like the other gbm bars, it stores the index, shows its label and offers the
				// hint on user moves.
				gbmLageIndex = progress;
				gbmLageTitle.setText(gbmLageChoices[gbmLageIndex]);
				if (fromUser) {
					showNoGbmZervixHint();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		gbmOeffnungSeekBar = (SeekBar) findViewById(R.id.def_gbm_oeffnung_seekbar_id);
		gbmOeffnungSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				gbmOeffnungIndex = progress;
				gbmOeffnungTitle.setText(gbmOeffnungChoices[gbmOeffnungIndex]);
				if (fromUser) {
					showNoGbmZervixHint();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		festigkeitSeekBar = (SeekBar) findViewById(R.id.def_gbm_festigkeit_seekbar_id);
		festigkeitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				gbmFestigkeitIndex = progress;
				gbmFestigkeitTitle.setText(gbmFestigkeitChoices[gbmFestigkeitIndex]);
				if (fromUser) {
					showNoGbmZervixHint();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		((RelativeLayout) findViewById(R.id.def_gv_title_out_id_all)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(11);
			}
		});
		((Button) findViewById(R.id.def_zervixschleim_aussehen_specify_id))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The specify buttons go through the managed ids 22 and 23, which build a
						// fresh dialog on each call.
						showDialog(22);
					}
				});
		((Button) findViewById(R.id.def_zervixschleim_empfinden_specify_id))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(23);
					}
				});

		// When no state is stored, the temperature and blutungen sections start expanded and the
		// other three start collapsed.
		setupSection(R.id.toggle_basaltemperature_id, R.id.forms_basaltemperature_id,
				R.id.basaltemperature_heading_id, "entryform_basic_forms_basaltemperature_id_collapsed", 0);
		setupSection(R.id.toggle_blutungen_id, R.id.forms_blutungen_id,
				R.id.blutungen_heading_id, "entryform_basic_forms_blutungen_id_collapsed", 0);
		setupSection(R.id.toggle_zervixschleim_id, R.id.forms_zervixschleim_id,
				R.id.zervixschleim_heading_id, "entryform_basic_forms_zervixschleim_id_collapsed", 1);
		setupSection(R.id.toggle_gbm_id, R.id.forms_gbm_id,
				R.id.gbm_heading_id, "entryform_basic_forms_gbm_id_collapsed", 1);
		setupSection(R.id.toggle_weitere_angaben_id, R.id.forms_weitere_angaben_id,
				R.id.weitere_angaben_heading_id, "entryform_basic_forms_weitere_angaben_id_collapsed", 1);

		// Defaults to today. With fromtutorial the extras are ignored and today is kept. mYear and
		// mDay of 0 count as absent, while mMonth is taken as given because 0 is January;
		// Bundle.getInt returns 0 for a missing key.
		final Bundle extras = getIntent().getExtras();
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		if (extras != null && !extras.getBoolean("fromtutorial")) {
			if (extras.getInt("mYear") != 0) {
				year = extras.getInt("mYear");
			}
			month = extras.getInt("mMonth");
			if (extras.getInt("mDay") != 0) {
				day = extras.getInt("mDay");
			}
		}

		// Loads whatever findDay returns for the key and hands it to showDay.
		showDay(entryStore.findDay(year + "-" + pad(month + 1) + "-" + pad(day)));

		if (temperatureInput != null) {
			String temperatureString = temperatureInput.getText().toString();
			if (temperatureString.length() != 0) {
				// an invisible focusable view keeps the filled temperature field from taking focus
				RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.relative_layout_id);
				LinearLayout focusHolder = new LinearLayout(getApplicationContext());
				focusHolder.setFocusable(true);
				focusHolder.setFocusableInTouchMode(true);
				// Zero-size layout params, so the focus holder takes no room on screen.
				focusHolder.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				rootLayout.addView(focusHolder);
			}
		}

		// Coming from the tutorial, the date picker opens right after the day is loaded.
		if (extras != null && extras.getBoolean("fromtutorial")) {
			showDialog(1);
		}

		// Set last, so every listener fired during setup has run with ready false.
		this.ready = true;
	}

	/**
	 * The hint appears only during a period, after loading and when the user moves a bar, until it
	 * is dismissed with the "don't show" button. One already showing is not shown again.
	 */
	private void showNoGbmZervixHint() {
		if (ready && periodeValue > 0 && prefs.getBoolean(LadyCycle.KEY_SHOW_NOGBMZERVIX_INFO, true)
				&& (noGbmZervixHint == null || !noGbmZervixHint.isShowing())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.infoapp_title);
			builder.setMessage(R.string.message_nogbmzervix);
			// Only the "don't show" button stores false. Closing the hint any other way leaves the
			// preference on, so the next user move during a period can show it again.
			builder.setPositiveButton(R.string.backup_reminder_dontshow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(LadyCycle.KEY_SHOW_NOGBMZERVIX_INFO, false);
					editor.commit();
				}
			});
			noGbmZervixHint = builder.create();
			noGbmZervixHint.show();
		}
	}

	protected void previousDay() {
		// Saves before moving; a rejected save keeps the current day.
		changeDay(true, -1);
	}

	protected void nextDay() {
		changeDay(true, 1);
	}

	/**
	 * Calendar.add carries over month and year boundaries: 31 January + 1 gives 1 February, and 1
	 * January - 1 gives 31 December of the year before. The form is refreshed only when a record
	 * is found for the new date. A rejected save (-2) keeps the form on the shown day.
	 */
	protected void changeDay(boolean save, int offset) {
		if (save && saveDay() == -2L) {
			return;
		}
		// The time of day of this calendar plays no part; only the date fields are set and
		// shifted.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.add(Calendar.DAY_OF_MONTH, offset);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

		Day record = entryStore.findDay(year + "-" + pad(month + 1) + "-" + pad(day));
		if (record != null) {
			showDay(record);
			updateDistractorText(null);
			scrollToTop();
		}
		// Cleared after every move, whether or not a record was found.
		changed = false;
	}

	protected void scrollToTop() {
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Stores the form values.
	 * @return the row id, or -2 if the input was rejected
	 */
	protected long saveDay() {
		// Future-date check. Calendar.HOUR is the 12-hour field, so setting it to 0 gives midnight
		// in the morning and noon in the afternoon, keeping the current seconds. Either way today
		// is never later than now, while tomorrow is about twelve hours or more ahead. Minutes and
		// hours are coarser divisions of the same difference, so the test rejects any difference
		// of at least one second.
		Calendar selected = Calendar.getInstance();
		selected.set(Calendar.YEAR, year);
		selected.set(Calendar.MONTH, month);
		selected.set(Calendar.DAY_OF_MONTH, day);
		selected.set(Calendar.HOUR, 0);
		selected.set(Calendar.MINUTE, 0);
		Calendar now = Calendar.getInstance();
		long difference = selected.getTime().getTime() - now.getTime().getTime();
		long seconds = difference / 1000L;
		long minutes = difference / 60000L;
		long hours = difference / 3600000L;
		if (seconds > 0L || minutes > 0L || hours > 0L) {
			Toast.makeText(getApplicationContext(), resources.getString(R.string.day_not_in_future),
					Toast.LENGTH_LONG).show();
			return -2L;
		}

		// Full timestamp text, for example hour 8 and minute 5 end in " 08:05"; entrydate below
		// holds the date part alone.
		StringBuilder dateTime = new StringBuilder().append(year).append("-").append(pad(month + 1)).append("-")
				.append(pad(day)).append(" ").append(pad(hour)).append(":").append(pad(minute));
		StringBuilder entryDate = new StringBuilder().append(year).append("-").append(pad(month + 1)).append("-")
				.append(pad(day));
		// Display name of the default zone in the default locale, stored with each row.
		String timeZone = TimeZone.getDefault().getDisplayName();
		String temperatureString = temperatureInput.getText().toString();

		// Fixed '.' separator, whatever the device locale, so input is read with a dot and stored
		// with one or two fraction digits: 36.5 becomes "36.5" and 36.456 becomes "36.46". The
		// weight uses the same format.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		DecimalFormat format = new DecimalFormat("#.##", symbols);
		format.setMinimumFractionDigits(1);
		format.setMaximumFractionDigits(2);

		double weight = 0.0;
		double temperature;
		if (temperatureString != null && temperatureString.length() != 0) {
			try {
				temperature = format.parse(temperatureString).doubleValue();
			} catch (ParseException e) {
				showMessage("Tempstring parsing error: " + e.toString());
				temperature = 0.0;
			}
			// Both limits are inclusive: in Celsius, 33.0 and 42.0 pass and 32.9 fails; in
			// Fahrenheit the range is 91.4 to 108.0. LadyCycle.useCelsius chooses the range.
			if (LadyCycle.useCelsius) {
				if (temperature < 33.0 || temperature > 42.0) {
					Toast.makeText(getApplicationContext(),
							resources.getString(R.string.temp_is_not_in_range_celcius), Toast.LENGTH_LONG).show();
					return -2L;
				}
			} else if (temperature < 91.4 || temperature > 108.0) {
				Toast.makeText(getApplicationContext(),
						resources.getString(R.string.temp_is_not_in_range_fahrenheit), Toast.LENGTH_LONG).show();
				return -2L;
			}
		} else {
			temperature = 0.0;
		}

		// The weight has no range check; an unreadable value stays 0.0, which showDay later shows
		// as an empty field.
		String weightString = weightInput.getText().toString();
		if (weightString != null && weightString.length() != 0) {
			try {
				weight = format.parse(weightString).doubleValue();
			} catch (ParseException e) {
				// unreadable weight is stored as 0
			}
		}

		// Keys are the table's column names; temperature and weight are stored as formatted
		// strings.
		ContentValues values = new ContentValues();
		values.put("entrydate", entryDate.toString());
		values.put("dt", dateTime.toString());
		values.put("timezone", timeZone);
		values.put("temperatur", format.format(temperature));
		values.put("messweise", messweiseIndex);
		values.put("periode", periodeValue);
		values.put("zwischenblutung", zwischenblutungValue);
		values.put("schmierblutung", schmierblutungValue);
		values.put("zervixschleim_empfinden", zervixEmpfinden);
		values.put("zervixschleim_aussehen", zervixAussehen);
		values.put("cervix_excluded", cervixExcluded);
		values.put("temperaturvalue_excluded", temperatureExcluded);
		values.put("is_lower_zervixquality", lowerZervixQuality);
		values.put("gbm_lage", gbmLageIndex);
		values.put("gbm_oeffnung", gbmOeffnungIndex);
		values.put("gbm_festigkeit", gbmFestigkeitIndex);
		values.put("gv", gvIndex);
		values.put("comment_text", commentInput.getText().toString());
		values.put("cervix_excluded_reason", exclusionReasonInput.getText().toString());
		values.put("usage", usage);
		values.put("specialrule", specialRule);
		values.put("weight", format.format(weight));
		// postpill is 1 only when specialRule is "postpill".
		if (specialRule.equals("postpill")) {
			values.put("postpill", 1);
		} else {
			values.put("postpill", 0);
		}

		// After the first insert rowId holds the new id, so later saves of the same day update
		// that row. LadyCycle.entriesChanged is set after either path.
		if (rowId != -1) {
			entryStore.updateDay(values, rowId);
		} else {
			rowId = (int) entryStore.insertDay(values);
		}
		LadyCycle.entriesChanged = true;
		return rowId;
	}

	/**
	 * Sets aussehen, moves the seekbar and builds the title from the specifications stored for
	 * rowId. With none stored, the plain choice label is used. Value 2 lists the labels of ids 23
	 * to 31 and value 3 those of ids 32 to 42. Value 1, value 0, or a value with no stored id in
	 * its range shows the choice label. For example, value 2 with stored ids 24 and 35 shows only
	 * the label of 24. The method ends by recomputing the quality.
	 */
	private void setZervixAussehen(int value) {
		zervixAussehen = value;
		aussehenSeekBar.setProgress(zervixAussehen);
		Set<Integer> specified = LadyCycle.database.getDayAussehenSpecifications(rowId);
		if (specified.size() == 0) {
			zervixAussehenTitle.setText(aussehenChoices[zervixAussehen]);
		} else {
			String text = "";
			int count;
			if (zervixAussehen == 1) {
				text = aussehenChoices[zervixAussehen] + ", ";
				count = 0;
			} else if (zervixAussehen == 2) {
				count = 0;
				for (int id = 23; id < 32; id++) {
					if (specified.contains(id)) {
						text = text + aussehenLabels.get(id) + ", ";
						count++;
					}
				}
			} else if (zervixAussehen == 3) {
				count = 0;
				for (int id = 32; id < 43; id++) {
					if (specified.contains(id)) {
						text = text + aussehenLabels.get(id) + ", ";
						count++;
					}
				}
			} else {
				count = 0;
			}
			if (count == 0) {
				text = aussehenChoices[zervixAussehen] + ", ";
			}
			String label = text.length() > 0 ? text.substring(0, text.length() - 2) : text;
			zervixAussehenTitle.setText(label);
		}
		updateZervixQuality();
	}

	/**
	 * count starts at 1, so for values 2 and 3 a stored id 14 or 15 keeps its label. Values 1 and
	 * 4 count matches in ids 10 to 13 and 16 to 21. For example, value 4 with stored ids 12, 17
	 * and 19 shows the labels of 17 and 19 joined by ", ". Without a match, the choice label is
	 * used.
	 */
	private void setZervixEmpfinden(int value) {
		zervixEmpfinden = value;
		empfindenSeekBar.setProgress(zervixEmpfinden);
		Set<Integer> specified = LadyCycle.database.getDayEmpfindenSpecifications(rowId);
		if (specified.size() == 0) {
			zervixEmpfindenTitle.setText(empfindenChoices[zervixEmpfinden]);
		} else {
			String text = "";
			int count = 1;
			if (zervixEmpfinden == 1) {
				count = 0;
				for (int id = 10; id < 14; id++) {
					if (specified.contains(id)) {
						text = text + empfindenLabels.get(id) + ", ";
						count++;
					}
				}
			} else if (zervixEmpfinden == 2) {
				if (specified.contains(14)) {
					text = empfindenLabels.get(14) + ", ";
				} else {
					count = 0;
				}
			} else if (zervixEmpfinden == 3) {
				if (specified.contains(15)) {
					text = empfindenLabels.get(15) + ", ";
				} else {
					count = 0;
				}
			} else if (zervixEmpfinden == 4) {
				count = 0;
				for (int id = 16; id < 22; id++) {
					if (specified.contains(id)) {
						text = text + empfindenLabels.get(id) + ", ";
						count++;
					}
				}
			} else {
				count = 0;
			}
			if (count == 0) {
				text = empfindenChoices[zervixEmpfinden] + ", ";
			}
			String label = text.length() > 0 ? text.substring(0, text.length() - 2) : text;
			zervixEmpfindenTitle.setText(label);
		}
		updateZervixQuality();
	}

	/**
	 * Managed picker and choice dialogs are cached after the first showDialog, so their values
	 * must be refreshed from the fields each time they open.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Ids 5 and 11 are single-choice lists, so checking the current index also clears the item
		// checked before.
		if (id == 0) {
			((TimePickerDialog) dialog).updateTime(hour, minute);
		} else if (id == 1) {
			((DatePickerDialog) dialog).updateDate(year, month, day);
		} else if (id == 5 || id == 11) {
			((AlertDialog) dialog).getListView().setItemChecked(id == 5 ? messweiseIndex : gvIndex, true);
		}
	}

	/**
	 * Date title: the weekday name followed by the app's date pattern, in the locale chosen in
	 * preferences, with digits passed through DigitLocalizer.
	 */
	private void updateDateText() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		String pattern = ((SimpleDateFormat) LadyCycle.displayDateFormat).toLocalizedPattern();
		SimpleDateFormat format = new SimpleDateFormat("EEEE, " + pattern, LadyCycle.getSelectedLocale(getResources(), prefs));
		dateTitle.setText(DigitLocalizer.getInstance().localize(format.format(calendar.getTime())));
	}

	private void updateTimeText() {
		timeTitle.setText((new StringBuilder()).append(pad(hour)).append(":").append(pad(minute)));
	}

	/**
	 * Pads values 0 to 9 to two digits: 7 gives "07" and 12 gives "12". It is used for date keys
	 * and time text.
	 */
	public static String pad(int value) {
		return ((value > 9) ? "" : "0") + value;
	}

	/**
	 * The message is read as HTML and gets a single neutral OK button.
	 */
	void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Html.fromHtml(message));
		builder.setNeutralButton("OK", null);
		builder.create().show();
	}

	/**
	 * Stores 0 under prefKey when one is given. The natural height is measured, and the view
	 * starts at 1 pixel and grows linearly; on the last frame the height becomes WRAP_CONTENT, so
	 * later content changes resize the view. The duration is the height in dp as milliseconds, so
	 * 300 pixels at density 2 take 150 ms.
	 */
	public void expand(final View view, String prefKey) {
		if (prefKey != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(prefKey, 0);
			editor.commit();
		}
		view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = view.getMeasuredHeight();
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				view.getLayoutParams().height = interpolatedTime == 1.0F
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(animation);
	}

	/**
	 * Stores 1 under prefKey when one is given. The view shrinks from its current measured height
	 * and turns GONE on the last frame; the small height from the frame before stays in its layout
	 * params until expand resets it to 1. The duration uses the same dp-based formula as expand.
	 */
	public void collapse(final View view, String prefKey) {
		if (prefKey != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(prefKey, 1);
			editor.commit();
		}
		final int initialHeight = view.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1.0F) {
					view.setVisibility(View.GONE);
				} else {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					layoutParams.height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(animation);
	}

}
