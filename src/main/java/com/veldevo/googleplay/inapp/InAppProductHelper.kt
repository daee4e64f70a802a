/*
 * Handles consumable one-time products through a BillingClient passed into each call.
 * setProductList installs the map from app numbers to store codes and clears the cached details.
 * requestProductDetails fills that cache, which getItemProductLists and requestBuyItem read, so a
 * purchase can start only after the details arrive. requestBuyItem opens the store's purchase
 * screen. afterBilling takes a completed purchase, consumes it, hides the indicator and reports
 * the receipt. queryPurchase reports the purchased entries the store still lists.
 */
package com.veldevo.googleplay.inapp

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.veldevo.googleplay.data.PBLProductData
import com.veldevo.googleplay.data.PBLReceiptData
import com.veldevo.googleplay.listener.PBLResponseListener
import com.veldevo.googleplay.listener.PBLRestoreListener
import com.veldevo.googleplay.listener.PBLResultListener
import com.veldevo.googleplay.util.BsPBLLog
import com.veldevo.googleplay.util.PBLIndicator

/**
 * アイテム（消費型の単発購入）の処理。購入後は消費してから完了を通知する。
 */
class InAppProductHelper {
    private val TAG = "InAppProductHelper"

    /**
     * Needed to open the purchase screen; initialize sets it, and requestBuyItem fails while it is
     * null.
     */
    private var activity: Activity? = null
    // キーはアプリの商品ID、値はストアの商品コード
    private var productList: Map<Int, String> = mapOf()
    /**
     * Cache keyed by store product id; requestProductDetails fills it and setProductList empties
     * it.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()

    /** 最後に完了した購入のレシート JSON */
    var itemBuyResponse: String? = null
        /**
         * Cleared at the start of each requestBuyItem, so after a failed attempt it holds null
         * rather than an earlier receipt.
         */
        private set

    fun initialize(activity: Activity) {
        this.activity = activity
    }

    fun getProductList(): Map<Int, String> = productList

    fun setProductList(list: Map<Int, String>) {
        productList = list
        // Clearing drops details of products that may no longer be in the list, so
        // requestProductDetails must run again before buying.
        productDetails.clear()
    }

    /**
     * Skips codes whose details have not arrived, so the result can be shorter than the product
     * list, or empty.
     */
    fun getItemProductLists(): MutableList<PBLProductData> =
        productList.values.mapNotNull { productDetails[it] }.map { PBLProductData(it) }.toMutableList()

    fun getProductDetail(productId: String): ProductDetails? = productDetails[productId]

    fun requestProductDetails(client: BillingClient?, listener: PBLResponseListener) {
        // distinct drops duplicate store codes when two app numbers share a product; for example,
        // {1:a, 2:a, 3:b} queries a and b once each.
        val products = productList.values.distinct().map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        // 問い合わせる商品が無い場合はそのまま完了
        if (client == null || products.isEmpty()) {
            // The listener is still called, so a caller waiting on finish does not stall.
            listener.finish()
            return
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        client.queryProductDetailsAsync(params) { result, list ->
            BsPBLLog.logi(TAG, "requestProductDetails:${result.responseCode}, count=${list.size}")
            // On a non-OK response the cache is left as it was, and finish is still called, so
            // callers check getProductDetail to tell success from failure.
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                list.forEach { productDetails[it.productId] = it }
            }
            listener.finish()
        }
    }

    /** 消費されていない購入（保留中を除く）を返す */
    fun queryPurchase(client: BillingClient?, listener: PBLRestoreListener) {
        if (client == null) {
            listener.finish(mutableListOf())
            return
        }
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        client.queryPurchasesAsync(params) { result, list ->
            BsPBLLog.logi(TAG, "queryPurchase:${result.responseCode}, count=${list.size}")
            // Only PURCHASED entries pass, so pending purchases are dropped; a non-OK response
            // gives an empty list, the same as owning nothing.
            listener.finish(
                if (result.responseCode == BillingClient.BillingResponseCode.OK)
                    list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                else
                    listOf())
        }
    }

    fun requestBuyItem(client: BillingClient?, itemName: String, payload: String, listener: PBLResultListener) {
        // Cleared first, so a receipt from an earlier purchase does not remain as the result of
        // this one.
        itemBuyResponse = null
        val details = productDetails[itemName]
        val act = activity
        // 商品情報が未取得の場合は購入できない（requestItemInfo が先）
        if (client == null || details == null || act == null) {
            BsPBLLog.loge(TAG, "requestBuyItem:no product $itemName")
            // failed also hides the indicator, so this early exit leaves no progress overlay
            // behind.
            failed(listener)
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
            .setObfuscatedAccountId(payload)
            .build()
        // 結果は PurchasesUpdatedListener に届く
        val result = client.launchBillingFlow(act, params)
        // Only a launch error is reported here; after an OK launch the listener hears nothing from
        // this method.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            BsPBLLog.loge(TAG, "requestBuyItem:$result")
            failed(listener)
        }
    }

    /** 購入を消費して完了を通知する */
    fun afterBilling(client: BillingClient?, purchase: Purchase, listener: PBLResultListener) {
        // A purchase that is not PURCHASED, such as a pending one, is refused without being
        // consumed.
        if (client == null || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            failed(listener)
            return
        }
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // Consumption is asynchronous, and its callback hides the indicator whether it succeeds or
        // fails.
        client.consumeAsync(params) { result, _ ->
            BsPBLLog.logi(TAG, "afterBilling:$result")
            PBLIndicator.finish()
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val receipt = PBLReceiptData(purchase)
                // The receipt is stored only after the store confirms consumption, so
                // itemBuyResponse always describes a consumed purchase.
                itemBuyResponse = receipt.toJsonString()
                listener.complete(receipt)
            }
            else {
                listener.failed()
            }
        }
    }

    private fun failed(listener: PBLResultListener) {
        PBLIndicator.finish()
        listener.failed()
    }
}
