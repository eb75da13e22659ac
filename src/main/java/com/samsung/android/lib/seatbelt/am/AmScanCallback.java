package com.samsung.android.lib.seatbelt.am;

/**
 * AmScanCallback
 *
 */
public interface AmScanCallback {

    /**
     * A callback function which called when engine found content match.
     *
     * @param result
     *            A pointer to scan result information. <b>NEVER</b> be
     *            <tt>null</tt>.
     */
    void onDetected(AmScanResult result);

    /**
     * A callback function which called when engine scans and finds no malware.
     *
     * @param contentPath
     *            A path of object that the scanner has scanned.
     */
    void onClean(String contentPath);

    /**
     * A callback function which called when engine scans after some error
     * occurs.
     *
     * @param error
     *            An AmErrorCode value.
     */
    void onError(int error);

    /**
     * A callback function which called when engine scans has been canceled.
     */
    void onCanceled();

    /**
     * A callback function which called when engine finishes a scan.
     */
    void onCompleted();

    /*
     * A callback function which called when an app or file has been scanned.
     *
     * @param contentPath A path of object that the scanner has scanned.
     */
    void onFileScanned(String contentPath);
}
