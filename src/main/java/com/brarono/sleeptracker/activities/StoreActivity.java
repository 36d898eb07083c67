/*
 * Premium store screen that shows loading, error or store content, depending on the billing
 * connection and what the user already owns. onCreate registers it as a listener on the
 * BillingManager singleton, and onDestroy removes it. Connection changes, purchases and failures
 * all arrive through the BillingListener callbacks and end in updateStoreState. That method picks
 * one of three states: lifetime premium owned, an active subscription with a link to manage it, or
 * a list of offers built by createSubButton from queried SKU details. Purchase successes and
 * failures are also logged to Firebase Analytics together with the launch source.
 */
package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brarono.sleeptracker.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import listener.BillingListener;
import billing.BillingManager;
import purchase.ProductListing;
import purchase.SkuQueryCallback;
import locale.LocaleContextWrapper;
import app.sleep.util.Constants;
import app.sleep.util.SleepUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;

public class StoreActivity extends AppCompatActivity implements BillingListener {

    private LinearLayout    errorLayout;
    private ProgressBar     loadingBar;
    private LinearLayout storeContent;
    private TextView errorMessage, errorTitle;
    private TextView purchaseButtonTitle;
    private View subOptions;
    /**
     * Taken from the "source" intent extra. The billing callbacks replace null with "unknown"
     * before logging.
     */
    private String source;

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_3);

        ActionBar actionBar         = getSupportActionBar();
        if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.store_get_premium);
        source                      = getIntent().getStringExtra("source");

        // link UI
        storeContent                = findViewById(R.id.store_content);
        errorLayout                 = findViewById(R.id.error);
        errorTitle                  = findViewById(R.id.error_title);
        errorMessage                = findViewById(R.id.error_message);
        loadingBar                  = findViewById(R.id.progressBar);

        purchaseButtonTitle         = findViewById(R.id.purchase_btn_title);
        subOptions                  = findViewById(R.id.sub_options);

        // register as a listener while an activity is active
        BillingManager.getInstance().addListener(this);

        // load items
        if(!BillingManager.getInstance().isConnected()) {
            showOnly(loadingBar);
            BillingManager.getInstance().connect(this);
        }else{
            showOnly(loadingBar);
            // When already connected, purchases are refreshed and the state is drawn right away.
            BillingManager.getInstance().refreshPurchases();
            updateStoreState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.store, menu);
        return true;
    }

