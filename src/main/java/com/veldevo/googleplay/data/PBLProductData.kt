/*
 * Reads the display fields of a store product. It prefers the one-time offer, then the first
 * pricing phase of the first subscription offer; if neither exists, the strings are empty and the
 * value is zero.
 */
package com.veldevo.googleplay.data

import com.android.billingclient.api.ProductDetails

/**
 * 商品情報。アイテムは単発購入の価格、定期商品は最初の特典・価格フェーズの価格を使う。
 */
class PBLProductData(details: ProductDetails) {
    val productId: String = details.productId
    /** 表示用の価格（例: ¥480） */
    val price: String
    val priceCurrencyCode: String
    /** 価格の値（通貨単位） */
    val priceValue: Double

    init {
        val oneTime = details.oneTimePurchaseOfferDetails
        val phase = details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
        price = oneTime?.formattedPrice ?: phase?.formattedPrice ?: ""
        priceCurrencyCode = oneTime?.priceCurrencyCode ?: phase?.priceCurrencyCode ?: ""
        // Converts micros to whole units: 480000000 gives 480.0.
        priceValue = (oneTime?.priceAmountMicros ?: phase?.priceAmountMicros ?: 0L) / 1_000_000.0
    }
}
