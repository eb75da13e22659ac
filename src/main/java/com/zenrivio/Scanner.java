/*
 * The contract a scan engine meets for DeviceScanner: started, fed items, flushed, finished or
 * aborted, reporting through ScanCallback. isAsync and isReference choose which counters a
 * completion changes, and getLimit sets the reference wait in seconds.
 */
package com.zenrivio;

import java.util.List;

public interface Scanner {
    
    public void start();
    
    public void finish();

    public int getId();

    public int getOrder();
    
    public List<String> getTypes();
    
    public void scan(ScanItem item);
    
    public void flush();
    
    public void abort();

    
    boolean isReference();
	boolean isAsync();

    int getLimit();
    String getName();
    
    void setCallback(ScanCallback callback);
    
    public interface ScanCallback {
        void onStarted(Scanner scanner, ScanItem item);
        
        void onError(Scanner scanner, ScanItem item, String reason);
        
        void onResult(Scanner scanner, ScanItem item, String source, long size);
        
        void onComplete(Scanner scanner, ScanItem item, ScanReport report, boolean finished);
    }

}