/*  #############################
    #      INTERNAL METHODS     #
    #############################*/

    private void updateStoreState() {
        // Checked first, so no purchase query runs without a connection.
        if(!BillingManager.getInstance().isConnected()){
            errorTitle.setText(getString(R.string.error));
            errorMessage.setText(getString(R.string.store_error_failed_load));
            showOnly(errorLayout);
            return;
        }

        // check if has premium
        if(BillingManager.getInstance().hasPurchase("slp_lifetime_premium")){
            subOptions.setVisibility(View.GONE);
            purchaseButtonTitle.setVisibility(View.VISIBLE);
            purchaseButtonTitle.setText(getResources().getString(R.string.store_have_premium));
            purchaseButtonTitle.setEnabled(false);
            showOnly(storeContent);
        }else if(BillingManager.getInstance().hasSubscription()){
            // hide sub options
            subOptions.setVisibility(View.GONE);
            purchaseButtonTitle.setVisibility(View.VISIBLE);
            purchaseButtonTitle.setText(R.string.cancel_subscription);
            purchaseButtonTitle.setEnabled(true);
            purchaseButtonTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.orangeLight));
            // The button turns into a helper that explains cancellation and offers to open the
            // Play Store.
            purchaseButtonTitle.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    AlertDialog.Builder builder = new AlertDialog.Builder(StoreActivity.this);
                    builder.setMessage("Subscription cancellation can be done from the " +
                            "Google Play Store App. " +
                            "This will cancel auto-renewal but " +
                            "you will still have access to the subscription features for " +
                            "the duration paid for.");
                    builder.setNegativeButton("Play Store", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the subscriptions page through ACTION_VIEW, so whichever app
                            // handles the link shows it.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/account/subscriptions")));
                        }
                    });
                    // The dialog's positive button is "Cancel" with a null listener, so it only
                    // closes the dialog.
                    builder.setPositiveButton("Cancel", null);
                    builder.show();
                }});
            showOnly(storeContent);
        }else {
            subOptions.setVisibility(View.VISIBLE);
            purchaseButtonTitle.setVisibility(View.GONE);

            // populate store subscription options
            final LinearLayout subOptions               = findViewById(R.id.sub_options);
            // Clears earlier buttons, because this method runs again on every billing callback and
            // would otherwise add duplicates.
            subOptions.removeAllViews();

            // query sku details
            BillingManager.getInstance().querySkuDetails(new SkuQueryCallback() {
                @Override
                public void onSuccess(Object data) {
                    // Listings are keyed by skuId. If a skuId repeats, the later listing replaces
                    // the earlier one.
                    ArrayList<ProductListing> skuDetailList     = (ArrayList<ProductListing>) data;
                    HashMap<String, ProductListing> map         = new HashMap<>();
                    for (ProductListing details : skuDetailList) {
                        map.put(details.skuId, details);
                    }

                    // parse sku details and display
                    if(map.size() == 0){
                        // something wrong happened (no data returned)
                        errorTitle.setText(getString(R.string.error));
                        // No listings counts as a load failure.
                        errorMessage.setText(getString(R.string.store_error_failed_load));
                        showOnly(errorLayout);
                        return;
                    }else if(map.size() > Constants.SKU_IDS.length){
                        // get prices fetched
                        double price            = 0.00;
                        // The remote config flag chooses SKU_IDS 8 to 11 instead of 0 to 3. The
                        // first SKU in the chosen group gives the reference price for all four
                        // buttons.
                        boolean is2021          = FirebaseRemoteConfig.getInstance().getBoolean("price_2021");
                        if(is2021){
                            price               = map.get(Constants.SKU_IDS[8]).priceAmount;
                            subOptions.addView(createSubButton(map.get(Constants.SKU_IDS[8]),
                                    price, 0));
                            subOptions.addView(createSubButton(map.get(Constants.SKU_IDS[9]),
                                    price, 1));
                            subOptions.addView(createSubButton(map.get(Constants.SKU_IDS[10]),
                                    price, 2));
                            subOptions.addView(createSubButton(map.get(Constants.SKU_IDS[11]),
                                    price, 3));
                        }else {
                            price = map.get(Constants.SKU_IDS[0]).priceAmount;
                            subOptions.addView(createSubButton(map.get(Constants.SKU_IDS[0]),
                                    price, 0));
                            subOptions.addView(createSubButton(map.get(Constants.SKU_IDS[1]),
                                    price, 1));
                            subOptions.addView(createSubButton(map.get(Constants.SKU_IDS[2]),
                                    price, 2));
                            subOptions.addView(createSubButton(map.get(Constants.SKU_IDS[3]),
                                    price, 3));
                        }
                        // The lifetime button uses order 4, which skips the savings math, so its
                        // reference price of 0.0 is never divided by.
                        View lifeTime = createSubButton(map.get("slp_lifetime_premium"),
                                0.0, 4);
                        subOptions.addView(lifeTime);
                    }
                    // Buttons are added only when the map holds more entries than SKU_IDS. With
                    // fewer, the store content is shown with no offers.
                    showOnly(storeContent);
                }

                @Override
                public void onFailure(Object data) {
                    // A failed query shows the same error as an empty result.
                    errorTitle.setText(getString(R.string.error));
                    errorMessage.setText(getString(R.string.store_error_failed_load));
                    showOnly(errorLayout);
                }
            });
        }
    }

    /**
     * order selects the layout: 0 is the monthly base price, 1, 2 and 3 are 3-, 6- and 12-month
     * plans shown per month with savings, 4 is lifetime and 5 is ad-free only. A null listing
     * returns an empty View, so a missing SKU adds a blank placeholder.
     */
    private View createSubButton(final ProductListing skuDetails,
                                 double refPrice,
                                 int order) {
        if(skuDetails == null){
            return new View(this);
        }

        LayoutInflater inflater = getLayoutInflater();
        View view           = inflater.inflate(R.layout.view_sub_button2, null, false);

        TextView subTitle   = view.findViewById(R.id.sub_title);
        TextView subDeal    = view.findViewById(R.id.sub_discount);
        TextView subPrice   = view.findViewById(R.id.sub_price);
        TextView subDesc    = view.findViewById(R.id.sub_description);

        // Keeps the text before the first "(". For example, "Monthly (App)" becomes "Monthly ",
        // trailing space included.
        String title        = skuDetails.title.split("[(]")[0];
        double priceAmount  = skuDetails.priceAmount;
        String desc         = "";
        // Default line for order 0: the full price with "/month" appended.
        String priceAmountFmt   = Currency.getInstance(skuDetails.currencyCode).getSymbol()
                + String.format("%.02f", priceAmount) + " /month";

        if(order > 0 && order < 4) {
            int monthlyAmount = 0;
            if (order == 1) {
                monthlyAmount = 3;
            }else if (order == 2) {
                monthlyAmount = 6;
            }else{
                // show "best value" label
                TextView bestDeal = view.findViewById(R.id.sub_best_deal);
                bestDeal.setVisibility(View.VISIBLE);
                monthlyAmount = 12;
            }

            // Worked example: a 12-month price of 29.99 gives 2.49916…, which rounds to 3
            // significant digits as 2.50.
            priceAmount     = skuDetails.priceAmount / (double) monthlyAmount;
            BigDecimal bigDecimal   = new BigDecimal(priceAmount);
            bigDecimal      = bigDecimal.round(new MathContext(3));
            priceAmount     = bigDecimal.doubleValue();
            // Savings use the unrounded monthly price. With 12.00 over 12 months and a reference
            // of 2.00, savings are 1 - 1.00 / 2.00 = 0.5, shown as "Save 50%".
            double savings  = 1 - skuDetails.priceAmount / (double) monthlyAmount / refPrice;
            desc            = "Save " + SleepUtils.formatNumber((savings * 100),
                    0, false) + "%";
            priceAmountFmt       = Currency.getInstance(skuDetails.currencyCode).getSymbol()
                    + String.format("%.02f", priceAmount) + " /month";
        }

        subTitle.setText(title);
        subDesc.setText(priceAmountFmt);

        // Orders 0, 4 and 5 leave desc empty, so the discount label is made INVISIBLE, which keeps
        // its space in the layout.
        if(!desc.isEmpty()) {
            subDeal.setVisibility(View.VISIBLE);
            subDeal.setText(desc);
        }else{
            subDeal.setVisibility(View.INVISIBLE);
        }

        // The price label always shows the listing's own price text, not the per-month figure.
        subPrice.setText(skuDetails.priceText);

        // special cases
        if(order == 4){
            // lifetime purchase: hide the description and label it as never expiring
            subDesc.setVisibility(View.GONE);
            // For lifetime, the best-deal label is reused to say it never expires, and the monthly
            // line is removed.
            TextView bestDeal = view.findViewById(R.id.sub_best_deal);
            bestDeal.setVisibility(View.VISIBLE);
            bestDeal.setText("Never Expires!");
        }else if(order == 5){
            TextView bestDeal           = view.findViewById(R.id.sub_best_deal);
            subDesc.setText("Lifetime Ad Free Only");
            subDesc.setVisibility(View.VISIBLE);
            bestDeal.setVisibility(View.INVISIBLE);
        }

        // on select
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The lifetime product, matched without regard to case, goes through the one-time
                // purchase flow. Every other product goes through the subscription flow.
                String productId    = skuDetails.skuId;
                if(productId.equalsIgnoreCase("slp_lifetime_premium")){
                    BillingManager.getInstance().launchPurchaseFlow(productId, StoreActivity.this);
                }else {
                    BillingManager.getInstance().launchSubscriptionFlow(productId, StoreActivity.this);
                }
            }
        });
        return view;
    }

    private void showOnly(View view){
        // Hides all three state views first. A null argument leaves all of them hidden.
        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        storeContent.setVisibility(View.GONE);
        if(view != null) view.setVisibility(View.VISIBLE);
    }

