/*
 * An immutable pairing of a scanned item with its threat array and flags, built only through
 * create. DeviceScanner keys detections by the item and sums the lengths of threat arrays for its
 * byte totals.
 */
package com.zenrivio;

public final class ScanReport {

    
    private final ScanItem item;
    private final Threat[] threats;
    private final int flags;
    
    private ScanReport(ScanItem item, Threat[] threats, int flags) {
        this.item = item;
        this.threats = threats;
        this.flags = flags;
    }
    
    public ScanItem getItem() { 
        return item; 
    }
    
    public Threat[] getThreats() { 
        return threats;
    }
    
    public int getFlags() {
        return flags;
    }
    
    /**
     * Per-type detection counts are keyed by it.
     */
    public String getItemType() {
        return item.getType();
    }
    
    public static ScanReport create(ScanItem item, Threat[] threats, int flags) {
        return new ScanReport(item, threats, flags);
    }
    
}
