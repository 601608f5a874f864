/*
 * Robolectric tests for PremiumActivity without a Play billing connection. Setup runs AsyncTasks
 * inline and starts from a fresh database. open() builds the activity from an intent and drains
 * the main looper so posted callbacks finish. The tests cover opening from the main menu,
 * plan-card selection styling, the error shown when billing is not ready, and onPurchasesUpdated.
 * For onPurchasesUpdated, a local ReportServer stub captures the purchase report sent after the
 * user confirms an email address.
 */
package ch.belvanor.ladycycle.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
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
import ch.belvanor.ladycycle.helper.WebRequestClient;
import ch.belvanor.ladycycle.stub.ReportServer;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private PremiumActivity activity;

    @Before
    public void setUp() {
        // Runs each task's work on the calling thread, so background requests finish within the
        // test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DayData.freshDatabase();
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        // Lets posted callbacks, such as the billing connection result, run before the test checks
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private int card(int id) {
        // Reads the default colour of the card background's colour state list.
        return ((CardView) activity.findViewById(id)).getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void opensFromTheMenuAndStaysUnpaid() {
        LadyCycle main = Robolectric.buildActivity(LadyCycle.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_premium);
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
        open(intent);
        // Without a Play service the connection fails, the toast carries the response code, and
        // premium stays off.
        assertEquals("Cannot connect to Google Play App: 3", ShadowToast.getTextOfLatestToast());
        assertFalse(LadyCycle.premium);
    }

    @Test
    public void planCardsChangeSelectionAndStyleAndNextNeedsTheBillingClient() {
        open(new Intent());
        // The six-month plan starts out selected, with black text.
        assertEquals(Color.BLACK, color(R.id.sixmonthSubscription));
        // The selected card gets black text, a light background and a dark save badge. The other
        // plans turn grey.
        activity.findViewById(R.id.yearlySubscriptionPriceCard).performClick();
        assertEquals(Color.BLACK, color(R.id.yearlySubscription));
        assertEquals(Color.parseColor("#797979"), color(R.id.sixmonthSubscription));
        assertEquals(Color.parseColor("#F2F8F7"), card(R.id.yearlySubscriptionPriceCard));
        assertEquals(Color.parseColor("#347E7B"), ((ColorDrawable) activity.findViewById(R.id.yearlySaveView).getBackground()).getColor());
        activity.findViewById(R.id.monthlySubscriptionPriceCard).performClick();
        assertEquals(Color.BLACK, color(R.id.monthlySubscription));
        // A card that loses the selection returns to the grey background.
        assertEquals(Color.parseColor("#E5E5E5"), card(R.id.yearlySubscriptionPriceCard));
        activity.findViewById(R.id.premiumnext).performClick();
        // "Next" reports an error while the billing client is not connected.
        assertEquals("Error: The billing client is not ready!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyACompletedPurchaseSetsPremiumAndSendsTheEmail() throws Exception {
        ReportServer server = new ReportServer(0, null).start();
        // The report server preference points the purchase request at the local stub instead of a
        // real host.
        LadyCycle.webService = WebRequestClient.getInstance(LadyCycle.appContext);
        PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext).edit()
                .putString("reportserver", server.getBaseUrl()).putString("email", "anna@example.org").commit();
        open(new Intent());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The purchase JSON lacks only its purchaseState value. State 4 leaves premium off and
        // opens no dialog, while state 0 counts as completed.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"ladycycle.premium.yearly\",\"purchaseToken\":\"t\",\"purchaseState\":";
        activity.onPurchasesUpdated(ok, Arrays.asList(new Purchase(json + "4}", "sig")));
        assertFalse(LadyCycle.premium);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onPurchasesUpdated(ok, Arrays.asList(new Purchase(json + "0}", "sig")));
        // A completed purchase sets both the static flag and the stored "hasPremium" preference.
        assertTrue(LadyCycle.premium && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("hasPremium", false));
        assertEquals("Purchased Item;[ladycycle.premium.yearly]", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is an EditText prefilled with the stored email. The edited address is
        // the one that gets sent.
        EditText email = (EditText) shadowOf(dialog).getView();
        assertEquals("anna@example.org", email.getText().toString());
        email.setText("ben@example.org");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the looper so the request triggered by the positive button is sent, then stops
        // the server before reading what it received.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        ReportServer.Received r = server.getReceived().get(0);
        // The report goes to the purchase path with a JSON body holding the email and the
        // purchase, including its orderId.
        assertEquals("/production/lc/purchase", r.path);
        JSONObject body = new JSONObject(r.body);
        assertEquals("ben@example.org", body.getString("email"));
        assertEquals("GPA.1", body.getJSONObject("purchase").getString("orderId"));
        // The activity finishes once the report is sent.
        assertTrue(activity.isFinishing());
    }
}
