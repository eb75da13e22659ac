/*
 * Callbacks for an engine update's progress, its completion with old and new info, an error or
 * cancellation.
 */
package com.samsung.android.lib.seatbelt.url;

public interface UrlEngineUpdateCallback {
	public void onProgress(int current, int total);
	public void onCompleted(UrlEngineInfo oldInfo, UrlEngineInfo newInfo);
	public void onError(int errorCode);
	public void onCanceled();
}
