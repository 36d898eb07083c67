/*
 * Opens the premium store screen with billing set through TestSupport and checks how it reacts. It
 * checks how the listed plans are priced and ranked, that a failed purchase is logged with its
 * source, the branches for owned lifetime and subscription products, and the error shown when
 * billing is not connected. Each test starts from an unpaid billing state.
 */
package com.brarono.sleeptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarono.sleeptracker.activities.StoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.sleep.util.Constants;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void setUp() {
        // Clears the billing singleton so that products marked as owned by an earlier test are
        // gone.
        TestSupport.reset();
    }

    private static StoreActivity open() {
        // The "drawer" source is what the failed-purchase event later reports as sub_source.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("source", "drawer");
        return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
    }

    private static View view(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The text of a view in plan row i, or "GONE"/"INVISIBLE" when it is not shown. */
    private static String row(Activity a, int i, int id) {
        TextView v = ((LinearLayout) view(a, R.id.sub_options)).getChildAt(i).findViewById(id);
        // GONE and INVISIBLE are told apart because the plan rows hide different labels in the two
        // ways.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString()
                : v.getVisibility() == View.GONE ? "GONE" : "INVISIBLE";
    }

    /** A free user sees the four plans and lifetime with the store's own figures; buying fails and is logged. */
    @Test
    public void listsPlansAndFailedPurchaseIsLogged() {
        StoreActivity store = open();
        LinearLayout options = (LinearLayout) view(store, R.id.sub_options);
        assertEquals(View.VISIBLE, view(store, R.id.store_content).getVisibility());
        // Four subscription plans plus the lifetime product make five rows.
        assertEquals(5, options.getChildCount());

        assertEquals("1 Month Premium ", row(store, 0, R.id.sub_title));
        assertEquals("$4.99", row(store, 0, R.id.sub_price));
        assertEquals("$4.99 /month", row(store, 0, R.id.sub_description));
        // The 1 month plan is the base price, so it has no discount to show.
        assertEquals("INVISIBLE", row(store, 0, R.id.sub_discount));
        // 11.99 / 3, 19.99 / 6 and 29.99 / 12 against 4.99 a month
        assertEquals("$4.00 /month", row(store, 1, R.id.sub_description));
        // Savings against 4.99 a month: 1 − 4.00/4.99 is about 20%, 1 − 3.33/4.99 about 33% and 1
        // − 2.50/4.99 about 50%.
        assertEquals("Save 20%", row(store, 1, R.id.sub_discount));
        assertEquals("$3.33 /month", row(store, 2, R.id.sub_description));
        assertEquals("Save 33%", row(store, 2, R.id.sub_discount));
        assertEquals("GONE", row(store, 2, R.id.sub_best_deal));
        assertEquals("$2.50 /month", row(store, 3, R.id.sub_description));
        assertEquals("Save 50%", row(store, 3, R.id.sub_discount));
        assertEquals("Best value", row(store, 3, R.id.sub_best_deal));
        assertEquals("$49.99", row(store, 4, R.id.sub_price));
        assertEquals("Never Expires!", row(store, 4, R.id.sub_best_deal));
        // The lifetime product has no per-month price.
        assertEquals("GONE", row(store, 4, R.id.sub_description));

        // Tapping the 12 month row starts a purchase, which the billing manager reports as failed
        // with BILLING_UNAVAILABLE.
        options.getChildAt(3).performClick();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The last entry is the event logged for this failure.
        String event = logs.get(logs.size() - 1).msg;
        assertTrue(event, event.startsWith("sub_fail") && event.contains("sub_source=drawer"));
        // The plans are still listed after the failure.
        assertEquals(5, options.getChildCount());
        assertEquals(View.VISIBLE, view(store, R.id.store_content).getVisibility());
    }

    /** Lifetime owners are told they have premium; subscribers get the cancel button and its dialog. */
    @Test
    public void ownedLifetimeAndSubscribedBranches() {
        // setPaid must run after setUp's reset and before open, so that the store reads the owned
        // product when it is created.
        TestSupport.setPaid("slp_lifetime_premium");
        StoreActivity store = open();
        TextView button = (TextView) view(store, R.id.purchase_btn_title);
        assertEquals(View.GONE, view(store, R.id.sub_options).getVisibility());
        assertEquals("You have premium", button.getText().toString());
        assertFalse(button.isEnabled());

        // A second reset drops the lifetime product, so that only the subscription SKU is owned
        // for the second branch.
        TestSupport.reset();
        TestSupport.setPaid(Constants.SKU_IDS[3]);
        store = open();
        button = (TextView) view(store, R.id.purchase_btn_title);
        assertEquals(View.GONE, view(store, R.id.sub_options).getVisibility());
        assertEquals("Cancel subscription", button.getText().toString());
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(store).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions", play.getDataString());
    }

    /** When billing reports it is not connected, the store shows the load error instead of plans. */
    @Test
    public void notConnectedShowsError() {
        StoreActivity store = open();
        // a fresh billing service that has not connected
        TestSupport.reset();
        // Calls the billing listener callback directly, with the state and message a failed
        // connection would report.
        store.onBillingStateChanged(false, "Billing service unavailable");
        assertEquals(View.VISIBLE, view(store, R.id.error).getVisibility());
        assertEquals(View.GONE, view(store, R.id.store_content).getVisibility());
        assertEquals("Error", ((TextView) view(store, R.id.error_title)).getText().toString());
        assertEquals("The store could not be loaded. Please try again later.",
                ((TextView) view(store, R.id.error_message)).getText().toString());
    }
}
