package com.veldevo.crossword;

/**
 *  ConnectionManager.sendData の結果リスナ
 *  Called on the thread that calls ConnectionManager.update().
 */
interface ConnectionResponseListener {
    /**
     * 通信成功 (HTTP 200 の応答本文)
     */
    void onComplete(byte[] responseData);

    /**
     * 通信失敗・タイムアウト
     */
    void onFailed(int handle, String responseMessage);
}
