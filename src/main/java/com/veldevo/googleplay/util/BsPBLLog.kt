/*
 * Forwards each log level straight to android.util.Log with the caller's tag, with no filtering or
 * formatting.
 */
package com.veldevo.googleplay.util

import android.util.Log

/**
 * ライブラリのログ出力
 */
object BsPBLLog {
    fun logi(tag: String, msg: String) { Log.i(tag, msg) }
    fun logd(tag: String, msg: String) { Log.d(tag, msg) }
    fun logw(tag: String, msg: String) { Log.w(tag, msg) }
    fun loge(tag: String, msg: String) { Log.e(tag, msg) }
}
