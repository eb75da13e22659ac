package com.samsung.android.lib.seatbelt.am;

/**
 * A class which contains engine related informations: engine version and
 * database version.
 *
 */
public class AmEngineInfo {

    private final String engineVersion;
    private final String databaseVersion;

    /**
     * Holds both versions as read at construction. AmEngine builds a new instance after each
     * update rather than changing this one.
     */
    public AmEngineInfo(String engineVersion,
            String databaseVersion) {
        this.engineVersion = engineVersion;
        this.databaseVersion = databaseVersion;
    }

    /**
     * Get engine version.
     * 
     * @return Engine version.
     */
    public String getEngineVersion() {
        return engineVersion;
    }

    /**
     * Retrieve current virus signature database version.
     * 
     * @return Database version.
     */
    public String getDatabaseVersion() {
        return databaseVersion;
    }
}
