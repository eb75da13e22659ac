/*
 * Stand-in for the native MCS scan engine's API: the infections and profiles of one scan.
 */
package com.zenrivio.engine;

public class ScanResult {
    private final Infection[] infections;
    private final Profile[] profiles;

    public ScanResult(Infection[] infections, Profile[] profiles) {
        this.infections = infections;
        this.profiles = profiles;
    }

    public Infection[] getInfections() {
        return infections;
    }

    public Profile[] getProfiles() {
        return profiles;
    }
}
