/*
 * Keeps a progress overlay over the registered activity while a billing step runs. The processing
 * flag is set at once on the calling thread. The overlay view is added and removed on the main
 * thread, so isProcessing can be true before the overlay appears.
 */
package com.veldevo.googleplay.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.veldevo.googleplaylib.databinding.ConnectProgressBinding

/**
 * 購入処理中のインジケータ。処理中はアクティビティのコンテンツに connect_progress を重ねる。
 * どのスレッドから呼んでもよい（表示の変更はメインスレッドで行う）。
 */
object PBLIndicator {
    private var activity: Activity? = null
    private var binding: ConnectProgressBinding? = null
    @Volatile
    private var processing = false

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun isProcessing(): Boolean = processing

    fun show() {
        processing = true
        onMain {
            val act = activity
            // 表示前に finish された場合や、表示済みの場合は何もしない
            if (processing && act != null && binding == null) {
                binding = ConnectProgressBinding.inflate(act.layoutInflater,
                    act.findViewById<ViewGroup>(android.R.id.content), true).apply {
                    // 後ろのビューへタップを通さない
                    root.setOnClickListener { }
                }
            }
        }
    }

    fun finish() {
        // Cleared before the removal is posted, so a show still waiting on the main thread sees
        // false and adds nothing.
        processing = false
        onMain { remove() }
    }

    fun destroy() {
        finish()
        activity = null
    }

    private fun remove() {
        binding?.root?.also { (it.parent as? ViewGroup)?.removeView(it) }
        binding = null
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else Handler(Looper.getMainLooper()).post(block)
    }
}
