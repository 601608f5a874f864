/*
 * Robolectric tests that reach the settings screen the way a user does, through the main page's
 * menu, and then check three things: what the settings screen leaves in the default
 * SharedPreferences, which toast it shows, and how the main page looks once it is resumed. setUp
 * builds the main activity, pauses it and builds the settings activity from the intent the main
 * activity started. Each test then changes preferences through the real preference widgets. The
 * backToMainPage helper finishes the settings screen, resumes the main page and drains the main
 * looper, so the main page's reaction to a change can be asserted.
 */
package ch.belvanor.ladycycle.activity;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.WebRequestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ConfigurationActivityTest {

    private ActivityController<LadyCycle> main;
    private ConfigurationActivity settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        DayData.freshDatabase();
        // Running AsyncTasks inline on the calling thread makes their results visible as soon as
        // the triggering call returns, with no looper draining.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext);
        // the settings opened from the main page's menu
        main = Robolectric.buildActivity(LadyCycle.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        // Pausing here mirrors the real lifecycle while settings is in front. Without it,
        // main.resume() in backToMainPage would not pass through onResume, where the tests expect
        // the main page to react.
        main.pause();
        // The settings activity is built from the exact intent the menu click started, so it gets
        // the same extras a real launch would.
        settings = Robolectric.buildActivity(ConfigurationActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    private void backToMainPage() {
        settings.finish();
        main.resume();
        // Draining the looper runs the work that resume posted, such as recreating the activity or
        // starting the overlay, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String enter(String key, String value) {
        ((EditTextPreference) settings.findPreference(key)).setText(value);
        // This returns what the settings screen persisted after its own checks, so a clamped entry
        // comes back changed: "10" for mincycleduration comes back as "20". It returns null if
        // nothing was stored.
        return prefs.getString(key, null);
    }

    /** Clicks the setting's row in the list; returns the usage derived. */
    private String click(String key) {
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The row is matched by object identity with the preference. If no row matches,
            // nothing is clicked and the current usage is returned unchanged.
            if (rows.getItem(i) == settings.findPreference(key)) {
                // The click goes through the list view with a null row view, the same way a tap on
                // row i reaches the preference screen.
                settings.getListView().performItemClick(null, i, i);
            }
        }
        // Reading "usage" after each click lets callers follow how the derived value changes step
        // by step. It is "" if "usage" was never stored.
        return prefs.getString("usage", "");
    }

    private void toast(int text, String value) {
        // The expected text is the resource string plus the suffix. The suffix carries its own
        // leading space, as in " 20", and is "" for messages without a value.
        assertEquals(settings.getString(text) + value, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooShortMinimumCycleIsClampedAndMovesTheFertileStart() {
        DayData.twoCycles();
        LadyCycle.database.recalculate();
        // This baseline of 5 with the fixture's default minimum shows that the later 0 comes only
        // from the new minimum.
        assertEquals(5, LadyCycle.database.getPeriodStart(0));
        assertEquals("20", enter("mincycleduration", "10"));
        toast(R.string.pref_min_mincycleduration, " 20");
        // The test expects the recalculation to happen only when the main page resumes, not when
        // the preference is set.
        backToMainPage();
        // shortest cycle 20 days: fertile from day 1 (20 - 20)
        assertEquals(0, LadyCycle.database.getPeriodStart(0));
    }

    @Test
    public void numberSettingsAreKeptInTheirRange() {
        // Values above the maximum are clamped down to it, just as values below the minimum are
        // raised.
        assertEquals("100", enter("mincycleduration", "150"));
        toast(R.string.pref_max_mincycleduration, " 100");
        // Birth year is kept between 1950 and 2010: 2020 becomes 2010 and 1900 becomes 1950.
        assertEquals("2010", enter("birthyear", "2020"));
        assertEquals("1950", enter("birthyear", "1900"));
        // Unlike the clamped settings, a firsthigherday below 7 is refused outright: nothing is
        // stored, so the read-back is null, and the method's "" is expected for it.
        assertEquals("", enter("firsthigherday", "5"));
        toast(R.string.pref_min_firsthigherday, " 7");
        // automatic backup and auto-import exclude each other
        click("autoexport");
        click("autoimport");
        // The default of true means this passes only if false was actually stored for autoimport.
        assertEquals(false, prefs.getBoolean("autoimport", true));
        toast(R.string.pref_not_both_true, "");
        // the report server is a setting too
        enter("reportserver", "http://127.0.0.1:8089/production/lc/");
        // The server URL helper must return the entered value unchanged.
        assertEquals("http://127.0.0.1:8089/production/lc/", WebRequestClient.getServerUrl(settings));
    }

    @Test
    public void usageFollowsTheUsageBoxes() {
        // Sequence: ticking childwish gives fertility. Pregnancy then wins and clears childwish.
        // Childwish back on clears pregnancy. Unticking childwish falls back to contraception. The
        // fertile-days box gives selfawareness.
        assertEquals("fertility", click("usage_childwish"));
        assertEquals("pregnancy", click("usage_pregnancy"));
        assertEquals(false, prefs.getBoolean("usage_childwish", true));
        assertEquals("fertility", click("usage_childwish"));
        assertEquals(false, prefs.getBoolean("usage_pregnancy", true));
        assertEquals("contraception", click("usage_childwish"));
        assertEquals("selfawareness", click("usage_determine_fertile_days"));
        backToMainPage();
        // With the selfawareness usage in place, the resumed main page sets the static plainLogo
        // flag.
        assertTrue(LadyCycle.plainLogo);
    }

    @Test
    public void themeChangeRecreatesTheMainPageInTheNewTheme() {
        // The old instance is kept so the test can prove that a theme change recreates the
        // activity rather than restyling the existing one.
        LadyCycle before = main.get();
        ((ListPreference) settings.findPreference("selectedthemenew")).setValue("1");
        backToMainPage();
        assertNotSame(before, main.get());
        TypedValue accent = new TypedValue();
        main.get().getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        // The accent is resolved from the recreated activity's theme, so it must match theme "1",
        // not the default theme.
        assertEquals(0xFFBA68C8, accent.data);
        // no grass with this theme
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.grass).getVisibility());
    }

    @Test
    public void logoStyleChangeShowsTheLadyOverlayOnTheMainPage() {
        ((ListPreference) settings.findPreference("selectedthemelady")).setValue("2");
        backToMainPage();
        // After a logo style change, resuming the main page starts the overlay. The overlay is
        // built from that started intent.
        LadyOverlay lady = Robolectric.buildActivity(LadyOverlay.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ImageView fertile = (ImageView) lady.findViewById(R.id.ladyoverlay_womanlogo_fertile);
        // The fertile image in the overlay must come from the style-2 drawable.
        assertEquals(R.drawable.womanlogo2_fruchtbar, shadowOf(fertile.getDrawable()).getCreatedFromResId());
        lady.findViewById(R.id.lady_overlay_ok_id).performClick();
        assertTrue(lady.isFinishing());
        main.pause().resume();
        // A second pause and resume starts nothing, so the overlay appears only once after the
        // change.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        ImageView logo = (ImageView) main.get().findViewById(R.id.womanlogo);
        // The main page's own logo switches to the style-2 drawable as well.
        assertEquals(R.drawable.womanlogo2, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
