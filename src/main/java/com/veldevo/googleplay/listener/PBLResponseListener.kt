/*
 * Signals only that a request ended, whether or not it succeeded.
 */
package com.veldevo.googleplay.listener

/**
 * 処理完了の通知リスナ（結果は持たない）
 */
interface PBLResponseListener {
    fun finish()
}
