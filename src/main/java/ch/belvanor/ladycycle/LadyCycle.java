/*
 * Runs the main screen and keeps process-wide static state that the other screens read and write:
 * settings, colours, formats, the shared database and change flags. onCreate loads the settings
 * into the static fields and sets the theme. It then opens the shared database and recalculates
 * its cycles once per process, attaches the main page fragment, and shows the tutorial, a backup
 * or the password prompt. Other screens raise static flags to report what they changed. onResume
 * reads and clears those flags, reapplies the settings, recreates the activity on a theme change,
 * and starts a recalculation when data changed. The menu opens the other screens or starts the
 * backup, import and export tasks.
 */
package ch.belvanor.ladycycle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import ch.belvanor.ladycycle.activity.ConfigurationActivity;
import ch.belvanor.ladycycle.activity.Diary;
import ch.belvanor.ladycycle.activity.LadyOverlay;
import ch.belvanor.ladycycle.activity.ManualWebView;
import ch.belvanor.ladycycle.activity.PremiumActivity;
import ch.belvanor.ladycycle.activity.Statistics;
import ch.belvanor.ladycycle.activity.analyse.AnalyseDisplay;
import ch.belvanor.ladycycle.activity.analyse.Correlation;
import ch.belvanor.ladycycle.activity.analyse.WeightChart;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.DataImporter;
import ch.belvanor.ladycycle.helper.TutorialDialogs;
import ch.belvanor.ladycycle.helper.WebRequestClient;
import ch.belvanor.ladycycle.ibuttonreader.IButtonActivity;
import ch.belvanor.ladycycle.task.DatabaseBackupTask;
import ch.belvanor.ladycycle.task.DatabaseImportTask;
import ch.belvanor.ladycycle.task.ExportCsvTask;
import ch.belvanor.ladycycle.task.RecalculationTask;
import ch.belvanor.ladycycle.test.TestActivity;
import ch.belvanor.ladycycle.ui.main.MainPageFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Main activity. Holds the app-wide state the screens read (context, database, settings, colours,
 * formats and flags) and shows the main page.
 */
public class LadyCycle extends AppCompatActivity {

    public static final String PREF_TUTORIAL_DONE = "tutorial_done";
    public static final String PREF_OVERLAY_TUTORIAL_SHOWN = "tutorial_overlay_main_shown";
    public static final String calendarOverlayShownKey = "calendar_overlay_shown";
    public static final String KEY_SHOW_NOGBMZERVIX_INFO = "show_nogbmzervix_info";

    public static final int homeSection = 0;

    /**
     * Set first thing in onCreate; isNetworkAvailable and requestPremiumReport dereference it, so
     * they must not run before an instance of this activity has been created.
     */
    public static Context appContext;
    /**
     * Static, so it outlives activity recreation: onCreate opens and recalculates it only while it
     * is still null.
     */
    public static CycleDatabase database;
    public static WebRequestClient webService;
    /**
     * Replaced on each onCreate so that it refreshes the fragment of the current instance rather
     * than of a destroyed one.
     */
    public static RecalculationTask.Callback taskCallback;

    // state of the data
    public static boolean calculating = false;
    public static boolean isLoading = false;
    public static boolean isUpdating = false;
    public static boolean cycleDataLoaded = false;
    /**
     * Copied from the phase mark of the current cycle's last day by CycleDatabase.updateCycleInfo,
     * and 0 when there is no cycle.
     */
    public static int fertilityStatus = 0;

    // flags raised by the screens
    public static boolean importPending = false;
    public static boolean dataChanged = false;
    public static boolean entriesChanged = false;
    public static boolean recalculationNeeded = false;
    public static boolean cyclesRecalculated = false;
    public static boolean autoExportPending = false;
    public static boolean preferencesChanged = false;
    public static boolean displaySettingsChanged = false;
    public static boolean themeChanged = false;
    public static boolean languageChanged = false;
    public static boolean showLadyOverlay = false;
    public static boolean premium = false;
    public static boolean premiumUpdated = false;

    // settings
    public static boolean useCelsius = true;
    public static double temperatureStep = 0.05;
    public static double riseThreshold = 0.2;
    public static String weightUnit = "kg";
    public static boolean pregnancyUsage = false;
    public static boolean plainLogo = false;
    public static boolean requireCycleMarks = true;
    public static int ovulationCalculationMethod = 0;
    public static boolean showGrass = true;
    public static boolean useCustomFont = false;
    public static boolean showCycleData = true;
    public static int logoStyle = 4;
    public static int measureMethod = 0;
    public static int cycleType = 2;
    public static int riseShape = 2;
    public static String languageCode;
    public static String selectedCountry;
    /**
     * Replaced by applySettings and setLocale with a medium date format of the selected locale;
     * the database uses it for every date text it returns.
     */
    public static DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /** Config lines ("KEY,value") sent along with the next report request. */
    public static String requestConfig;

