// Stand-in for Google Play Billing (com.android.billingclient:billing, 5-7 API), which no registry here serves.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: its JSON (orderId, packageName, productId, purchaseTime, purchaseToken, ...). */
public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String originalJson;
    private final JSONObject json;

    Purchase(String originalJson) {
        this.originalJson = originalJson;
        try {
            json = new JSONObject(originalJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getOriginalJson() { return originalJson; }

    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public int getPurchaseState() { return json.optInt("purchaseState"); }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }

    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }
}
