package com.android.billingclient.api;

/**
 * Tests only: switches the billing stand-in's store to paid (purchase flows succeed, and
 * acknowledge, consume and queries see the purchase) or back to unpaid. Either way the account's
 * purchases are dropped.
 */
public final class PaidStore {
    public static void set(boolean paid) {
        synchronized (BillingClient.class) {
            BillingClient.paid = paid;
            BillingClient.held.clear();
        }
    }
}
