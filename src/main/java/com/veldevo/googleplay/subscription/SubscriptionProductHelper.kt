/*
 * Handles a single subscription whose store code initialize sets. requestProductDetails caches
 * that product's details, which requestBuySubscription needs for the first offer's token.
 * queryPurchase records the first purchased entry for the code, which isPurchased, getPurchaseItem
 * and checkAcknowledged read. acknowledgePurchase confirms a purchase with the store, records it
 * and reports its receipt. Calls made before initialize, or before the details arrive, end early:
 * requestProductDetails returns silently and requestBuySubscription reports failure.
 */
package com.veldevo.googleplay.subscription

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.veldevo.googleplay.data.PBLReceiptData
import com.veldevo.googleplay.listener.PBLRestoreListener
import com.veldevo.googleplay.listener.PBLResultListener
import com.veldevo.googleplay.util.BsPBLLog
import com.veldevo.googleplay.util.PBLIndicator

/**
 * 定期購入（1商品）の処理。購入後は承認してから完了を通知する。
 */
class SubscriptionProductHelper {
    private val TAG = "SubscriptionProductHelper"

    private var activity: Activity? = null
    /**
     * An OK reply without the code resets this to null, while a failed reply leaves the earlier
     * value.
     */
    private var productDetail: ProductDetails? = null
    // 最後の問い合わせで見つかった購入（保留中を除く）
    private var purchase: Purchase? = null

    /**
     * Empty until initialize runs, and requestProductDetails does nothing while it is empty.
     */
    var subscriptionCode: String = ""
        private set

    /**
     * Reflects the last OK purchase query or acknowledgement; a failed query leaves it unchanged.
     */
    val isPurchased: Boolean get() = purchase != null

    fun initialize(activity: Activity, subscriptionCode: String) {
        this.activity = activity
        this.subscriptionCode = subscriptionCode
    }

    fun getProductDetail(): ProductDetails? = productDetail

    fun getPurchaseItem(): Purchase? = purchase

    fun requestProductDetails(client: BillingClient?) {
        // There is no listener, so callers learn the outcome only by reading getProductDetail
        // later.
        if (client == null || subscriptionCode.isEmpty()) {
            return
        }
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(subscriptionCode)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        client.queryProductDetailsAsync(params) { result, list ->
            BsPBLLog.logi(TAG, "requestProductDetails:${result.responseCode}, count=${list.size}")
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // The id check ignores any other product in the reply.
                productDetail = list.firstOrNull { it.productId == subscriptionCode }
            }
        }
    }

    fun queryPurchase(client: BillingClient?, listener: PBLRestoreListener) {
        if (client == null) {
            listener.finish(mutableListOf())
            return
        }
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        client.queryPurchasesAsync(params) { result, list ->
            BsPBLLog.logi(TAG, "queryPurchase:${result.responseCode}, count=${list.size}")
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Picks the first PURCHASED entry that includes the code, so pending ones are
                // skipped; if none matches, purchase becomes null and isPurchased false.
                purchase = list.firstOrNull {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.contains(subscriptionCode)
                }
                // Unlike the in-app helper, this passes the whole list to the listener, including
                // pending entries and other products.
                listener.finish(list)
            }
            else {
                // On a non-OK reply the recorded purchase is kept as it was, and the listener gets
                // an empty list.
                listener.finish(mutableListOf())
            }
        }
    }

    /** 購入を承認して完了を通知する */
    fun acknowledgePurchase(client: BillingClient?, purchase: Purchase, listener: PBLResultListener) {
        // A purchase that is not PURCHASED is refused without being acknowledged, and the
        // indicator is hidden.
        if (client == null || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            failed(listener)
            return
        }
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.acknowledgePurchase(params) { result ->
            BsPBLLog.logi(TAG, "acknowledgePurchase:$result")
            PBLIndicator.finish()
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Records the acknowledged purchase, so isPurchased is true even before the next
                // query.
                this.purchase = purchase
                listener.complete(PBLReceiptData(purchase))
            }
            else {
                listener.failed()
            }
        }
    }

    /**
     * 承認されていない購入が残っていれば承認し true を返す（その場合は購入処理を行わない）
     */
    fun checkAcknowledged(client: BillingClient?, listener: PBLResultListener): Boolean {
        val item = purchase
        // Nothing is waiting when no purchase was recorded or it is already acknowledged, and the
        // caller may go on to buy.
        if (item == null || item.isAcknowledged) {
            return false
        }
        // The indicator is shown here because acknowledgePurchase hides it on every path, whether
        // it fails early or reaches its callback.
        PBLIndicator.show()
        acknowledgePurchase(client, item, listener)
        return true
    }

    fun requestBuySubscription(client: BillingClient?, payload: String, listener: PBLResultListener) {
        val details = productDetail
        // Only the first listed offer and its token are used, even when the product has several
        // offers.
        val offer = details?.subscriptionOfferDetails?.firstOrNull()
        val act = activity
        // 商品情報が未取得の場合は購入できない
        if (client == null || offer == null || act == null) {
            BsPBLLog.loge(TAG, "requestBuySubscription:no product $subscriptionCode")
            failed(listener)
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offer.offerToken)
                    .build()))
            .setObfuscatedAccountId(payload)
            .build()
        // 結果は PurchasesUpdatedListener に届く
        val result = client.launchBillingFlow(act, params)
        // Only a launch error is reported here; after an OK launch the listener hears nothing from
        // this method.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            BsPBLLog.loge(TAG, "requestBuySubscription:$result")
            failed(listener)
        }
    }

    private fun failed(listener: PBLResultListener) {
        PBLIndicator.finish()
        listener.failed()
    }
}
