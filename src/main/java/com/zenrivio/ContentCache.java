/*
 * Keeps one process-wide map from URL to UrlReputation, bounded by an entry limit and an age
 * limit. Callers obtain it through getInstance and store entries with put or putAll. For the same
 * URL, put keeps whichever entry has the newer timestamp. When a new URL would exceed the entry
 * limit, put evicts the oldest entry first. get and getAll hide entries older than the age limit
 * without removing them; -1 in either limit means unbounded, and an entry limit of 0 makes put
 * store nothing.
 */
package com.zenrivio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentCache {
    
    /**
     * Maximum number of URLs held; -1 means no limit and 0 makes put ignore every value.
     */
    private int maxEntries = -1;
    
    /**
     * Largest age in milliseconds at which get still returns an entry; -1 means entries never
     * expire.
     */
    private long maxAgeMillis = -1;
    
    private ConcurrentHashMap<String, UrlReputation> entries = null;
    
    /**
     * Guards put and evict so the size check, the eviction and the insert happen as one step.
     */
    final Object lock = new Object();
    
    private static ContentCache instance = null;
    
    // Singleton should enforce this object to exist once per process
    private ContentCache() {
        this.entries = new ConcurrentHashMap<String, UrlReputation>(); 
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ContentCache getInstance() {
        if (instance == null)
            instance = new ContentCache();
        return instance;
    }
    
    public void put(UrlReputation value) {
        synchronized (lock) {
            if (maxEntries == 0 || value == null)           
                return;
        
            String url = value.getUrl();
            if (url == null || url.length() == 0)
                return;
            
            try {         
                UrlReputation existingValue = this.entries.get(url);
                // Example: an existing entry stamped 5000 blocks a new value stamped 5000 or 4000;
                // only a value stamped 5001 or later replaces it.
                if (existingValue != null) {           
                    // url cache entry is newer than the value the user wants to add
                    if (existingValue.getTimestamp() >= value.getTimestamp())
                        return;
                        
                    this.entries.put(url, value);
                                
                } else {            
                   // Example with maxEntries 100 and 100 stored URLs: size becomes 101, 100 < 101,
                   // so the single oldest entry is evicted before the insert.
                   int size = this.entries.size();
                   if (maxEntries > 0 && maxEntries < ++size) {
                       this.evict(1);                  
                   }                                   
                   this.entries.put(url, value); 
                }           
            } catch (Exception e) {            
                // Any failure while reading or writing the map drops the value without notice.
                return;
            }        
        }    
    }   
    
    /**
     * Each value goes through put, so null values, empty URLs and stale timestamps are skipped one
     * at a time.
     */
    public synchronized void putAll(List <UrlReputation> values) {
        if (values == null || values.isEmpty())
            return;
      
        for (UrlReputation value : values) {
            this.put(value);
        }
    }

    public UrlReputation get(String url) {
        if (url == null || url.length() == 0)
            return null;
               
        UrlReputation value = null;
                        
        try {
            value = this.entries.get(url);
        } catch (Exception e) { 
            return null;
        }
        
        // Example with maxAgeMillis 60000: an entry stamped 70000 ms ago has age 70000 > 60000 and
        // yields null, yet it stays in the map.
        if (value != null) {
            long entryAge = System.currentTimeMillis() - value.getTimestamp();
            if (maxAgeMillis == -1 || (maxAgeMillis > -1 && entryAge <= maxAgeMillis)) {
                return value;
            } else {       
                return null;
            } 
        }
        
        return null;
    }
    
    /**
     * Returns values in the same order as urls, or null as soon as any URL is missing or expired,
     * so a partial list is never returned.
     */
    public List<UrlReputation> getAll(String[] urls) {
        if (urls == null || urls.length <= 0)
            return null;
        
        int urlCount = urls.length;
        List <UrlReputation> values = new ArrayList<UrlReputation>(urlCount);
        
        UrlReputation currentValue = null;

        for (int i = 0; i < urlCount; i++) {
            currentValue = this.get(urls[i]);
            if (currentValue == null)
                return null;
            else
                values.add(i, currentValue);
        }
        
        return values;
    }
    
    private boolean evict(int numberOfEvictions) {   
        synchronized (lock) {
            if (numberOfEvictions <= 0)
                return false;
            
            // evicting at least everything: just clear
            if (numberOfEvictions >= this.entries.size()) {
                this.entries.clear();
                return true;
            }        
            
            // Copies the entries and sorts them by ascending timestamp so the first
            // numberOfEvictions elements are the oldest; entries with equal timestamps keep the
            // map's iteration order.
            List<Map.Entry<String,UrlReputation>> sortedEntrySet = 
                    new ArrayList<Map.Entry<String,UrlReputation>>(this.entries.entrySet());
                
            // oldest entries first
            Collections.sort(sortedEntrySet, new Comparator<Map.Entry<String, UrlReputation>>() { 
                public int compare(Map.Entry<String, UrlReputation> e1, Map.Entry<String, UrlReputation> e2) {
                    // Returns only the sign of the difference, since a long difference cannot be
                    // returned as the int result.
                    long diff = e1.getValue().getTimestamp() - e2.getValue().getTimestamp();               
                    if (diff > 0)
                        return 1;
                    else if (diff == 0)
                        return 0;
                    else
                        return -1;
                }
            });
                
            try {
                for (int i = 0; i < numberOfEvictions; i++) { 
                    this.entries.remove(sortedEntrySet.get(i).getKey());
                }

                return true;
            
            } catch (Exception e) {    
                return false;
            }       
        }   
    }  
}
