/*
 * Callback pair for a billing outcome: success passes a PBL receipt, and failure passes nothing.
 */
package com.veldevo.crossword;

import com.veldevo.googleplay.data.PBLReceiptData;

/**
 *　googlebillingの接続完了/失敗時の通知リスナ
 */
public interface OnGoogleBillingCompletedListener {
    void  onSucceeded(PBLReceiptData data);

    void onFailed();
}