/*  #############################
    #         INTERFACES        #
    #############################*/

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id          = item.getItemId();
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Undoes the addListener call in onCreate before the activity is destroyed.
        BillingManager.getInstance().removeListener();
        super.onDestroy();
    }

    /*  #############################
        #      BILLING LISTENER     #
        #############################*/

    @Override
    public void onBillingStateChanged(boolean connected, String error) {
        // check if has purchase & modify UI accordingly
        updateStoreState();
    }

    @Override
    public void onSubscriptionPurchased(String productId) {
        // keep track of event through firebase
        if(source == null) source   = "unknown";
        Bundle params = new Bundle();
        params.putString("usr_age", String.valueOf(SleepUtils.getDaysSinceInstall(this)));
        params.putString("sub_source", source);

        FirebaseAnalytics.getInstance(this).logEvent("sub_success", params);

        // check if has purchase & modify UI accordingly
        updateStoreState();
    }

    @Override
    public void onPurchaseFailed(int errorCode){
        // keep track of event through firebase
        if(source == null) source   = "unknown";
        Bundle params = new Bundle();
        params.putString("usr_age", String.valueOf(SleepUtils.getDaysSinceInstall(this)));
        params.putString("sub_source", source);
        // The error code is logged as a string next to the same age and source fields as the
        // success event.
        params.putString("sub_error", String.valueOf(errorCode));

        FirebaseAnalytics.getInstance(this).logEvent("sub_fail", params);

        // check if has purchase & modify UI accordingly
        updateStoreState();
    }
}
