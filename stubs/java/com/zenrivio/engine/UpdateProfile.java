/*
 * Stand-in for the native MCS scan engine's API: the outcome of one update entity (type 1 is the
 * signature data), with the engine's error code (0 for none) and whether new data was installed.
 */
package com.zenrivio.engine;

public class UpdateProfile {
    private final int entityType;
    private final int errorCode;
    private final boolean installed;

    public UpdateProfile(int entityType, int errorCode, boolean installed) {
        this.entityType = entityType;
        this.errorCode = errorCode;
        this.installed = installed;
    }

    public int getEntityType() {
        return entityType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isInstalled() {
        return installed;
    }
}
