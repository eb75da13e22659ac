/*
 * Stand-in for the native MCS scan engine's API: loader, engine and signature data versions.
 */
package com.zenrivio.engine;

public class MCSVersion {
    private final String ldrVer;
    private final String mcsVer;
    private final String xlmVer;
    private final String sdbVer;

    public MCSVersion(String ldrVer, String mcsVer, String xlmVer, String sdbVer) {
        this.ldrVer = ldrVer;
        this.mcsVer = mcsVer;
        this.xlmVer = xlmVer;
        this.sdbVer = sdbVer;
    }

    public String getLdrVer() {
        return ldrVer;
    }

    public String getMCSVer() {
        return mcsVer;
    }

    public String getXLMVer() {
        return xlmVer;
    }

    public String getSDBVer() {
        return sdbVer;
    }
}
