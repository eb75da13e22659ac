/*
 * Callbacks through which a URL check reports each detected result, then completion, an error code
 * or cancellation.
 */
package com.samsung.android.lib.seatbelt.url;

public interface UrlCheckCallback {
	public void onDetected(UrlCheckResult result);
	public void onCompleted();
	public void onError(int errorCode);
	public void onCanceled();
}
