// Stand-in for Google Play Billing (com.android.billingclient:billing, 5-7 API), which no registry here serves.
package com.android.billingclient.api;

import java.util.List;

/** Called on the main thread. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
