/*
 * Wraps Google Play Billing for one host activity, selling in-app items and a single subscription
 * and showing a subscription offer panel over the activity's content view. initialize hands the
 * activity to the two product helpers and the indicator, builds the BillingClient with
 * purchasesUpdatedListener, and connects. On a successful connection it queries subscription
 * purchases and then loads product details. Each purchase request stores its result listener in
 * resultPBLResultListener. purchasesUpdatedListener routes the purchase to the matching helper or
 * ends it through resultCancel or resultFailed, which clear that listener. initialize must run
 * before the other calls, and requestBuyItem fills the list that requestRestoreTransaction later
 * drains.
 */
package com.veldevo.googleplay

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.veldevo.googleplay.data.PBLProductData
import com.veldevo.googleplay.data.PBLReceiptData
import com.veldevo.googleplay.data.PBLUserParam
import com.veldevo.googleplay.inapp.InAppProductHelper
import com.veldevo.googleplay.listener.PBLResponseListener
import com.veldevo.googleplay.listener.PBLRestoreListener
import com.veldevo.googleplay.listener.PBLResultListener
import com.veldevo.googleplay.subscription.SubscriptionProductHelper
import com.veldevo.googleplay.util.BsPBLLog
import com.veldevo.googleplay.util.PBLIndicator
import com.veldevo.googleplaylib.R
import com.veldevo.googleplaylib.databinding.SubscriptionLayoutBinding
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single instance obtained through getInstance is shared by every caller, so the activity, the
 * client and the pending result listener are shared too.
 */
@OptIn(DelicateCoroutinesApi::class)
class PBLManager {
    companion object {
        private var instatnce: PBLManager? = null
        /**
         * Synchronized on the companion, so two threads calling this for the first time both get
         * the same instance.
         */
        @Synchronized
        @JvmName("getInstance")
        fun getInstance(): PBLManager {
            return instatnce ?: PBLManager().also { instatnce = it }
        }
    }


    private val TAG = "PBLManager"

    /**
     * Set by initialize and cleared by destroy; while it is null the dialog and browser methods do
     * nothing because they go through activity?.also.
     */
    private var activity: Activity? = null

    private var billingClient: BillingClient? = null
    /**
     * Holds the listener of the purchase or dialog flow in progress; resultCancel, resultFailed
     * and resultNeedRestore notify it and then set it to null, so later billing updates are
     * ignored.
     */
    private var resultPBLResultListener: PBLResultListener? = null

    /**
     * Remembered from the last openSubscription call so that changeOrientation can rebuild the
     * panel with the same arguments.
     */
    private var subscriptionMember: Boolean = false
    private var subscriptionPayload: String = ""
    /**
     * Non-null only while a subscription panel view exists; dialogClose sets it back to null.
     */
    private var dialogView: View? = null
    /**
     * Needs a connected client and an OK answer for the SUBSCRIPTIONS feature.
     */
    private fun isSubscriptionAvailable(): Boolean  {
        return isReady() && isSubscriptionSupported()
    }
    val isSubscriptionPurchased get() = isSubscriptionAvailable() && subscriptionBilling.isPurchased
    private var inAppBilling = InAppProductHelper()
    private var subscriptionBilling = SubscriptionProductHelper()
    /**
     * Set to false by requestBuyItem and to true by requestBuySubscription, recording which kind
     * of purchase was started last.
     */
    private var isSubscriptionBilling = false

    /**
     * The helpers and the indicator receive the activity before the client is built.
     * purchasesUpdatedListener is a property assigned during construction, so it already exists
     * here. startConnect runs last because its callback uses the helpers.
     */
    fun initialize(activity: Activity, subscriptionCode: String, listener: PBLResponseListener) {
        this.activity = activity

        inAppBilling.initialize(activity)
        subscriptionBilling.initialize(activity, subscriptionCode)
        PBLIndicator.setActivity(activity)
        val builder = BillingClient.newBuilder(activity)
        billingClient = builder
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        startConnect(listener)
    }

