package com.veldevo.crossword;

/**
 * Connection outcome callbacks. Only onSucceeded carries the response code and body.
 */
public interface OnConnectionFinishedListener {
    void onSucceeded(int responseCode, byte[] responseBody);
    void onFailed(int errorCode);
    void onTimeOut(int errorCode);
}
