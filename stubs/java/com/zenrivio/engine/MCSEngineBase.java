/*
 * Stand-in for the native MCS scan engine's API: the scan callback and the engine's error codes.
 */
package com.zenrivio.engine;

public abstract class MCSEngineBase {
    /** Config atom that carries the folder of the installed signature data. */
    public static final int ATOM_DATA_DIR = 1;
    /** Config atom that carries the connection timeout in seconds. */
    public static final int ATOM_CONN_TIMEOUT = 2;
    /** Config atom that carries the path of an update package. */
    public static final int ATOM_UPDATE_PACKAGE = 9;

    /** Engine error codes, as UpdateProfile.getErrorCode gives them. */
    public static final int ERR_TIMEOUT = 1;
    public static final int ERR_NETWORK_IO = 2;
    public static final int ERR_CONNECTION = 3;
    public static final int ERR_INVALID_PACKAGE = 4;

    /** Receives what a scan meets; a non-zero answer stops the scan with EngineException. */
    public interface ScanCB {
        int reportDetected(Infection detection);

        int reportScanning(String object);

        int reportSWI(SwiCtx swiCtx, int value);

        void reportCleanData(byte[] cleanData);
    }

    /** Context of a scan-wide indicator. */
    public static class SwiCtx {
    }

    /**
     * Maps an engine error code to the SDK code: 11300 for a timeout, 11000 for network I/O; other
     * codes are returned as they are.
     */
    public static int getErrorCode(int engineCode) {
        switch (engineCode) {
            case ERR_TIMEOUT:
                return 11300;
            case ERR_NETWORK_IO:
                return 11000;
            default:
                return engineCode;
        }
    }
}