    /**
     * With the client null, isReady returns false and every billing request returns early until
     * initialize runs again.
     */
    fun destroy() {
        billingClient?.endConnection()
        billingClient = null
        PBLIndicator.destroy()
        activity = null
    }

    /**
     * openSubscription first closes the current view, and dialogClose sets dialogView to null, so
     * the panel is inflated again for the new orientation.
     */
    fun changeOrientation() {
        BsPBLLog.logi(TAG, "changeOrientation")
        if(dialogView == null) {
            return
        }

        resultPBLResultListener?.also {
            openSubscription(subscriptionMember, subscriptionPayload, it)
        }
    }

    fun isReady(): Boolean = billingClient?.isReady ?: false

    fun isProcessing(): Boolean = PBLIndicator.isProcessing()

    /**
     * Returns an empty string when the helper holds no response.
     */
    fun getItemBuyResponse(): String = inAppBilling.itemBuyResponse ?: ""

    /**
     * Products that have no loaded details are skipped. For example, an entry (3, key) with
     * details gives an object whose productID is "3" and whose productCode is the product id from
     * those details.
     */
    fun getItemPriceLists(): JSONArray {
        val result = JSONArray()

        for((productID,productKey) in inAppBilling.getProductList()) {
            val data = getPurchaseProductData(productKey)
            data?.also {
                val json = JSONObject()
                json.put("productCode", data.productId)
                json.put("productID", productID.toString())
                json.put("productPrice", data.price)
                json.put("productCurrency", data.priceCurrencyCode)
                json.put("productPriceValue", data.priceValue)

                BsPBLLog.logd(TAG, "code=${data.productId}, price=${data.price}, currency=${data.priceCurrencyCode}, value=${data.priceValue}")

                result.put(json)
            }
        }

        return result
    }

    fun getItemProductLists(): MutableList<PBLProductData> {
        return inAppBilling.getItemProductLists()
    }

    /**
     * Returns null until the in-app helper has details for that id.
     */
    fun getPurchaseProductData(productId: String): PBLProductData? {
        val data = inAppBilling.getProductDetail(productId)
        return if(data != null) PBLProductData(data) else null
    }

    fun getSubscriptionProductData(): PBLProductData? {
        val data = subscriptionBilling.getProductDetail()
        return if(data != null) PBLProductData(data) else null
    }

    /**
     * listener.finish is called whatever the response code is, so the caller is told even when
     * setup fails. On OK, the request chain in requestPurchaseAndItemInfo is started before that
     * call.
     */
    fun startConnect(listener: PBLResponseListener) {
        try {
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    BsPBLLog.logi(TAG, "startConnection.onBillingSetupFinished:${billingResult.debugMessage}")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        requestPurchaseAndItemInfo(listener)
                    }
                    listener.finish()
                }

