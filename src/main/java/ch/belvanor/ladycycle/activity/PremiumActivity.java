/*
 * Shows the premium subscription offer and sells one of three Google Play subscriptions. onCreate
 * styles the screen, fills skuList and starts billing; once setup succeeds, querySkuDetails caches
 * each SkuDetails in skuDetailsMap and writes its price into the matching card. Tapping a card
 * sets selectedPlanIndex and updatePlanStyles repaints the selection; the next button maps that
 * index to a SKU for launchPurchaseFlow. Play reports the result to onPurchasesUpdated, which
 * stores it and calls handlePurchase to grant premium, acknowledge the purchase and ask for an
 * email before the activity closes. Buying works only after the details query has filled
 * skuDetailsMap.
 */
package ch.belvanor.ladycycle.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.task.PurchaseEmailTask;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the billing client's listener in startBillingConnection, so Play delivers every
 * purchase result to onPurchasesUpdated on this instance.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Built in startBillingConnection, which onCreate calls; launchPurchaseFlow and handlePurchase
     * use it, so they rely on onCreate having run first.
     */
    private BillingClient billingClient;

    /**
     * Keyed by SKU id and filled only by the details query callback, so a plan whose details never
     * arrived stays absent and cannot be bought.
     */
    private HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * SKU ids sent to the details query; filled in onCreate before startBillingConnection, because
     * the setup callback reads it.
     */
    List<String> skuList = new ArrayList<>();

    /**
     * Selected plan as the next-button switch maps it: 0 monthly, 1 six-month, 2 yearly. Starting
     * at 1 means the six-month plan is highlighted and bought if the user taps next without
     * choosing.
     */
    int selectedPlanIndex =1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate and setContentView so the inflated views take this theme.
        setTheme(LadyCycle.getThemeStyle());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium);

        getSupportActionBar().hide();

        ImageView closeButton = (ImageView) findViewById(R.id.closebutton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen without starting any purchase.
                finish();
            }
        });

        Typeface normalFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Kodchasan_regular.ttf");
        Typeface boldFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Kodchasan_700.ttf");

        TextView tv = (TextView) findViewById(R.id.lcpremiumtitle);
        tv.setTypeface(boldFont);

        TextView f1 = (TextView) findViewById(R.id.feature1);
        f1.setTypeface(normalFont);
        TextView f2 = (TextView) findViewById(R.id.feature2);
        f2.setTypeface(normalFont);
        TextView f3 = (TextView) findViewById(R.id.feature3);
        f3.setTypeface(normalFont);

        // Paints the default selection (index 1) before any card has been tapped.
        updatePlanStyles();



        // These strings must match the ids used by the next-button switch and the query callback
        // exactly, since both compare and look up by plain string equality.
        skuList.add("ladycycle.premium.yearly");
        skuList.add("ladycycle.premium.6months");
        skuList.add("ladycycle.premium.monthly");

        // The connection is asynchronous; prices appear only after setup reports OK and the
        // details query answers.
        startBillingConnection();

       // The card with id yearlySubscriptionPriceCard selects index 2, which the next button buys
       // as the yearly SKU.
       CardView monthlySubscriptionPriceCard = (CardView) findViewById(R.id.yearlySubscriptionPriceCard);
       monthlySubscriptionPriceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedPlanIndex=2;
                updatePlanStyles();
            }
        });

        // The card with id monthlySubscriptionPriceCard selects index 0, bought as the monthly
        // SKU.
        CardView sixmonthSubscriptionPriceCard = (CardView) findViewById(R.id.monthlySubscriptionPriceCard);
        sixmonthSubscriptionPriceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedPlanIndex=0;
                updatePlanStyles();
            }
        });

        // The card with id sixmonthSubscriptionPriceCard selects index 1, bought as the six-month
        // SKU.
        CardView yearlySubscriptionPriceCard = (CardView) findViewById(R.id.sixmonthSubscriptionPriceCard);
        yearlySubscriptionPriceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedPlanIndex=1;
                updatePlanStyles();
            }
        });

        Button nextButton = (Button) findViewById(R.id.premiumnext);
        nextButton.setTypeface(normalFont);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An index outside 0 to 2 matches no case, so the tap does nothing.
                switch(selectedPlanIndex) {
                    case 0:
                        launchPurchaseFlow("ladycycle.premium.monthly");
                        break;
                    case 1:
                        launchPurchaseFlow("ladycycle.premium.6months");
                        break;
                    case 2:
                        launchPurchaseFlow("ladycycle.premium.yearly");
                        break;
                }
            }
        });

    }

    /**
     * Restyles all three plan cards from selectedPlanIndex: fonts are reset on every call, then
     * the chosen plan gets a black title and the light card background while the others turn grey.
     * Each save badge darkens only for its own plan; for example index 2 gives yearlysave #347E7B
     * while sixmonthSave stays #94C1BF, and index 0 leaves both badges light.
     */
    private void updatePlanStyles() {
        Log.d("LadyCycle Premium", "Button: "+selectedPlanIndex);
        Typeface normalFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Kodchasan_regular.ttf");
        Typeface boldFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Kodchasan_700.ttf");
        TextView sixmonthSave = (TextView) findViewById(R.id.sixmonthsave);
        sixmonthSave.setTypeface(normalFont);
        TextView guarantee = (TextView) findViewById(R.id.kuendbar);
        guarantee.setTypeface(normalFont);

        TextView monthlySubscription = (TextView) findViewById(R.id.monthlySubscription);
        monthlySubscription.setTypeface(boldFont);
        TextView yearlysave = (TextView) findViewById(R.id.yearlySaveView);
        yearlysave.setTypeface(normalFont);
        TextView monthlysubp = (TextView) findViewById(R.id.monthlySubscriptionPrice);
        monthlysubp.setTypeface(normalFont);
        TextView monthlysubpm = (TextView) findViewById(R.id.monthlySubscriptionPriceMonth);
        monthlysubpm.setTypeface(normalFont);

        TextView sixmonthSubscription = (TextView) findViewById(R.id.sixmonthSubscription);
        sixmonthSubscription.setTypeface(boldFont);
        TextView sixmonthsubp = (TextView) findViewById(R.id.sixmonthSubscriptionPrice);
        sixmonthsubp.setTypeface(normalFont);
        TextView sixmonthsubpm = (TextView) findViewById(R.id.sixmonthSubscriptionPriceMonth);
        sixmonthsubpm.setTypeface(normalFont);

        CardView monthlySubscriptionPriceCard = (CardView) findViewById(R.id.monthlySubscriptionPriceCard);
        CardView sixmonthSubscriptionPriceCard = (CardView) findViewById(R.id.sixmonthSubscriptionPriceCard);
        CardView yearlySubscriptionPriceCard = (CardView) findViewById(R.id.yearlySubscriptionPriceCard);

        TextView yearlySubscription = (TextView) findViewById(R.id.yearlySubscription);
        yearlySubscription.setTypeface(boldFont);
        TextView yearlysubp = (TextView) findViewById(R.id.yearlySubscriptionPrice);
        yearlysubp.setTypeface(normalFont);
        TextView yearlysubpm = (TextView) findViewById(R.id.yearlySubscriptionPriceMonth);
        yearlysubpm.setTypeface(normalFont);
        switch(selectedPlanIndex) {
            case 0:
                monthlySubscription.setTextColor(Color.parseColor("#000000"));
                sixmonthSubscription.setTextColor(Color.parseColor("#797979"));
                yearlySubscription.setTextColor(Color.parseColor("#797979"));


                monthlySubscriptionPriceCard.setCardBackgroundColor(Color.parseColor("#F2F8F7"));
                sixmonthSubscriptionPriceCard.setCardBackgroundColor(Color.parseColor("#E5E5E5"));
                yearlySubscriptionPriceCard.setCardBackgroundColor(Color.parseColor("#E5E5E5"));

                sixmonthSave.setBackgroundColor(Color.parseColor("#94C1BF"));
                yearlysave.setBackgroundColor(Color.parseColor("#94C1BF"));
                break;
            case 1:

                monthlySubscription.setTextColor(Color.parseColor("#797979"));
                sixmonthSubscription.setTextColor(Color.parseColor("#000000"));
                yearlySubscription.setTextColor(Color.parseColor("#797979"));

                monthlySubscriptionPriceCard.setCardBackgroundColor(Color.parseColor("#E5E5E5"));
                sixmonthSubscriptionPriceCard.setCardBackgroundColor(Color.parseColor("#F2F8F7"));
                yearlySubscriptionPriceCard.setCardBackgroundColor(Color.parseColor("#E5E5E5"));

                sixmonthSave.setBackgroundColor(Color.parseColor("#347E7B"));
                yearlysave.setBackgroundColor(Color.parseColor("#94C1BF"));
                break;
            case 2:

                monthlySubscription.setTextColor(Color.parseColor("#797979"));
                sixmonthSubscription.setTextColor(Color.parseColor("#797979"));
                yearlySubscription.setTextColor(Color.parseColor("#000000"));

                monthlySubscriptionPriceCard.setCardBackgroundColor(Color.parseColor("#E5E5E5"));
                sixmonthSubscriptionPriceCard.setCardBackgroundColor(Color.parseColor("#E5E5E5"));
                yearlySubscriptionPriceCard.setCardBackgroundColor(Color.parseColor("#F2F8F7"));

                sixmonthSave.setBackgroundColor(Color.parseColor("#94C1BF"));
                yearlysave.setBackgroundColor(Color.parseColor("#347E7B"));
                break;
        }

    }


    /**
     * Builds the client with this activity as purchase listener and pending purchases enabled,
     * then connects. Only an OK setup result leads to the price query; any other code is shown in
     * a toast and nothing is cached, so later purchase taps find no details.
     */
    private void startBillingConnection() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Successfully connected with Google Play, let's query the SKUs
                    querySkuDetails(skuList);
                } else {
                    // In case we can't connect with Google Play, let's show an error message
                    Toast.makeText(PremiumActivity.this, "Cannot connect to Google Play App: "+billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Asks Play for the subscription details of the given ids. Only an OK result with a non-empty
     * list changes anything: each entry is cached in skuDetailsMap and its localized price string
     * replaces the text of the matching price label. An error or empty list leaves the map and
     * labels as they were.
     */
    public void querySkuDetails(List<String> skuList) {

        SkuDetailsParams params = SkuDetailsParams
                .newBuilder()
                .setType("subs")
                .setSkusList(skuList)
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                // If response was successful and contains data
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                    // Let's loop inside the results
                    for (SkuDetails sd : skuDetailsList) {
                        // Store the results in the hashmap
                        skuDetailsMap.put(sd.getSku(), sd);

                        Log.d("PremiumActivitySKU", "Details fetched for: "+sd.getSku().toString());

                        // An id other than the three known ones is still cached in the map but
                        // shows no price.
                        if(sd.getSku().equals("ladycycle.premium.yearly")) {
                            TextView tv = (TextView) findViewById(R.id.yearlySubscriptionPrice);
                            tv.setText(sd.getPrice());
                        } else if(sd.getSku().equals("ladycycle.premium.6months")) {
                            TextView tv = (TextView) findViewById(R.id.sixmonthSubscriptionPrice);
                            tv.setText(sd.getPrice());
                        } else if(sd.getSku().equals("ladycycle.premium.monthly")) {
                            TextView tv = (TextView) findViewById(R.id.monthlySubscriptionPrice);
                            tv.setText(sd.getPrice());
                        }
                    }
                }
            }

        });
    }

    /**
     * Opens Play's purchase sheet for one SKU using the details cached by querySkuDetails. If the
     * client is ready but that SKU has no cached details, because the query has not answered or
     * failed, it returns without any message; only a client that is not ready produces a toast.
     */
    private void launchPurchaseFlow(String sku) {
        // Before doing anything, check again if the billingClient is ready
        if (billingClient.isReady()) {
            SkuDetails skuDetails = skuDetailsMap.get(sku);

            // Only SKUs whose details were fetched can be purchased
            if (skuDetails != null) {
                // Use SkuDetails Object and build the BillingFlowParams using the Builder pattern
                BillingFlowParams billingFlowParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                // This result only tells whether the sheet could be shown; the purchase outcome
                // arrives later in onPurchasesUpdated.
                BillingResult billingResult =  billingClient.launchBillingFlow(this, billingFlowParams);

                // Log for a possible error
                Log.d("PremiumActivity", "Response Code: " + billingResult.getResponseCode());
                Log.d("PremiumActivity", "Debug Message: " + billingResult.getDebugMessage());
            }
        } else {
            Toast.makeText(this, "Error: The billing client is not ready!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On OK with a list, each purchase's token and raw JSON are written to the default preferences
     * under "premiumtoken" and "purchaseJson", so a later purchase in the same list overwrites an
     * earlier one, and then handlePurchase runs. ITEM_ALREADY_OWNED gets its own toast,
     * USER_CANCELED is silent, and every other code shows the debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for(Purchase purchase : purchases) {

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

                editor.putString("premiumtoken", purchase.getPurchaseToken());
                editor.commit();
                editor.putString("purchaseJson", purchase.getOriginalJson().toString());
                editor.commit();
                Log.d("LCPurchase Made", "Purchase received");
                handlePurchase(purchase);

                // getSkus returns a list, so the toast shows the list's text form after the label.
                Toast.makeText(this, "Purchased Item;"+purchase.getSkus(), Toast.LENGTH_SHORT).show();
            }
        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Toast.makeText(this, "Already Purchased", Toast.LENGTH_SHORT).show();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            // The user cancelled: nothing to show
        }
        else {
            Toast.makeText(this, "Other error: "+billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passed to acknowledgePurchase in handlePurchase.
     */
    private AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // The acknowledgement result is ignored

        }
    };

    /**
     * Asks for an email, prefilled from the "email" preference. OK parses the purchase JSON and
     * runs PurchaseEmailTask with it and the typed text; Later skips sending. Both buttons finish
     * the activity, and a JSON parse failure only prints the stack trace before the activity still
     * finishes.
     */
    void showEmailDialog(final Purchase purchase) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.premium_email_request_title);
        builder.setMessage(R.string.premium_email_request_text);
        final EditText emailInput = new EditText(getApplicationContext());
        emailInput.setMaxLines(1);
        emailInput.setTextColor(Color.WHITE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        emailInput.setText(prefs.getString("email",""));
        // Mutating the background drawable before tinting keeps the white filter on this field
        // alone instead of on every view sharing that drawable's state.
        emailInput.getBackground().mutate().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        builder.setView(emailInput);

        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The typed text is passed as entered, without any check of its form.
                    PurchaseEmailTask emailTask = new PurchaseEmailTask(new JSONObject(purchase.getOriginalJson()),emailInput.getText().toString());
                    emailTask.execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();

            }
        });
        builder.setNegativeButton(R.string.premium_email_request_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    /**
     * Only the PURCHASED state grants premium: it stores "hasPremium" as true, sets the LadyCycle
     * flags premium and premiumUpdated, acknowledges the purchase if Play has not recorded it as
     * acknowledged, and shows the email dialog. PENDING and UNSPECIFIED_STATE purchases change
     * nothing here, so no premium is granted and no dialog appears for them.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

            editor.putBoolean("hasPremium", true);
            editor.commit();
            LadyCycle.premium = true;
            LadyCycle.premiumUpdated = true;

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledgement runs asynchronously; the email dialog is shown without waiting
                // for its result.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseListener);
            }
            showEmailDialog(purchase);
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Pending purchases are not handled here
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            // Unexpected purchase states are not handled here
        }
    }

}
