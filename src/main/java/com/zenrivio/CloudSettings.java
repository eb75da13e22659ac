/*
 * Keeps named configuration strings in an in-memory map that is filled lazily from
 * CloudReputationDb, and offers typed getters with defaults for the locale, affiliate id,
 * reporting switches, send timing and the infection server entry. Reads check the map first and
 * fall back to the database, caching only non-null results. Writes skip values equal to the cached
 * one and persist through the database. The map is updated only when that write succeeds, and
 * registered matchers are then notified outside the store lock. Construction fails with
 * IllegalStateException when the database instance cannot be obtained.
 */
package com.zenrivio;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class CloudSettings implements PolicyProvider {
    private CachedStore cache;
    private ListenerHub listeners = new ListenerHub();

    /**
     * Keeps matchers in a HashSet, so adding the same matcher twice leaves one entry, and the
     * notification order is not fixed.
     */
    static class ListenerHub {
        private Set<PolicyProvider.Matcher> listeners = new HashSet<PolicyProvider.Matcher>();

        private ListenerHub() {
        }

        // Notifies a snapshot of the listeners; stops at the first one that accepts the change.
        void notifyListeners(String name, String value) {
            List<PolicyProvider.Matcher> copy;
            // The set is copied under the hub lock so that matchers run without that lock held,
            // and later changes to the set do not disturb this pass.
            synchronized (this) {
                if (this.listeners.size() <= 0) {
                    return;
                }
                copy = new ArrayList<PolicyProvider.Matcher>();
                Iterator<PolicyProvider.Matcher> iterator = this.listeners.iterator();
                while (iterator.hasNext()) {
                    copy.add(iterator.next());
                }
            }
            Iterator<PolicyProvider.Matcher> copyIterator = copy.iterator();
            // The empty body is intended: next() is called in the condition, so each matcher is
            // tried in turn until one returns true or the copy runs out.
            while (copyIterator.hasNext() && !copyIterator.next().matches(name, value)) {
            }
        }
    }

    class CachedStore {
        private CloudReputationDb db;
        /**
         * Holds only non-null values; a key absent from the database is never cached, so every get
         * for it queries the database again.
         */
        private HashMap<String, String> cacheMap;

        CachedStore(Context context) {
            this.db = CloudReputationDb.getInstance(context);
            if (this.db == null) {
                throw new IllegalStateException("Get CloudReputationDB fail!");
            }
            this.cacheMap = new HashMap<String, String>();
        }

        /**
         * For example, the first get("loc") reads the database and, if it returns "fr_FR", stores
         * it so that later calls are served from the map.
         */
        synchronized String get(String name) {
            String value;
            value = this.cacheMap.get(name);
            if (value == null) {
                value = this.db.getConfig(name);
                if (value != null) {
                    this.cacheMap.put(name, value);
                }
            }
            return value;
        }

        void put(String key, String value) {
            if (value == null) {
                return;
            }
            boolean changed = false;
            synchronized (this) {
                String cachedValue = this.cacheMap.get(key);
                // A negative setConfig result leaves the map unchanged and suppresses
                // notification. A key that has not been loaded yet has no cached value, so it is
                // written even if the database already holds the same value.
                if ((cachedValue == null || !cachedValue.equals(value)) && this.db.setConfig(key, value) >= 0) {
                    this.cacheMap.put(key, value);
                    changed = true;
                }
            }
            // Listeners are notified after the store lock is released, so a matcher that reads
            // settings back does not run while that lock is held.
            if (changed) {
                CloudSettings.this.listeners.notifyListeners(key, value);
            }
        }
    }

    CloudSettings(Context context) {
        createStore(context);
    }

    private void createStore(Context context) {
        this.cache = new CachedStore(context);
    }

    String getLocale() {
        String value = this.cache.get("loc");
        if (value == null) {
            return "en_US";
        }
        return value;
    }

    public String getAffiliateId() {
        String value = this.cache.get("affid");
        if (value == null) {
            // With no stored value the result is the string "-1".
            return String.valueOf(-1);
        }
        return value;
    }

    private long getLong(String key, long defaultValue) {
        String value = this.cache.get(key);
        // A stored value that is not a decimal number makes Long.valueOf throw
        // NumberFormatException; the same holds for getInt.
        return value == null ? defaultValue : Long.valueOf(value).longValue();
    }

    private int getInt(String key, int defaultValue) {
        String value = this.cache.get(key);
        return value == null ? defaultValue : Integer.valueOf(value).intValue();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = this.cache.get(key);
        // Only the exact string "true" counts; "TRUE" or "1" give false, while a missing value
        // gives the default.
        return value == null ? defaultValue : value.equals(Boolean.TRUE.toString());
    }

    boolean isNormalImsi() {
        return getBoolean("norm_imsi", true);
    }

    void markNormalImsi() {
        this.cache.put("norm_imsi", Boolean.TRUE.toString());
    }

    public boolean allowAuto(boolean defaultValue) {
        return getBoolean("report_enabled", defaultValue);
    }

    public boolean allowManual(boolean defaultValue) {
        return getBoolean("report_wifionly_enabled", defaultValue);
    }

    public int scaleInt(int defaultValue) {
        return getInt("send_interval", defaultValue);
    }

    public int clampInt(int defaultValue) {
        return getInt("send_day", defaultValue);
    }

    public long scaleLong(long defaultValue) {
        return getLong("send_time", defaultValue);
    }

    public void setLong(long value) {
        this.cache.put("send_time", Long.toString(value));
    }

    public long minLong(long defaultValue) {
        return getLong("default_send_time_start", defaultValue);
    }

    public long maxLong(long defaultValue) {
        return getLong("default_send_time_end", defaultValue);
    }

    public void setEnabled(boolean enabled) {
        this.cache.put("sending_infect_report_missed", Boolean.toString(enabled));
    }

    /**
     * Either field stays null when its key is not stored.
     */
    public Setting.Entry getEntry() {
        Setting.Entry se = new Setting.Entry();
        se.url = this.cache.get("s_infection_server_url");
        se.macKey = this.cache.get("s_infection_server_key");
        return se;
    }
}
