/*
 * Shows a screen with four buttons. Three of them request a PDF by email, and one opens a shop
 * page. Each request button runs the same checks in order: at least one completed cycle, a network
 * connection, then a stored email. If any check fails, the button stops with a toast or dialog.
 * Otherwise it writes the static LadyCycle.requestConfig string and then creates and starts an
 * upload task, so the config is always set before the task begins. The buy button only builds a
 * URL from LadyCycle.languageCode and hands it to a view intent.
 */
package ch.belvanor.ladycycle.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.activity.ConfigurationActivity;

import ch.belvanor.ladycycle.task.CustomEndpointUploadTask;
import ch.belvanor.ladycycle.task.CycleReportUploadTask;

public class TestActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before any listener is attached, so every click handler sees it set.
     */
    SharedPreferences preferences;

    /**
     * Rejects only the empty string, so any non-empty text counts as valid. A null email would
     * throw at equals; callers avoid this by reading the preference with an empty default.
     */
    private boolean checkEmail(String email) {
        if (email.equals("")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            AlertDialog alert = alertDialog.create();
            alert.setMessage(LadyCycle.appContext.getString(R.string.need_valid_premium_email));
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The configuration screen opens only when the user taps Ok. checkEmail has
                    // already returned false by then, so the click that showed the dialog sends
                    // nothing.
                    startActivity(new Intent(getApplicationContext(), ConfigurationActivity.class));
                }
            });
            alert.show();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Button requestNewCyclesheetButton = findViewById(R.id.requestNewCyclesheet);
        requestNewCyclesheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is read on every click rather than once in onCreate, so an address
                // saved in the configuration screen is used without reopening this activity.
                String email = preferences.getString("email", "");
                // getCurrentCycleIndex() must be at least 1 before a sheet is requested. Otherwise the user gets a
                // toast and nothing is sent.
                if (LadyCycle.database.getCurrentCycleIndex() < 1) {
                    Toast.makeText(getApplicationContext(), LadyCycle.appContext.getString(R.string.need_at_least_one_complete), Toast.LENGTH_LONG).show();
                    return;
                }

                // The network check comes after the cycle check and before the email check, so the
                // email dialog only appears when a request could actually be sent.
                if (!LadyCycle.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), LadyCycle.appContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!checkEmail(email)) {
                    return;
                }

                String cyclesToProcess = "";

                // The bound is getCurrentCycleIndex() + 1, so cycle indices 0 through getCurrentCycleIndex() inclusive are listed. For
                // example, getCurrentCycleIndex() = 2 gives "0;1;2;".
                for (int i = 0; i < LadyCycle.database.getCurrentCycleIndex() + 1; i++) {
                    cyclesToProcess = cyclesToProcess + i + ";";
                }

                // Drops the trailing ";" so the value reads "0;1;2" when getCurrentCycleIndex() returns 2. The null
                // check never fires here, and the empty branch cannot occur because getCurrentCycleIndex() >= 1 was
                // checked above. The result is stored in the shared LadyCycle.requestConfig field, which the
                // task sends along with the cycles.
                LadyCycle.requestConfig = "\nCYCLESHEET_cycles_to_process," + ((cyclesToProcess != null && cyclesToProcess.length() > 0) ? cyclesToProcess.substring(0, cyclesToProcess.length() - 1) : cyclesToProcess) + "\nCYCLESHEET_request_lang," + LadyCycle.languageCode + "\nCYCLESHEET_round_measurement_time,True\n";


                // This toast is shown as soon as the task is about to start. It does not depend on
                // whether the upload later succeeds.
                Toast.makeText(getApplicationContext(), LadyCycle.appContext.getString(R.string.premium_pdf_requested) + " " + email, Toast.LENGTH_LONG).show();

                // The third argument selects the sheet style. It is the only difference from the
                // handler below, which passes "traditional_cyclesheet".
                CustomEndpointUploadTask mCyclesheetRequestTask = new CustomEndpointUploadTask(email, getApplicationContext(), "modern_cyclesheet");
                mCyclesheetRequestTask.execute();
            }
        });

        // Same checks and the same config string as the button above. Only the sheet style passed
        // to the task differs.
        Button requestOldCyclesheetButton = findViewById(R.id.requestOldCyclesheet);
        requestOldCyclesheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = preferences.getString("email", "");
                if (LadyCycle.database.getCurrentCycleIndex() < 1) {
                    Toast.makeText(getApplicationContext(), LadyCycle.appContext.getString(R.string.need_at_least_one_complete), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!LadyCycle.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), LadyCycle.appContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!checkEmail(email)) {
                    return;
                }

                String cyclesToProcess = "";

                for (int i = 0; i < LadyCycle.database.getCurrentCycleIndex() + 1; i++) {
                    cyclesToProcess = cyclesToProcess + i + ";";
                }

                // This builds the same cycle list and the same trailing ";" trim as the modern
                // sheet request.
                LadyCycle.requestConfig = "\nCYCLESHEET_cycles_to_process," + ((cyclesToProcess != null && cyclesToProcess.length() > 0) ? cyclesToProcess.substring(0, cyclesToProcess.length() - 1) : cyclesToProcess) + "\nCYCLESHEET_request_lang," + LadyCycle.languageCode + "\nCYCLESHEET_round_measurement_time,True\n";


                Toast.makeText(getApplicationContext(), LadyCycle.appContext.getString(R.string.premium_pdf_requested) + " " + email, Toast.LENGTH_LONG).show();

                CustomEndpointUploadTask mCyclesheetRequestTask = new CustomEndpointUploadTask(email, getApplicationContext(), "traditional_cyclesheet");
                mCyclesheetRequestTask.execute();
            }
        });

        Button requestCyclereportButton = findViewById(R.id.requestCyclereport);
        requestCyclereportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = preferences.getString("email", "");
                if (LadyCycle.database.getCurrentCycleIndex() < 1) {
                    Toast.makeText(getApplicationContext(), LadyCycle.appContext.getString(R.string.need_at_least_one_complete), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!LadyCycle.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), LadyCycle.appContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!checkEmail(email)) {
                    return;
                }

                // This overwrites the shared config with only the language line and no cycle list.
                // Any cyclesheet config left from an earlier click is replaced.
                LadyCycle.requestConfig = "\nCYCLEREPORT_request_lang," + LadyCycle.languageCode + "\n";

                Toast.makeText(getApplicationContext(), LadyCycle.appContext.getString(R.string.premium_pdf_requested) + " " + email, Toast.LENGTH_LONG).show();

                // Unlike CustomEndpointUploadTask, this task takes no sheet-style argument.
                CycleReportUploadTask mCyclereportRequestTask = new CycleReportUploadTask(email, getApplicationContext());
                mCyclereportRequestTask.execute();
            }
        });

        Button buyButton = findViewById(R.id.buyPremium);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String language = LadyCycle.languageCode;

                // A null language falls back to "en", which keeps the default URL below.
                if (language == null) {
                    language = "en";
                }

                String url = "https://shop.example/product/premium/";

                // Any code containing "de" selects the German page. For example, "de" and "deu"
                // both switch the URL, while "en" keeps the default.
                if (language.equals("deu") || language.contains("de")) {
                    url = "https://shop.example/de/produkt/premium/";
                }

                // An implicit view intent with an https URI lets the system pick an app that
                // handles web links to open the page.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

    }


}
