package ch.belvanor.ladycycle.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.activity.ConfigurationActivity;

import task.CyclereportRequestTask;
import task.CyclesheetRequestTask;

public class TestActivity extends AppCompatActivity {

    SharedPreferences preferences;

    /**
     * Launchers must be registered before the activity is started, which is why this is done at
     * field initialization. The result is only logged, and nothing in this class calls launch().
     */
    private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            granted -> onPermissionResult(granted));

    private static void onPermissionResult(Boolean granted) {
        if (granted) {
            Log.d("TestActivity", "Permission granted");
        } else {
            Log.d("TestActivity", "Permission not granted");
        }
    }

    /**
     * Returns false only for the empty string, which is the default when no "email" preference
     * exists. Any other text passes unchecked. On failure, dismissing the dialog with "Ok" opens
     * ConfigurationActivity so the address can be entered.
     */
    private boolean checkEmail(String email) {
        if (email.equals("")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            AlertDialog alert = alertDialog.create();
            alert.setMessage(LadyCycle.D0.getString(R.string.need_valid_premium_email));
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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

        // Runs before the preferences field is assigned. The click handlers below read
        // preferences, but only later, when clicked, by which time it is set.
        l();

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Button requestNewCyclesheetButton = findViewById(R.id.requestNewCyclesheet);
        requestNewCyclesheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = preferences.getString("email", "");
                // Z() must be at least 1 before a sheet is requested. Otherwise the user gets a
                // toast and nothing is sent.
                if (LadyCycle.w.Z() < 1) {
                    Toast.makeText(getApplicationContext(), LadyCycle.D0.getString(R.string.need_at_least_one_complete), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!LadyCycle.r0()) {
                    Toast.makeText(getApplicationContext(), LadyCycle.D0.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    return;
                }

                // The email check runs last, after the cycle count and connection checks. It is
                // the only one that can open a dialog, so that dialog appears only when the other
                // conditions already hold.
                if (!checkEmail(email)) {
                    return;
                }

                String cyclesToProcess = "";

                // The bound is Z() + 1, so cycle indices 0 through Z() inclusive are listed. For
                // example, Z() = 2 gives "0;1;2;".
                for (int i = 0; i < LadyCycle.w.Z() + 1; i++) {
                    cyclesToProcess = cyclesToProcess + i + ";";
                }

                // Drops the trailing ";" so the value reads "0;1;2" when Z() returns 2. The null
                // check never fires here, and the empty branch cannot occur because Z() >= 1 was
                // checked above. The result is stored in the shared LadyCycle.A field, which is
                // not passed to the task.
                LadyCycle.A = "\nCYCLESHEET_cycles_to_process," + ((cyclesToProcess != null && cyclesToProcess.length() > 0) ? cyclesToProcess.substring(0, cyclesToProcess.length() - 1) : cyclesToProcess) + "\nCYCLESHEET_request_lang," + LadyCycle.u0 + "\nCYCLESHEET_round_measurement_time,True\n";


                Toast.makeText(getApplicationContext(), LadyCycle.D0.getString(R.string.premium_pdf_requested) + " " + email, Toast.LENGTH_LONG).show();

                // The task receives the email and the application context, not the activity, so it
                // does not hold a reference to this screen. Only the last argument distinguishes
                // the modern sheet from the traditional one.
                CyclesheetRequestTask mCyclesheetRequestTask = new CyclesheetRequestTask(email, getApplicationContext(), "modern_cyclesheet");
                mCyclesheetRequestTask.execute();
            }
        });

        Button requestOldCyclesheetButton = findViewById(R.id.requestOldCyclesheet);
        requestOldCyclesheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = preferences.getString("email", "");
                if (LadyCycle.w.Z() < 1) {
                    Toast.makeText(getApplicationContext(), LadyCycle.D0.getString(R.string.need_at_least_one_complete), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!LadyCycle.r0()) {
                    Toast.makeText(getApplicationContext(), LadyCycle.D0.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!checkEmail(email)) {
                    return;
                }

                String cyclesToProcess = "";

                for (int i = 0; i < LadyCycle.w.Z() + 1; i++) {
                    cyclesToProcess = cyclesToProcess + i + ";";
                }

                LadyCycle.A = "\nCYCLESHEET_cycles_to_process," + ((cyclesToProcess != null && cyclesToProcess.length() > 0) ? cyclesToProcess.substring(0, cyclesToProcess.length() - 1) : cyclesToProcess) + "\nCYCLESHEET_request_lang," + LadyCycle.u0 + "\nCYCLESHEET_round_measurement_time,True\n";


                Toast.makeText(getApplicationContext(), LadyCycle.D0.getString(R.string.premium_pdf_requested) + " " + email, Toast.LENGTH_LONG).show();

                CyclesheetRequestTask mCyclesheetRequestTask = new CyclesheetRequestTask(email, getApplicationContext(), "traditional_cyclesheet");
                mCyclesheetRequestTask.execute();
            }
        });

        Button requestCyclereportButton = findViewById(R.id.requestCyclereport);
        requestCyclereportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = preferences.getString("email", "");
                if (LadyCycle.w.Z() < 1) {
                    Toast.makeText(getApplicationContext(), LadyCycle.D0.getString(R.string.need_at_least_one_complete), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!LadyCycle.r0()) {
                    Toast.makeText(getApplicationContext(), LadyCycle.D0.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!checkEmail(email)) {
                    return;
                }

                // The cycle report sends only the language and does not list cycles, unlike the
                // cyclesheet requests.
                LadyCycle.A = "\nCYCLEREPORT_request_lang," + LadyCycle.u0 + "\n";

                Toast.makeText(getApplicationContext(), LadyCycle.D0.getString(R.string.premium_pdf_requested) + " " + email, Toast.LENGTH_LONG).show();

                CyclereportRequestTask mCyclereportRequestTask = new CyclereportRequestTask(email, getApplicationContext());
                mCyclereportRequestTask.execute();
            }
        });

        Button buyButton = findViewById(R.id.buyPremium);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String language = LadyCycle.u0;

                // Falls back to "en" when no language is set, so the equals/contains calls below
                // never see null.
                if (language == null) {
                    language = "en";
                }

                String url = "https://shop.example/product/premium/";

                // contains("de") also matches any code with "de" anywhere inside it, not just "de"
                // itself. Every other language gets the default shop URL.
                if (language.equals("deu") || language.contains("de")) {
                    url = "https://shop.example/de/produkt/premium/";
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

    }


}
