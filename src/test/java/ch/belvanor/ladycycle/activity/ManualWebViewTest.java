/*
 * Tests for ManualWebView's choice of help page. open() sets the app language, launches the
 * activity with a "jumper" key, and returns the asset path it loaded into the web view with the
 * android_asset prefix removed, or null when no URL was loaded.
 */
package ch.belvanor.ladycycle.activity;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManualWebViewTest {

    private ManualWebView manual;

    @Before
    public void setUp() {
        DayData.freshDatabase();
    }

    private String open(String language, String key) {
        // The language is set before the activity is built, so the page chosen follows it.
        LadyCycle.languageCode = language;
        manual = Robolectric.buildActivity(ManualWebView.class,
                new Intent(LadyCycle.appContext, ManualWebView.class).putExtra("jumper", key)).setup().get();
        String url = shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl();
        // Null covers the case where no page is loaded, as happens with an unknown key.
        return url == null ? null : url.substring("file:///android_asset/".length());
    }

    @Test
    public void eachKeyOpensItsPageInTheAppLanguage() throws Exception {
        // English pages take an "en_" prefix and German ones the bare name. A key need not match
        // its file name: "optionenhelp" maps to "konfiguration.html".
        assertEquals("en_firststeps.html", open("en", "firststeps"));
        assertEquals("firststeps.html", open("de", "firststeps"));
        assertEquals("konfiguration.html", open("de", "optionenhelp"));
        String[] keys = {"Basaltemperatur", "Datum", "Basic", "Zeitpunkt", "Menstruationsblutung", "Temperaturmessweise",
                "Zwischenblutung", "Stoerungsfaktoren", "Zervix", "Muttermund", "Geschlechtsverkehr", "Kommentar", "Advanced",
                "Datum_Advanced", "Stimmung", "Stresslevel", "Libido", "Schmerzen", "Appetit", "Gewicht", "Verdauung",
                "Koerperliche", "Psychische", "Medikation", "firststeps", "rules", "references"};
        for (String language : new String[]{"en", "de"}) {
            for (String key : keys) {
                // Opening a missing asset throws, and read() returns -1 on an empty file. A
                // positive first byte therefore shows that each page exists in both languages. The
                // key serves as the failure message.
                assertTrue(key, manual.getAssets().open(open(language, key)).read() > 0);
            }
        }
    }

    @Test
    public void unknownKeyTellsThePageDoesNotExist() {
        // An unknown key shows a toast and finishes the activity.
        open("en", "nosuchpage");
        assertEquals(manual.getString(R.string.not_existing_page), ShadowToast.getTextOfLatestToast());
        assertTrue(manual.isFinishing());
    }
}