    // colours
    public static int textColor = Color.WHITE;
    public static int unsetColor = 0xDDFFFFFF;
    public static int colorRedAccent = 0xFFFF5252;
    public static int colorRedAccentAlt = 0xFFD50000;
    public static int colorRedBright = 0xFFFF1744;
    public static int colorLilac = 0xFFCE93D8;
    public static int colorLilacAlt = 0xFFAB47BC;
    public static int colorPurple = 0xFF8E24AA;
    public static int colorDeepPurple = 0xFF4527A0;
    public static int colorRgbBlue = 0xFF1E88E5;
    public static int colorRgbLilac = 0xFFB39DDB;
    public static int colorRgbPink = 0xFFF06292;
    public static int colorInfertileLight = 0xFFA5D6A7;
    public static int colorFertileLight = 0xFFFFCC80;
    public static int colorGreenLight = 0xFF81C784;
    public static int colorGreenDark = 0xFF2E7D32;
    public static int colorOrangeLight = 0xFFFFB74D;
    public static int colorBlueLight = 0xFF90CAF9;
    public static int colorTealDark = 0xFF004D40;
    public static int colorCyan = 0xFF00E5FF;

    /**
     * Read by getThemeStyle, getThemeColor and the colour switch in applySettings; 1 and 2 pick
     * their own theme and any other value, including the default 12, picks the third.
     */
    private static int themeId = 12;
    private static int section = homeSection;

    private MainPageFragment mainPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings must be read and the theme set before super.onCreate and setContentView,
        // because views are inflated with the theme active at that point.
        appContext = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        applySettings(appContext, prefs);
        setTheme(getThemeStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Only the first instance in a process opens and recalculates on the main thread;
        // isLoading stays true for the whole of that work, so other code can tell that the cycles
        // are not ready yet.
        if (database == null) {
            isLoading = true;
            database = new CycleDatabase(appContext);
            database.open();
            database.recalculate();
            isLoading = false;
        }
        if (webService == null) {
            webService = WebRequestClient.getInstance(appContext);
        }

        // After a recreation the fragment manager has already restored the fragment, so a new one
        // is added only when none is found; commitNow attaches it at once, so
        // TutorialDialogs.setup below receives an attached fragment.
        mainPage = (MainPageFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (mainPage == null) {
            mainPage = new MainPageFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, mainPage).commitNow();
        }
        taskCallback = new RecalculationTask.Callback() {
            @Override
            public void onRecalculated() {
                // The fragment may have no view yet or any more when a recalculation finishes, and
                // a refresh is then skipped.
                if (mainPage != null && mainPage.getView() != null) {
                    mainPage.refreshCycleView();
                }
            }
        };

        // A finished tutorial allows the automatic backup, and only on a fresh start; a null
        // savedInstanceState rules out rotations and other recreations.
        if (!prefs.getBoolean(PREF_TUTORIAL_DONE, false)) {
            TutorialDialogs.setup(this, mainPage);
        } else if (savedInstanceState == null && prefs.getBoolean("autoexport", false)) {
            new DatabaseBackupTask(false, this).execute();
        }
        // An empty stored password means no protection. The prompt also appears only on a fresh
        // start, so a rotation does not ask again.
        if (savedInstanceState == null && !prefs.getString("pwdprotect", "").isEmpty()) {
            askPassword(prefs.getString("pwdprotect", ""));
        }
    }

