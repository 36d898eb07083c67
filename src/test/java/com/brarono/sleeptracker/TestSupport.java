package com.brarono.sleeptracker;

import java.lang.reflect.Field;
import java.util.Set;

import app.sleeptracker.db.SleepDatabase;
import billing.BillingManager;

/**
 * Test-only helpers. Robolectric keeps static fields between tests of one run, so each test starts
 * from a fresh database and an unpaid billing stand-in; a test may make the stand-in paid here.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the shared database helper and billing state of the previous test. */
    public static void reset() {
        try {
            Field db = SleepDatabase.class.getDeclaredField("instance");
            db.setAccessible(true);
            if (db.get(null) != null) {
                ((SleepDatabase) db.get(null)).close();
            }
            db.set(null, null);
            Field billing = BillingManager.class.getDeclaredField("instance");
            billing.setAccessible(true);
            billing.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the billing stand-in own the given product, as a paid purchase would. */
    @SuppressWarnings("unchecked")
    public static void setPaid(String sku) {
        try {
            Field owned = BillingManager.class.getDeclaredField("ownedProducts");
            owned.setAccessible(true);
            ((Set<String>) owned.get(BillingManager.getInstance())).add(sku);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
