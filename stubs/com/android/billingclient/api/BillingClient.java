// Stand-in for Google Play Billing (com.android.billingclient:billing, 5-7 API), which no registry here serves.
// It plays the store for one account in this process and answers unpaid: it connects, supports
// subscriptions, knows every product asked for (at ¥480), holds no purchase, and every purchase flow
// ends USER_CANCELED. Only test code may switch it to paid (PaidStore, among the tests).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public abstract boolean isReady();

    /** The listener is called on the main thread, as every other callback. */
    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract BillingResult isFeatureSupported(String feature);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    /** OK when the flow started; its outcome goes to the PurchasesUpdatedListener. */
    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener and enablePendingPurchases() are required");
            }
            return new StandIn(context.getPackageName(), listener);
        }
    }

    // ---- the store's side: the account's purchases, by product type (guarded by BillingClient.class)
    static final Map<String, List<Purchase>> held = new HashMap<>();
    static boolean paid;    // set by the tests alone
    private static int orders;

    private static List<Purchase> held(String type) {
        List<Purchase> list = held.get(type);
        if (list == null) {
            held.put(type, list = new ArrayList<>());
        }
        return list;
    }

    /** The list of held purchases that has the one with the token, or null. */
    private static List<Purchase> holder(String purchaseToken) {
        for (List<Purchase> list : held.values()) {
            for (Purchase p : list) {
                if (p.getPurchaseToken().equals(purchaseToken)) {
                    return list;
                }
            }
        }
        return null;
    }

    private static final class StandIn extends BillingClient {
        private static final String PRICE = "¥480";
        private static final long PRICE_MICROS = 480_000_000L;
        private static final String CURRENCY = "JPY";

        private final String packageName;
        private final PurchasesUpdatedListener updatedListener;
        private volatile boolean ready;

        StandIn(String packageName, PurchasesUpdatedListener updatedListener) {
            this.packageName = packageName;
            this.updatedListener = updatedListener;
        }

        private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

        private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK, ""); }

        /** OK while connected, else SERVICE_DISCONNECTED. */
        private BillingResult state() {
            return ready ? ok() : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        }

        @Override
        public boolean isReady() { return ready; }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            ready = true;
            post(() -> listener.onBillingSetupFinished(ok()));
        }

        @Override
        public void endConnection() { ready = false; }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            if (ready && !FeatureType.SUBSCRIPTIONS.equals(feature)) {
                return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature: " + feature);
            }
            return state();
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            BillingResult result = state();
            List<ProductDetails> list = new ArrayList<>();
            if (ready) {
                for (QueryProductDetailsParams.Product p : params.productList) {
                    list.add(new ProductDetails(p.productId, p.productType, PRICE, PRICE_MICROS, CURRENCY));
                }
            }
            post(() -> listener.onProductDetailsResponse(result, list));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            BillingResult result = state();
            List<Purchase> list = new ArrayList<>();
            if (ready) {
                synchronized (BillingClient.class) {
                    list.addAll(held(params.productType));
                }
            }
            post(() -> listener.onQueryPurchasesResponse(result, list));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
            String type = details.getProductType();
            String offerToken = params.productDetailsParamsList.get(0).offerToken;
            if (!ready) {
                return state();
            }
            if (ProductType.SUBS.equals(type) != (offerToken != null)) {
                return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "An offer token is required for subscriptions only");
            }
            BillingResult result;
            List<Purchase> bought = null;
            synchronized (BillingClient.class) {
                boolean owned = false;
                for (Purchase p : held(type)) {
                    owned |= p.getProducts().contains(details.getProductId());
                }
                if (!paid) {
                    result = new BillingResult(BillingResponseCode.USER_CANCELED, "No payment was made");
                } else if (owned) {
                    result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
                } else {
                    Purchase p = new Purchase(purchaseJson(details.getProductId(), params.obfuscatedAccountId));
                    held(type).add(p);
                    bought = new ArrayList<>();
                    bought.add(p);
                    result = ok();
                }
            }
            BillingResult outcome = result;
            List<Purchase> purchases = bought;
            post(() -> updatedListener.onPurchasesUpdated(outcome, purchases));
            return ok();
        }

        private String purchaseJson(String productId, String accountId) {
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA.STANDIN-" + (++orders))
                        .put("packageName", packageName)
                        .put("productId", productId)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("quantity", 1)
                        .put("acknowledged", false);
                if (accountId != null && !accountId.isEmpty()) {
                    json.put("obfuscatedAccountId", accountId);
                }
                return json.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            BillingResult result = state();
            synchronized (BillingClient.class) {
                List<Purchase> list = ready ? holder(params.purchaseToken) : null;
                if (list != null) {
                    list.replaceAll(p -> p.getPurchaseToken().equals(params.purchaseToken) ? acknowledged(p) : p);
                } else if (ready) {
                    result = notOwned();
                }
            }
            BillingResult outcome = result;
            post(() -> listener.onAcknowledgePurchaseResponse(outcome));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            BillingResult result = state();
            synchronized (BillingClient.class) {
                List<Purchase> list = ready ? holder(params.purchaseToken) : null;
                if (list != null) {
                    list.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
                } else if (ready) {
                    result = notOwned();
                }
            }
            BillingResult outcome = result;
            post(() -> listener.onConsumeResponse(outcome, params.purchaseToken));
        }

        /** The same purchase, acknowledged. */
        private static Purchase acknowledged(Purchase p) {
            try {
                return new Purchase(new JSONObject(p.getOriginalJson()).put("acknowledged", true).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private static BillingResult notOwned() {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        }
    }
}
