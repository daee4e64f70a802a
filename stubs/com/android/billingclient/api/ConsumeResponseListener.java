// Stand-in for Google Play Billing (com.android.billingclient:billing, 5-7 API), which no registry here serves.
package com.android.billingclient.api;

/** Called on the main thread. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
