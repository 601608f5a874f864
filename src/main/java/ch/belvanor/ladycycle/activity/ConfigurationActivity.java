/*
 * Hosts the settings screen built from R.xml.configuration and reacts to each edit. Two
 * per-preference listeners warn about certain choices. The activity itself is registered as a
 * shared-preference listener only between onResume and onPause. It validates numeric text fields,
 * keeps pairs of check boxes from both being on, and raises static flags on LadyCycle
 * (preferencesChanged, recalculationNeeded, themeChanged and others). Writing a corrected value
 * back through a preference fires that listener again for the same key, so each correction must
 * produce a value the next pass accepts or skips.
 */
package ch.belvanor.ladycycle.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.DataImporter;

import java.util.Locale;

public class ConfigurationActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
    /**
     * Set at the end of onCreate and read only inside callbacks, which run after onCreate has
     * returned.
     */
    private Resources resources;
	private Preference mensPredictionPreference;
	private Preference ovulationMethodPreference;

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so settings edits are handled only while this
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		getActionBar().setTitle(R.string.configuration_activity);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configuration);
		
		getPreferenceScreen().getSharedPreferences();
		
		// The listener requires a preference with this key in R.xml.configuration; without it
		// the next line throws.
		mensPredictionPreference = getPreferenceScreen().findPreference("menspredictiononlyafterovu");
	    mensPredictionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    	
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean value = (Boolean)newValue;
				// Clearing the box only warns. The listener returns true either way, so the new
				// value is always stored.
				if(!value){
		        	new AlertDialog.Builder(mensPredictionPreference.getContext())
						.setTitle(R.string.def_warning_title)
						.setMessage(resources.getString(R.string.def_warning_estimate_next_mens))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
		
							}
						})
						.show();
		    	}
				return true;
			}
	    });
	    
	    
	    ovulationMethodPreference = getPreferenceScreen().findPreference("ovulationcalculationmethod");
	    ovulationMethodPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    	
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Any new ovulation method, not only the two that get a warning, marks cycle data
				// for recalculation.
				LadyCycle.recalculationNeeded = true;
				// List values arrive as strings, so "0" and "1" are compared as text.
				if(newValue.equals("0") || newValue.equals("1") ){
		        	new AlertDialog.Builder(ovulationMethodPreference.getContext())
						.setTitle(R.string.def_warning_title)
						.setMessage(resources.getString(R.string.def_warning_estimate_ovulation))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
		
							}
						})
						.show();
		    	}
				return true;
			}
	    });
		
		resources = getResources();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Set for every key, including keys with no branch below, such as "usage" written by
        // updateUsagePreference.
        LadyCycle.preferencesChanged = true;

        if ("selectedlanguagelccode".equals(key)) {

            // From API level 25 the app's locale is not switched here; the user is only told to
            // change the system language.
            if (Build.VERSION.SDK_INT >= 25) {
                Toast.makeText(this, resources.getString(R.string.change_system_language), Toast.LENGTH_LONG).show();
            } else {
                LadyCycle.languageChanged = true;
                String language = sharedPreferences.getString("selectedlanguagelccode", Locale.getDefault().getLanguage());

                String[] splits;
                String country;
                // A value like "de+CH" splits into language "de" and country "CH". A value without
                // "+" keeps the device's current country.
                if (language.contains("+")) {
                    splits = language.split("\\+");
                    language = splits[0];
                    country = splits[1];
                } else {
                    country = Locale.getDefault().getCountry();
                }
                LadyCycle.setLocale(this.getApplicationContext(), language, country);
                // Closes the settings screen right after the locale is switched; languageChanged
                // stays set for other code to read.
                finish();
            }
        } else if ("mincycleduration".equals(key)) {
            String mindays = sharedPreferences.getString(key, "");
            if (mindays.equals("")) {
                return;
            }
            // Text other than "" that is not a number makes parseInt throw; the empty string was
            // handled just above.
            int minday = Integer.parseInt(mindays);
            // Out-of-range values are clamped: 150 becomes "100" and 12 becomes "20". setText
            // stores the clamped value, which calls this method again with the same key. That
            // second pass sees a value in range and changes nothing further.
            if (minday > 100) {
                ((EditTextPreference) findPreference(key)).setText("100");
                Toast.makeText(this, resources.getString(R.string.pref_max_mincycleduration) + " 100", Toast.LENGTH_LONG).show();
            } else if (minday < 20) {
                ((EditTextPreference) findPreference(key)).setText("20");
                Toast.makeText(this, resources.getString(R.string.pref_min_mincycleduration) + " 20", Toast.LENGTH_LONG).show();
            }
            // Set on every non-empty entry, whether it was clamped or not.
            LadyCycle.recalculationNeeded = true;
        } else if ("degree".equals(key)) {
            LadyCycle.displaySettingsChanged = true;
        } else if ("useoldfont".equals(key)) {
            LadyCycle.displaySettingsChanged = true;
        } else if ("birthyear".equals(key)) {
            String bys = sharedPreferences.getString(key, "");
            if (bys.equals("")) {
                return;
            }
            int birthyear = Integer.parseInt(bys);
            // Same clamping as the cycle length, to the range 1950 to 2010. Birth year changes set
            // no recalculation flag.
            if (birthyear > 2010) {
                ((EditTextPreference) findPreference(key)).setText("2010");
                Toast.makeText(this, resources.getString(R.string.pref_max_birthyear) + " 2010", Toast.LENGTH_LONG).show();
            } else if (birthyear < 1950) {
                ((EditTextPreference) findPreference(key)).setText("1950");
                Toast.makeText(this, resources.getString(R.string.pref_min_birthyear) + " 1950", Toast.LENGTH_LONG).show();
            }
        } else if ("selectedthemenew".equals(key)) {
            LadyCycle.themeChanged = true;
            String thema = sharedPreferences.getString(key, "12");
            // theme 12 switches grass on and selects lady theme 4
            int themeint = Integer.parseInt(thema);
            CheckBoxPreference grass = (CheckBoxPreference) findPreference("show_grass");
            // Any other theme clears the grass box; only theme 12 also forces the lady theme.
            // Setting that list fires this method again with key selectedthemelady, which sets
            // showLadyOverlay.
            if (themeint == 12) {
                grass.setChecked(true);
                ListPreference ladyth = (ListPreference) findPreference("selectedthemelady");
                ladyth.setValue("4");
            } else {
                grass.setChecked(false);
            }
        } else if ("firsthigherday".equals(key)) {
            String higherdays = sharedPreferences.getString(key, "");
            if (higherdays.equals("")) {
                return;
            }
            int higherday = Integer.parseInt(higherdays);
            // Unlike the two fields above, an out-of-range value is cleared, not clamped: 5 or 120
            // becomes "". The nested pass for "" returns early, and this first pass then still
            // sets recalculationNeeded.
            if (higherday > 100) {
                ((EditTextPreference) findPreference(key)).setText("");
                Toast.makeText(this, resources.getString(R.string.pref_max_firsthigherday) + " 100", Toast.LENGTH_LONG).show();
            } else if (higherday < 7) {
                ((EditTextPreference) findPreference(key)).setText("");
                Toast.makeText(this, resources.getString(R.string.pref_min_firsthigherday) + " 7", Toast.LENGTH_LONG).show();
            }
            LadyCycle.recalculationNeeded = true;
        } else if ("autoimport".equals(key) || "autoexport".equals(key)) {
            boolean autoimport = sharedPreferences.getBoolean("autoimport", false);
            boolean autoexport = sharedPreferences.getBoolean("autoexport", false);

            // When both are on, auto-import is switched off. That fires this method again for
            // autoimport with only autoexport on, so neither branch runs.
            if (autoimport && autoexport) {
                Toast.makeText(this, resources.getString(R.string.pref_not_both_true), Toast.LENGTH_LONG).show();
                ((CheckBoxPreference) findPreference("autoimport")).setChecked(false);
            } else if (autoimport) {
                // Only while auto-import stays on; the branch above has just switched it off.
                DataImporter.prepareAutoImport();
                Toast.makeText(this, resources.getString(R.string.import_choose_file_in_menu), Toast.LENGTH_LONG).show();
            }
        } else if ("selectedthemelady".equals(key)) {
            // LadyOverlay clears this flag when its OK button is tapped.
            LadyCycle.showLadyOverlay = true;
        } else if ("usage_childwish".equals(key)) {
            updateUsagePreference();
            boolean childwish = sharedPreferences.getBoolean("usage_childwish", false);
            boolean pregnancy = sharedPreferences.getBoolean("usage_pregnancy", false);
            // The two usage boxes exclude each other. Checking child wish while pregnancy is on
            // clears pregnancy, which fires the usage_pregnancy branch and recomputes "usage". For
            // example, the first pass writes "pregnancy", and the nested pass then writes
            // "fertility".
            if (childwish && pregnancy) {
                ((CheckBoxPreference) findPreference("usage_pregnancy")).setChecked(false);
            }
        } else if ("usage_determine_fertile_days".equals(key)) {
            updateUsagePreference();
        } else if ("usage_pregnancy".equals(key)) {
            updateUsagePreference();
            boolean childwish = sharedPreferences.getBoolean("usage_childwish", false);
            boolean pregnancy = sharedPreferences.getBoolean("usage_pregnancy", false);
            // Mirror of the child wish branch: checking pregnancy clears child wish, and the
            // nested usage_childwish pass recomputes "usage".
            if (childwish && pregnancy) {
                ((CheckBoxPreference) findPreference("usage_childwish")).setChecked(false);
            }
        }
    }

    /**
     * Derives the single "usage" string from the three usage check boxes and commits it to the
     * default shared preferences.
     */
    private void updateUsagePreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = preferences.edit();
        boolean childwish = preferences.getBoolean("usage_childwish", false);
        boolean pregnancy = preferences.getBoolean("usage_pregnancy", false);
        boolean calculatefertiledays = preferences.getBoolean("usage_determine_fertile_days", false);

        // The four ifs are not chained with else, so a later match overwrites an earlier one.
        // Pregnancy always wins; child wish without pregnancy gives "fertility". The fertile-days
        // box counts only when both other boxes are off, choosing "contraception" over
        // "selfawareness".
        if (childwish && !pregnancy) {
            editor.putString("usage", "fertility");
            // Each commit fires onSharedPreferenceChanged with key "usage", which only sets
            // preferencesChanged.
            editor.commit();
        } if (!childwish && calculatefertiledays && !pregnancy) {
            editor.putString("usage", "contraception");
            editor.commit();
        } if (!childwish && !calculatefertiledays && !pregnancy) {
            editor.putString("usage", "selfawareness");
            editor.commit();
        } if (pregnancy) {
            editor.putString("usage", "pregnancy");
            editor.commit();
        }
    }
}
