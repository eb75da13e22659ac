package com.zenrivio;

/**
 * A callback that receives cloud scan responses.
 */
public interface ScanCallback {
	/** 
	 * Fired when cloud scan result is received.
	 * 
	 * @param response
	 *            , the server response.
	 */
	public void onScanResult(ScanResponse response);	
}
