package com.veldevo.crossword;

/**
 * Connection outcome callbacks. Only onSucceeded carries the response body.
 */
public interface OnConnectionFinishedListener {
    void onSucceeded(int connectionHandle, byte[] responseBody);
    void onFailed(int connectionHandle);
    void onTimeOut(int connectionHandle);
}