                // Blocks the callback thread for 500 ms and then reconnects with the same
                // listener; this repeats on every disconnect.
                override fun onBillingServiceDisconnected() {
                    BsPBLLog.logw(TAG, "startConnection.onBillingServiceDisconnected")
                    runBlocking {
                        delay(500)
                        startConnect(listener)
                    }
                }
            })
        }
        catch (e: Exception) {
            BsPBLLog.loge(TAG, "startConnect:error=${e.localizedMessage}")
        }
    }

    fun setUserInfo(uid: String, carrier: Int, appId: Int, versionCode: Long) {
        PBLUserParam.setUserInfo(uid, carrier, appId, versionCode)
    }

    /**
     * All three result helpers hide the indicator before notifying the listener, so the caller can
     * start a new request from inside the callback.
     */
    private fun resultCancel() {
        PBLIndicator.finish()
        resultPBLResultListener?.cancel()
        resultPBLResultListener = null
    }
    private fun resultFailed() {
        PBLIndicator.finish()
        resultPBLResultListener?.failed()
        resultPBLResultListener = null
    }
    private fun resultNeedRestore() {
        PBLIndicator.finish()
        resultPBLResultListener?.needRestore()
        resultPBLResultListener = null
    }

    @OptIn(DelicateCoroutinesApi::class)
    private var restoreItems: MutableList<Purchase> = mutableListOf()

    /**
     * The purchase list is not used here; the query refreshes the subscription helper's state
     * before product details are requested with an empty item map.
     */
    private fun requestPurchaseAndItemInfo(listener: PBLResponseListener) {
        querySubscriptionPurchase(object : PBLRestoreListener {
            override fun finish(lists: List<Purchase>) {
                requestItemInfo(mapOf(), listener)
            }
        })
    }
    /**
     * Blocks the calling thread for about a second between the subscription and in-app detail
     * requests.
     */
    fun requestItemInfo(skuList: Map<Int, String>, listener: PBLResponseListener) {
        inAppBilling.setProductList(skuList)

        runBlocking {
            requestSubscriptionProductDetails()
            delay(1_000)
            requestInAppProductDetails(listener)
        }
    }

    /**
     * Calls finish at once when not connected, so the caller is not left waiting.
     */
    private fun requestInAppProductDetails(listener: PBLResponseListener) {
        if(!isReady()) {
            listener.finish()
            return
        }

        inAppBilling.requestProductDetails(billingClient, listener)
    }

    /**
     * When not connected it returns without calling the listener.
     */
    fun queryInAppPurchase(listener: PBLRestoreListener) {
        if(!isReady()) {
            return
        }

        inAppBilling.queryPurchase(billingClient, listener)
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun requestBuyItem(itemName: String, payload: String, listener: PBLResultListener) {
        if(PBLIndicator.isProcessing()) {
            return
        }

        if(!isReady()) {
            listener.failed()
            return
        }

        resultPBLResultListener = listener

        // Cleared before the query so restoreItems holds only this query's result.
        restoreItems.clear()
        isSubscriptionBilling = false

        PBLIndicator.show()

        inAppBilling.queryPurchase(billingClient, object : PBLRestoreListener {
            override fun finish(lists: List<Purchase>) {
                if(lists.isEmpty()) {
                    inAppBilling.requestBuyItem(billingClient, itemName, payload, resultPBLResultListener!!)
                }
                else {
                    restoreItems.addAll(lists)
                    resultNeedRestore()
                }
            }
        })
    }

    /**
     * An empty restoreItems completes at once with null; otherwise the first stored purchase goes
     * to afterBilling with this listener.
     */
    fun requestRestoreTransaction(listener: PBLResultListener) {
        if(restoreItems.isEmpty()) {
            listener.complete(null)
        }
        else {
            PBLIndicator.show()
            resultPBLResultListener = listener

            val resumePurchase = restoreItems[0]
            inAppBilling.afterBilling(billingClient, resumePurchase, listener)
        }
    }

    ////////////////////////////////////////////////////
    // 課金パケット受け取りリスナー

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, list: MutableList<Purchase>? ->
            val result = billingResult.toString()
            val lists = list?.toString()

            BsPBLLog.logi(TAG, "onPurchasesUpdated:result=${result}, lists=${lists}")

            // Runs only while a request is pending; inside apply, this is the pending listener.
            resultPBLResultListener?.apply {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // Only the first purchase is handled, and it is routed by its first
                        // product id. For example, with products ["s"] and subscriptionCode "s",
                        // the purchase is acknowledged as a subscription; any other id goes to
                        // in-app processing.
                        val purchase: Purchase? = list?.firstOrNull()
                        if (purchase != null) {
                            val code = purchase.products.firstOrNull() ?: ""
                            if (code == subscriptionBilling.subscriptionCode) {
                                subscriptionBilling.acknowledgePurchase(billingClient, purchase, this)
                            }
                            else {
                                inAppBilling.afterBilling(billingClient, purchase, this)
                            }
                        }
                        else {
                            // An OK response that carries no purchase is treated as a failure.
                            resultFailed()
                        }
                    }
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        resultCancel()
                    }
                    else -> {
                        resultFailed()
                    }
                }
            }
        }

    //////////////////////////////////////////////////////////////////
    // サブスクリプション

    fun isSubscriptionSupported(): Boolean {
        // A missing client counts as unsupported.
        return if (billingClient == null) {
            false
        }
        else {
            billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)?.run {
                responseCode == BillingClient.BillingResponseCode.OK
            } ?: false
        }
    }

    /**
     * When subscriptions are unavailable, querySubscriptionPurchase finishes at once with an empty
     * list, so finish is still called.
     */
    fun checkSubscriptionReceipt(listener: PBLResponseListener) {
        BsPBLLog.logi(TAG, "checkSubscriptionReceipt.")
        querySubscriptionPurchase( object : PBLRestoreListener {
            override fun finish(lists: List<Purchase>) {
                listener.finish()
            }
        })
    }

    /**
     * Returns null when subscriptions are unavailable, even if the helper still holds a receipt.
     */
    fun getSubscriptionItem(): PBLReceiptData? {
        val receipt = subscriptionBilling.getPurchaseItem()
        return if(isSubscriptionAvailable() && receipt != null)
                PBLReceiptData(receipt)
            else
                null
    }

    fun getSubscriptionReceiptToString(): String {
        return getSubscriptionItem()?.toJsonString() ?: ""
    }

    /**
     * Skipped without notice when subscriptions are unavailable.
     */
    private fun requestSubscriptionProductDetails() {
        if(!isSubscriptionAvailable()) {
            return
        }

        subscriptionBilling.requestProductDetails(billingClient)
    }

    fun querySubscriptionPurchase(listener: PBLRestoreListener) {
        // サブスクリプション未対応か接続されていない場合
        if (!isSubscriptionAvailable()) {
            listener.finish(mutableListOf())
            return
        }

        subscriptionBilling.queryPurchase(billingClient, listener)
    }

    fun requestBuySubscription(payload: String, listener: PBLResultListener) {
        // 処理中
        if (PBLIndicator.isProcessing()) {
            return
        }

        // checkSubscriptionPause returning true stops the call before any state is changed.
        if(listener.checkSubscriptionPause()) {
            return
        }

        // Stored before the support check so that the error dialog's OK button can cancel this
        // listener through resultCancel.
        resultPBLResultListener = listener

        // サブスクリプション未対応の場合
        if (!checkSubscriptionSupported()) {
            return
        }

        // 該当のアイテムの処理に問題あり
        if(subscriptionBilling.checkAcknowledged(billingClient, listener) ) {
            return
        }

        isSubscriptionBilling = true
        PBLIndicator.show()
        subscriptionBilling.requestBuySubscription(billingClient, payload, listener)

    }

    fun openSubscription(isMember: Boolean, payload: String, listener: PBLResultListener) {
        BsPBLLog.logi(TAG, "openSubscription:${isMember}, ${payload}")

        // Stored before the support check for the same reason as in requestBuySubscription.
        resultPBLResultListener = listener
        if(!checkSubscriptionSupported()) {
            return
        }

        activity?.also { activity ->
            subscriptionMember = isMember
            subscriptionPayload = payload
            resultPBLResultListener = listener

            // View changes are made on the main thread. Since dialogClose sets dialogView to null,
            // a fresh view is inflated on each call.
            GlobalScope.launch(Dispatchers.Main) {
                dialogClose(activity)

                if (dialogView == null) {
                    createSubscriptionDialog()
                }

                dialogView?.also { view ->
                    activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
                }
            }
        }
    }

    /**
     * The error dialog is posted to the main thread, and false is returned without waiting for it.
     */
    private fun checkSubscriptionSupported(): Boolean {
        if (!isSubscriptionSupported()) {
            GlobalScope.launch(Dispatchers.Main) {
                AlertDialog.Builder(activity!!)
                    .setTitle(R.string.text_error)
                    .setMessage(R.string.text_unavailable)
                    .setPositiveButton(R.string.label_ok) { dialog, _ ->
                        resultCancel()
                    }
                    .show()
            }
            return false
        }
        return true
    }

    @SuppressLint("InflateParams")
    private fun createSubscriptionDialog() {
        // Inflated with no parent because the view is added to the content view later in
        // openSubscription.
        dialogView = LayoutInflater.from(activity!!).inflate(R.layout.subscription_layout, null)
            ?.apply {
                val binding = SubscriptionLayoutBinding.bind(this)
                // The empty listener makes the background clickable, so taps are consumed instead
                // of reaching the views beneath the panel.
                binding.background.setOnClickListener { }
                binding.dialogClose.setOnClickListener { resultCancel(); dialogDismiss() }
                binding.termOfUseButton.setOnClickListener { jumpBrowser(R.string.url_term_of_use) }
                binding.privacyPolicyButton.setOnClickListener { jumpBrowser(R.string.url_privacy_policy) }
                // The dismissal is posted to the main thread, so callSubscription starts before
                // the view is removed.
                binding.buyButton.setOnClickListener { dialogDismiss(); callSubscription() }
                binding.cancelButton.setOnClickListener { jumpSubscriptionPage() }
                // Members and current purchasers see the manage button instead of the buy area.
                if (subscriptionMember || isSubscriptionPurchased) {
                    binding.buyLayer.visibility = View.GONE
                    binding.cancelButton.visibility = View.VISIBLE
                }
                else {
                    binding.buyLayer.visibility = View.VISIBLE
                    binding.cancelButton.visibility = View.GONE
                }
            }
    }

    /**
     * Posts the removal to the main thread and does nothing when no panel exists or no activity is
     * set.
     */
    private fun dialogDismiss() {
        if(dialogView == null) {
            return
        }

        activity?.also {
            GlobalScope.launch(Dispatchers.Main) {
                dialogClose(it)
            }
        }
    }

    private fun dialogClose(activity: Activity) {
        if(dialogView == null) {
            return
        }

        // The view is removed only if it is a child of the content view, and dialogView is cleared
        // in either case.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)
        layout.children.forEach {
            if (it == dialogView) {
                layout.removeView(dialogView)
            }
        }
        dialogView = null
    }

    /**
     * Reuses the payload from openSubscription and the pending listener.
     */
    private fun callSubscription() {
        resultPBLResultListener?.also {
            requestBuySubscription(subscriptionPayload, it)
        }
    }

    /**
     * The query is appended only when the code is non-empty and a purchase exists. For example,
     * code "s" in package "p" gives the base url followed by "?sku=s&package=p". With no activity
     * the base url is empty.
     */
    fun jumpSubscriptionPage() {
        val subscriptionCode = subscriptionBilling.subscriptionCode

        var url = activity?.getString(R.string.url_subscription_page) ?: ""
        if(subscriptionCode.isNotEmpty() && isSubscriptionPurchased) {
            url = "${url}?sku=${subscriptionCode}&package=${activity?.packageName ?: ""}"
        }

        BsPBLLog.logd(TAG, "jumpSubscriptionPage:url=${url}")

        jumpBrowser(url)
    }

    /**
     * Does nothing when no activity is set.
     */
    private fun jumpBrowser(resId: Int) {
        activity?.also {
            val url = it.getString(resId)
            jumpBrowser(url)
        }
    }
    /**
     * Errors such as no app being able to handle the view intent are only logged.
     */
    private fun jumpBrowser(url: String) {
        try {
            val uri = Uri.parse(url)
            val i = Intent(Intent.ACTION_VIEW, uri)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity?.startActivity(i)
        }
        catch(e: Exception) {
            BsPBLLog.loge(TAG, "jumpBrowser:error=${e.localizedMessage}")
        }
    }

}
