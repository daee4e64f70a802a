/*
 * Receives the outcome of a purchase step; InAppProductHelper and SubscriptionProductHelper call
 * only complete and failed.
 */
package com.veldevo.googleplay.listener

import com.veldevo.googleplay.data.PBLReceiptData

/**
 * 購入処理の結果通知リスナ
 */
interface PBLResultListener {
    /** 購入完了。復元するものが無いときは null。 */
    fun complete(data: PBLReceiptData?)
    fun failed()
    fun cancel()
    /** 未処理の購入が残っているので、購入の前に復元が必要 */
    fun needRestore()
    /** true を返すと定期購入の処理を行わない（支払い保留中など） */
    fun checkSubscriptionPause(): Boolean
}
