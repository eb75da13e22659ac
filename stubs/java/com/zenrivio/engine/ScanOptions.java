/*
 * Stand-in for the native MCS scan engine's API: scan options (1 is a regular scan).
 */
package com.zenrivio.engine;

public class ScanOptions {
    private final int mode;

    public ScanOptions(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