    /** Asks for the password chosen in the tutorial until the right one is entered. */
    private void askPassword(final String password) {
        final EditText input = new EditText(this);
        input.setMaxLines(1);
        input.setTextColor(Color.WHITE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.pwdprotect_enterpwd)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!input.getText().toString().equals(password)) {
                            Toast.makeText(LadyCycle.this, R.string.pwdprotect_wrongpwd, Toast.LENGTH_SHORT).show();
                            askPassword(password);
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any settings flag makes applySettings reread all settings. A theme change then recreates
        // the activity and returns early, so the data flags below are left set for the onResume of
        // the new instance.
        if (preferencesChanged || displaySettingsChanged || themeChanged || languageChanged) {
            applySettings(appContext, prefs);
            preferencesChanged = false;
            displaySettingsChanged = false;
            languageChanged = false;
            if (themeChanged) {
                themeChanged = false;
                recreate();
                return;
            }
        }
        // The flags are cleared before the check on calculating. While a recalculation is already
        // running, no second task starts and the running one is left to report through
        // taskCallback.
        if (importPending || dataChanged || entriesChanged || recalculationNeeded) {
            importPending = false;
            dataChanged = false;
            entriesChanged = false;
            recalculationNeeded = false;
            if (!calculating) {
                new RecalculationTask(this, taskCallback).execute();
            }
        } else if (cyclesRecalculated) {
            cyclesRecalculated = false;
            taskCallback.onRecalculated();
        }
        // The pending flag is always cleared, but the backup runs only while the autoexport
        // setting is on.
        if (autoExportPending) {
            autoExportPending = false;
            if (prefs.getBoolean("autoexport", false)) {
                new DatabaseBackupTask(false, this).execute();
            }
        }
        // The overlay is started on every resume while the flag stays set; this method does not
        // clear it.
        if (showLadyOverlay) {
            startActivity(new Intent(this, LadyOverlay.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item returns true as handled, and any other id is passed to the superclass.
        int id = item.getItemId();
        if (id == R.id.menu_diary) {
            startWithCycles(Diary.class);
        } else if (id == R.id.menu_statistics) {
            startActivity(new Intent(this, Statistics.class));
        } else if (id == R.id.menu_analysis) {
            startWithCycles(AnalyseDisplay.class);
        } else if (id == R.id.menu_correlation) {
            startActivity(new Intent(this, Correlation.class));
        } else if (id == R.id.menu_weightchart) {
            startWithCycles(WeightChart.class);
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, ConfigurationActivity.class));
        } else if (id == R.id.menu_manual) {
            startActivity(new Intent(this, ManualWebView.class).putExtra("jumper", "firststeps"));
        } else if (id == R.id.menu_ibutton) {
            startActivity(new Intent(this, IButtonActivity.class));
        } else if (id == R.id.menu_premium) {
            requestPremiumReport();
        } else if (id == R.id.menu_backup) {
            new DatabaseBackupTask(true, this).execute();
        } else if (id == R.id.menu_import) {
            chooseImportFile();
        } else if (id == R.id.menu_export_csv) {
            new ExportCsvTask(this).execute();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Opens a screen that shows a cycle, or says that there is none yet, as the main page does. */
    private void startWithCycles(Class<?> screen) {
        if (database.hasCycles()) {
            startActivity(new Intent(this, screen));
        } else {
            Toast.makeText(this, R.string.nocycles, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists the database files below the backup directory and imports the one the user picks.
     */
    private void chooseImportFile() {
        // Finds .db files at any depth below the backup directory and sorts them by their path,
        // using File's natural order.
        final ArrayList<File> files = new ArrayList<File>();
        File backupDirectory = DataImporter.getBackupDirectory();
        collectBackups(backupDirectory, files);
        Collections.sort(files);
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            // Each name is the path relative to the backup directory, cut after the directory and
            // its separator: a file b.db in a subdirectory a of the backup directory is listed as
            // "a/b.db".
            names[i] = files.get(i).getAbsolutePath().substring(backupDirectory.getAbsolutePath().length() + 1);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_import)
                .setMessage(files.isEmpty() ? getString(R.string.import_no_files) : null)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index picked in the dialog matches the index in files, because names
                        // was built from the sorted list in the same order.
                        new DatabaseImportTask(files.get(which), true, LadyCycle.this).execute();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    private static void collectBackups(File dir, ArrayList<File> files) {
        // listFiles gives null when dir is not a directory or cannot be read, and such a branch is
        // simply skipped.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectBackups(child, files);
            } else if (child.getName().endsWith(".db")) {
                files.add(child);
            }
        }
    }

    /**
     * Reads the settings into the static fields the screens use.
     */
    public static void applySettings(Context context, SharedPreferences prefs) {
        Resources res = context.getResources();
        // A degree setting of "0" means Celsius, and anything else Fahrenheit. The step and rise
        // threshold double for Fahrenheit: 0.05 becomes 0.1 and 0.2 becomes 0.4.
        useCelsius = prefs.getString("degree", "0").equals("0");
        temperatureStep = useCelsius ? 0.05 : 0.1;
        riseThreshold = useCelsius ? 0.2 : 0.4;
        // The stored setting is an index into the weight unit entries, and it must parse as an int
        // within that array's range or this throws.
        weightUnit = res.getStringArray(R.array.pref_weightunit_entries)[Integer.parseInt(prefs.getString("weightunit", "0"))];
        pregnancyUsage = prefs.getString("usage", "fertility").equals("pregnancy");
        // The stored setting is inverted here: plainLogo is true when determining fertile days is
        // switched off.
        plainLogo = !prefs.getBoolean("usage_determine_fertile_days", true);
        requireCycleMarks = prefs.getBoolean("menspredictiononlyafterovu", true);
        ovulationCalculationMethod = Integer.parseInt(prefs.getString("ovulationcalculationmethod", "0"));
        showGrass = prefs.getBoolean("show_grass", true);
        useCustomFont = prefs.getBoolean("useoldfont", false);
        themeId = Integer.parseInt(prefs.getString("selectedthemenew", "12"));
        logoStyle = Integer.parseInt(prefs.getString("selectedthemelady", "4"));
        premium = prefs.getBoolean("hasPremium", false);
        measureMethod = Integer.parseInt(prefs.getString("messweise", "0"));
        // The language, country and date format all come from one locale. This only reads the
        // setting and does not change the app's resources, which setLocale does.
        Locale locale = getSelectedLocale(res, prefs);
        languageCode = locale.getLanguage();
        selectedCountry = locale.getCountry();
        displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        // The cases must match those of getThemeStyle and getThemeColor, so that the text colours
        // fit the theme chosen there.
        switch (themeId) {
            case 1:
                textColor = Color.WHITE;
                unsetColor = 0xDDF3E5F5;
                break;
            case 2:
                textColor = Color.WHITE;
                unsetColor = 0xDDE0F2F1;
                break;
            default:
                textColor = 0xFFFFF59D;
                unsetColor = 0xDDF1F8E9;
        }
    }

    /**
     * Called in onCreate before super.onCreate, so themeId must already have been set by
     * applySettings.
     */
    public static int getThemeStyle() {
        switch (themeId) {
            case 1:
                return R.style.LadyTheme_Lilac;
            case 2:
                return R.style.LadyTheme_Teal;
            default:
                return R.style.LadyTheme_Grass;
        }
    }

    /** Accent colour of the selected theme. */
    public static int getThemeColor() {
        switch (themeId) {
            case 1:
                return 0xFFBA68C8;
            case 2:
                return 0xFF4DB6AC;
            default:
                return 0xFF9CCC65;
        }
    }

    /**
     * Returns the platform's attribute id for the checkbox style, not a style resource.
     */
    public static int getCheckBoxStyle() {
        return android.R.attr.checkboxStyle;
    }

    /**
     * Ignores prefs and always shows the basic form by default.
     */
    public static boolean defaultShowBasicForm(SharedPreferences prefs) {
        return true;
    }

    /**
     * Ignores prefs and never shows the advanced form by default.
     */
    public static boolean defaultShowAdvancedForm(SharedPreferences prefs) {
        return false;
    }

    /**
     * The locale chosen in the settings ("xx" or "xx+CC"), else the one of the resources.
     */
    public static Locale getSelectedLocale(Resources res, SharedPreferences prefs) {
        // "de+CH" gives Locale("de", "CH"), and "de" alone gives German with the default locale's
        // country. An empty setting falls back to the resources' current locale.
        String code = prefs.getString("selectedlanguagelccode", "");
        if (code.equals("")) {
            return res.getConfiguration().locale;
        }
        if (code.contains("+")) {
            String[] splits = code.split("\\+");
            return new Locale(splits[0], splits[1]);
        }
        return new Locale(code, Locale.getDefault().getCountry());
    }

    /**
     * Changes the process default locale and the resources' configuration, so strings loaded
     * afterwards use the new language. It does not store the choice in the settings.
     */
    public static void setLocale(Context context, String language, String country) {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
        languageCode = language;
        selectedCountry = country;
        displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    }

    /** a mod b, never negative */
    public static int modulo(int a, int b) {
        // Java's % keeps the sign of a, so the result is shifted into range. For example, -3 mod 7
        // gives (-3 + 7) % 7 = 4, and 10 mod 7 gives (3 + 7) % 7 = 3. b must not be 0.
        return ((a % b) + b) % b;
    }

    public static boolean isNetworkAvailable() {
        // Uses the application context, so it works from any screen once onCreate has run.
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A paid user requests the premium report on the request screen; others see the premium screen. */
    public static void requestPremiumReport() {
        // NEW_TASK is needed because the start comes from the application context rather than an
        // activity.
        Intent intent = new Intent(appContext, premium ? TestActivity.class : PremiumActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    public static void setSection(int newSection) {
        section = newSection;
    }

    /**
     * A finished backup clears a pending automatic export so that onResume does not start another
     * one.
     */
    public static void onBackupCreated(Context context) {
        autoExportPending = false;
    }
}
