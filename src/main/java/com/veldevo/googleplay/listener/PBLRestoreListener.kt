/*
 * Receives the purchase list from a store query, once per query.
 */
package com.veldevo.googleplay.listener

import com.android.billingclient.api.Purchase

/**
 * 購入履歴の問い合わせ結果の通知リスナ。失敗時は空のリスト。
 */
interface PBLRestoreListener {
    fun finish(lists: List<Purchase>)
}
