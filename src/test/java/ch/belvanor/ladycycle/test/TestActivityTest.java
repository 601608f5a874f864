/*
 * Sends the PDF requests of TestActivity to a local ReportServer and checks the path, form fields
 * and uploaded CSV of each request, as well as the refusals when data, an email or a network is
 * missing. Before the activity is built, the server's base URL and an email are written to the
 * default preferences, and the server is stopped after each test. Upload tasks run inline, so by
 * the time a click returns, every request it made has been received. The premium test reaches the
 * same screen through the statistics menu.
 */
package ch.belvanor.ladycycle.test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.activity.ConfigurationActivity;
import ch.belvanor.ladycycle.activity.PremiumActivity;
import ch.belvanor.ladycycle.activity.Statistics;
import ch.belvanor.ladycycle.helper.WebRequestClient;
import ch.belvanor.ladycycle.task.CustomEndpointUploadTask;
import ch.belvanor.ladycycle.task.CycleReportUploadTask;
import ch.belvanor.ladycycle.stub.ReportServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    private ReportServer server;
    private TestActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DayData.freshDatabase();
        // Sets the shared web client from getInstance, which the upload tasks then send through.
        LadyCycle.webService = WebRequestClient.getInstance(LadyCycle.appContext);
        server = new ReportServer(0, null).start();
        PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext).edit()
                .putString("reportserver", server.getBaseUrl()).putString("email", "anna@example.org").commit();
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server so that each test works with its own.
        server.stop();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachRequestReachesTheServerWithCyclesConfigAndEmail() {
        DayData.twoCycles();
        LadyCycle.database.recalculate();
        // Three requests in a row, and each is expected to arrive exactly once.
        click(R.id.requestNewCyclesheet);
        click(R.id.requestOldCyclesheet);
        click(R.id.requestCyclereport);
        assertEquals("Your PDF was requested. It will be sent to anna@example.org", ShadowToast.getTextOfLatestToast());
        String[] endpoints = {"modern_cyclesheet", "traditional_cyclesheet", "cyclereport"};
        // The cyclesheet CSV begins with three config lines; its cycle list 0;1 matches the rows
        // starting with 0, and 1, checked below.
        String sheet = "CYCLESHEET_cycles_to_process,0;1\nCYCLESHEET_request_lang,en\nCYCLESHEET_round_measurement_time,True\n";
        String[] configs = {sheet, sheet, "CYCLEREPORT_request_lang,en\n"};
        assertEquals(3, server.getReceived().size());
        for (int i = 0; i < 3; i++) {
            ReportServer.Received r = server.getReceived().get(i);
            assertEquals("/production/lc/" + endpoints[i], r.path);
            assertEquals("anna@example.org", r.fields.get("email"));
            // Both cyclesheets carry one ID value and the report carries another.
            assertEquals(i < 2 ? "YOUR_AUTOEXPORT_ID" : "YOUR_CYCLE_REPORT_ID", r.fields.get("ID"));
            assertEquals("en", r.fields.get("languageselected"));
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), r.fields.get("upload_date"));
            // 24-hour clock: the hour is the one of now (or of a minute ago, across a full hour)
            String hour = r.fields.get("upload_time").substring(0, 3);
            assertTrue(hour.equals(new SimpleDateFormat("HH:").format(new Date()))
                    || hour.equals(new SimpleDateFormat("HH:").format(new Date(System.currentTimeMillis() - 60000))));
            String csv = r.fileText("uploaded_file");
            // Passing csv as the message prints the uploaded text if the check fails.
            assertTrue(csv, csv.startsWith(configs[i]) && csv.contains("\n0,") && csv.contains("\n1,"));
        }
    }

    @Test
    public void uploadsSendAnAfternoonTimeOnTheTwentyFourHourClock() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Picks the GMT offset that makes the local hour 15: if the UTC hour is 10, (15 − 10 + 36)
        // % 24 − 12 = 5, so GMT+5 and 10 + 5 = 15; if it is 2, the result is −11, giving 15 on the
        // previous day.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - utcHour + 36) % 24 - 12)));
        // The finally block puts back the default zone whether or not an upload fails.
        try {
            new CycleReportUploadTask("anna@example.org", activity).execute().get();
            new CustomEndpointUploadTask("anna@example.org", activity, "modern_cyclesheet").execute().get();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(2, server.getReceived().size());
        for (ReportServer.Received r : server.getReceived()) {
            String time = r.fields.get("upload_time");
            // 16 is also accepted in case the hour turns over during the test.
            assertTrue(time, time.startsWith("15:") || time.startsWith("16:"));
        }
    }

    @Test
    public void premiumReportOpensTheRequestScreenOnlyForAPaidUser() {
        DayData.twoCycles();
        LadyCycle.database.recalculate();
        Statistics statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        // Without premium, the menu item opens PremiumActivity.
        shadowOf(statistics).clickMenuItem(R.id.ctx_premium_flutter);
        Intent intent = shadowOf(statistics.getApplication()).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
        LadyCycle.premium = true; // paid, set by this test alone
        shadowOf(statistics).clickMenuItem(R.id.ctx_premium_flutter);
        intent = shadowOf(statistics.getApplication()).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the screen runs with whatever the statistics screen
        // passed to it.
        activity = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        click(R.id.requestCyclereport);
        assertEquals("/production/lc/cyclereport", server.getReceived().get(0).path);
    }

    @Test
    public void aRequestSaysWhatIsMissingAndSendsNothing() {
        // A fresh database has no complete cycle, so the request is refused.
        click(R.id.requestCyclereport);
        assertEquals(activity.getString(R.string.need_at_least_one_complete), ShadowToast.getTextOfLatestToast());

        DayData.twoCycles();
        LadyCycle.database.recalculate();
        // With data present but an empty email, the email dialog appears instead.
        PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext).edit().putString("email", "").commit();
        click(R.id.requestOldCyclesheet);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.need_valid_premium_email), shadowOf(dialog).getMessage().toString());
        // The neutral button opens the settings.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConfigurationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With no active network, the request stops before any upload.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.requestNewCyclesheet);
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // None of the three attempts reached the server.
        assertEquals(0, server.getReceived().size());
    }
}
