// Stand-in for the Play billing service: no store is reachable, so it answers unpaid and every purchase flow fails.
package billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.sleep.util.Constants;
import listener.BillingListener;
import purchase.ProductListing;
import purchase.SkuQueryCallback;

/**
 * The app's billing state. It lists its own small catalogue; nothing is ever bought in a run,
 * so it holds no products and the user is not premium.
 */
public class BillingManager {

    /** Error code given to onPurchaseFailed: the billing service is unavailable. */
    public static final int BILLING_UNAVAILABLE = 3;

    private static final String LIFETIME_SKU = "slp_lifetime_premium";
    // Prices of the 1, 3, 6 and 12 month plans, in the order of each set of four SKU_IDS.
    private static final double[] PLAN_PRICES = {4.99, 11.99, 19.99, 29.99};
    private static final int[] PLAN_MONTHS = {1, 3, 6, 12};
    private static final double LIFETIME_PRICE = 49.99;

    private static BillingManager instance;

    private final Set<String> ownedProducts = new HashSet<>();
    private BillingListener listener;
    private boolean connected;

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Connects and tells the listener.
     */
    public void connect(Activity activity) {
        connected = true;
        if (listener != null) {
            listener.onBillingStateChanged(true, null);
        }
    }

    /** Nothing is bought in a run, so there is nothing to re-read. */
    public void refresh() {
    }

    /** Nothing is bought in a run, so there is nothing to re-read. */
    public void refreshPurchases() {
    }

    public boolean isPremium() {
        return ownsPaidProduct();
    }

    public boolean isSubscribed() {
        return ownsPaidProduct();
    }

    public boolean isAdFree() {
        return ownsPaidProduct();
    }

    public boolean hasPurchase(String sku) {
        return ownedProducts.contains(sku);
    }

    /** Whether any of the subscription plans (SKU_IDS) is owned. */
    public boolean hasSubscription() {
        for (String sku : Constants.SKU_IDS) {
            if (ownedProducts.contains(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the catalogue (every SKU_IDS plan and the lifetime product) as an
     * ArrayList of ProductListing; fails when not connected.
     */
    public void querySkuDetails(SkuQueryCallback callback) {
        if (!connected) {
            callback.onFailure("Billing is not connected");
            return;
        }
        ArrayList<ProductListing> listings = new ArrayList<>();
        for (int i = 0; i < Constants.SKU_IDS.length; i++) {
            int months = PLAN_MONTHS[i % 4];
            String title = months + (months == 1 ? " Month" : " Months") + " Premium (Sleep Tracker)";
            listings.add(listing(Constants.SKU_IDS[i], title, PLAN_PRICES[i % 4]));
        }
        listings.add(listing(LIFETIME_SKU, "Lifetime Premium (Sleep Tracker)", LIFETIME_PRICE));
        callback.onSuccess(listings);
    }

    /** Fails: the billing service is unavailable. */
    public void launchPurchaseFlow(String sku, Activity activity) {
        purchaseFailed();
    }

    /** Fails: the billing service is unavailable. */
    public void launchSubscriptionFlow(String sku, Activity activity) {
        purchaseFailed();
    }

    public void addListener(BillingListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    private boolean ownsPaidProduct() {
        return hasSubscription() || ownedProducts.contains(LIFETIME_SKU);
    }

    private void purchaseFailed() {
        if (listener != null) {
            listener.onPurchaseFailed(BILLING_UNAVAILABLE);
        }
    }

    private static ProductListing listing(String sku, String title, double price) {
        return new ProductListing(sku, title, "USD",
                String.format(Locale.US, "$%.2f", price), price);
    }
}
