// Stand-in for Google Play Billing (com.android.billingclient:billing, 5-7 API), which no registry here serves.
package com.android.billingclient.api;

import java.util.List;

/** Called on the main thread. */
public interface PurchasesUpdatedListener {
    /** purchases is null unless the result is OK. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
