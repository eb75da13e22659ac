/*
 * Callback contract for signature database update events: progress counts, completion with the
 * engine info before and after, an error code, or cancellation.
 */
package com.samsung.android.lib.seatbelt.am;

/**
 * Receives the events of a signature database update.
 */
public interface AmEngineUpdateCallback {
    void onProgress(int current, int total);

    void onCompleted(AmEngineInfo oldInfo, AmEngineInfo newInfo);

    void onError(int errorCode);

    void onCanceled();
}
