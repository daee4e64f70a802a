package com.veldevo.googleplay.data

import com.android.billingclient.api.Purchase

/**
 * 購入のレシート。サーバーへはストアが返した購入情報の JSON をそのまま送る。
 */
class PBLReceiptData(private val purchase: Purchase) {
    /** orderId, packageName, productId, purchaseTime, purchaseToken などを含む JSON */
    fun toJsonString(): String = purchase.originalJson

    override fun toString(): String = "PBLReceiptData(${toJsonString()})"
}
