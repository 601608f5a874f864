/*
 * Opens one page of the bundled HTML manual in a WebView. The caller picks the page with the
 * "jumper" string extra. LadyCycle.languageCode chooses between the German asset names and the
 * English ones prefixed with "en_". An unknown or missing jumper shows a not-existing-page toast
 * and closes the activity instead of loading anything.
 */
package ch.belvanor.ladycycle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;

public class ManualWebView extends Activity {

    /**
     * Package-private and set once in onCreate; it is null if the layout has no view with
     * R.id.webview.
     */
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up.
        setTheme(LadyCycle.getThemeStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manualview);

        webView = (WebView) findViewById(R.id.webview);
        // Without the web view the activity stays open on the bare layout; no page is loaded and
        // no toast is shown.
        if(webView == null){
            return;
        }
        // Sets the view's own background to black, which shows wherever the loaded page leaves it
        // uncovered.
        webView.setBackgroundColor(Color.BLACK);

        String jumper = "";
        Intent intent = getIntent();
        // With no intent or no extras, jumper stays "" and the chain below ends in the
        // not-existing-page branch.
        if(intent != null){
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A missing key leaves jumper "", as with no extras at all.
                jumper = bundle.getString("jumper", "");
            }
        }

        String lang = LadyCycle.languageCode;
        // A null language code falls back to English.
        if(lang == null){
            lang = "en";
        }

        // Any code containing "de" takes the German branch, so "de" and "deu" both get the German
        // pages. Every other code, including the null fallback, gets the English pages.
        if(lang.equals("deu") || lang.contains("de")){

            if(jumper.equals("Basaltemperatur")){
                webView.loadUrl("file:///android_asset/basaltemperatur.html");
            }else if(jumper.equals("Datum")){
                webView.loadUrl("file:///android_asset/datum.html");
            }else if(jumper.equals("Basic")){
                webView.loadUrl("file:///android_asset/basic.html");
            }else if(jumper.equals("Zeitpunkt")){
                webView.loadUrl("file:///android_asset/zeitpunkt.html");
            }else if(jumper.equals("Menstruationsblutung")){
                webView.loadUrl("file:///android_asset/menstruationsblutung.html");
            }else if(jumper.equals("Temperaturmessweise")){
                webView.loadUrl("file:///android_asset/temperaturmessweise.html");
            }else if(jumper.equals("Zwischenblutung")){
                webView.loadUrl("file:///android_asset/zwischenblutung.html");
            }else if(jumper.equals("Stoerungsfaktoren")){
                webView.loadUrl("file:///android_asset/stoerungsfaktoren.html");
            }else if(jumper.equals("Zervix")){
                webView.loadUrl("file:///android_asset/zervix.html");
            }else if(jumper.equals("Muttermund")){
                webView.loadUrl("file:///android_asset/muttermund.html");
            }else if(jumper.equals("Geschlechtsverkehr")){
                webView.loadUrl("file:///android_asset/geschlechtsverkehr.html");
            }else if(jumper.equals("Kommentar")){
                webView.loadUrl("file:///android_asset/kommentar.html");
            }else if(jumper.equals("Advanced")){
                webView.loadUrl("file:///android_asset/advanced.html");
            }else if(jumper.equals("Datum_Advanced")){
                webView.loadUrl("file:///android_asset/datum_advanced.html");
            }else if(jumper.equals("Stimmung")){
                webView.loadUrl("file:///android_asset/stimmung.html");
            }else if(jumper.equals("Stresslevel")){
                webView.loadUrl("file:///android_asset/stresslevel.html");
            }else if(jumper.equals("Libido")){
                webView.loadUrl("file:///android_asset/libido.html");
            }else if(jumper.equals("Schmerzen")){
                webView.loadUrl("file:///android_asset/schmerzen.html");
            }else if(jumper.equals("Appetit")){
                webView.loadUrl("file:///android_asset/appetit.html");
            }else if(jumper.equals("Gewicht")){
                webView.loadUrl("file:///android_asset/gewicht.html");
            }else if(jumper.equals("Verdauung")){
                webView.loadUrl("file:///android_asset/verdauung.html");
            } else if(jumper.equals("Koerperliche")){
                webView.loadUrl("file:///android_asset/koerperliche.html");
            }else if(jumper.equals("Psychische")){
                webView.loadUrl("file:///android_asset/psychische.html");
            }else if(jumper.equals("Medikation")){
                webView.loadUrl("file:///android_asset/medikation.html");
            } else if(jumper.equals("firststeps")){
                webView.loadUrl("file:///android_asset/firststeps.html");
            } else if(jumper.equals("rules")){
                // Here the key and the file name differ: "rules" loads regeln.html, and
                // "optionenhelp" below loads konfiguration.html.
                webView.loadUrl("file:///android_asset/regeln.html");
            } else if(jumper.equals("references")){
                webView.loadUrl("file:///android_asset/references.html");
            } else if(jumper.equals("optionenhelp")){
                webView.loadUrl("file:///android_asset/konfiguration.html");
            } else{
                // The toast uses the application context and stays visible after the activity
                // finishes, which happens right away without loading a page.
                Toast.makeText(getApplicationContext(), R.string.not_existing_page, Toast.LENGTH_LONG).show();
                finish();
            }
        }else{  // else language ENGLISH
            if(jumper.equals("Basaltemperatur")){
                webView.loadUrl("file:///android_asset/en_basaltemperatur.html");
            }else if(jumper.equals("Datum")){
                webView.loadUrl("file:///android_asset/en_datum.html");
            }else if(jumper.equals("Basic")){
                webView.loadUrl("file:///android_asset/en_basic.html");
            }else if(jumper.equals("Zeitpunkt")){
                webView.loadUrl("file:///android_asset/en_zeitpunkt.html");
            }else if(jumper.equals("Menstruationsblutung")){
                webView.loadUrl("file:///android_asset/en_menstruationsblutung.html");
            }else if(jumper.equals("Temperaturmessweise")){
                webView.loadUrl("file:///android_asset/en_temperaturmessweise.html");
            }else if(jumper.equals("Zwischenblutung")){
                webView.loadUrl("file:///android_asset/en_zwischenblutung.html");
            }else if(jumper.equals("Stoerungsfaktoren")){
                webView.loadUrl("file:///android_asset/en_stoerungsfaktoren.html");
            }else if(jumper.equals("Zervix")){
                webView.loadUrl("file:///android_asset/en_zervix.html");
            }else if(jumper.equals("Muttermund")){
                webView.loadUrl("file:///android_asset/en_muttermund.html");
            }else if(jumper.equals("Geschlechtsverkehr")){
                webView.loadUrl("file:///android_asset/en_geschlechtsverkehr.html");
            }else if(jumper.equals("Kommentar")){
                webView.loadUrl("file:///android_asset/en_kommentar.html");
            }else if(jumper.equals("Advanced")){
                webView.loadUrl("file:///android_asset/en_advanced.html");
            }else if(jumper.equals("Datum_Advanced")){
                webView.loadUrl("file:///android_asset/en_datum_advanced.html");
            }else if(jumper.equals("Stimmung")){
                webView.loadUrl("file:///android_asset/en_stimmung.html");
            }else if(jumper.equals("Stresslevel")){
                webView.loadUrl("file:///android_asset/en_stresslevel.html");
            }else if(jumper.equals("Libido")){
                webView.loadUrl("file:///android_asset/en_libido.html");
            }else if(jumper.equals("Schmerzen")){
                webView.loadUrl("file:///android_asset/en_schmerzen.html");
            }else if(jumper.equals("Appetit")){
                webView.loadUrl("file:///android_asset/en_appetit.html");
            }else if(jumper.equals("Gewicht")){
                webView.loadUrl("file:///android_asset/en_gewicht.html");
            }else if(jumper.equals("Verdauung")){
                webView.loadUrl("file:///android_asset/en_verdauung.html");
            }else if(jumper.equals("Koerperliche")){
                webView.loadUrl("file:///android_asset/en_koerperliche.html");
            }else if(jumper.equals("Psychische")){
                webView.loadUrl("file:///android_asset/en_psychische.html");
            }else if(jumper.equals("Medikation")){
                webView.loadUrl("file:///android_asset/en_medikation.html");
            } else if(jumper.equals("firststeps")){
                webView.loadUrl("file:///android_asset/en_firststeps.html");
            } else if(jumper.equals("rules")){
                // As in the German branch, "rules" loads the regeln page, here en_regeln.html.
                webView.loadUrl("file:///android_asset/en_regeln.html");
            } else if(jumper.equals("references")){
                webView.loadUrl("file:///android_asset/en_references.html");
            }else{
                Toast.makeText(getApplicationContext(), R.string.not_existing_page, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
