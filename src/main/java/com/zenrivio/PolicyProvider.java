/*
 * Declares a settings policy: it yields a server Entry, answers automatic and manual permission
 * checks by subscription state, and transforms or sets int and long interval values, with a nested
 * key/value Matcher.
 */
package com.zenrivio;

public interface PolicyProvider {

    public Setting.Entry getEntry();

    public boolean allowAuto(boolean subscribed);

    public boolean allowManual(boolean subscribed);

    public int scaleInt(int interval);

    public int clampInt(int time);

    public long scaleLong(long interval);

    public void setLong(long force);

    public long minLong(long interval);

    public long maxLong(long interval);

    public void setEnabled(boolean enabled);

    static interface Matcher {
        public boolean matches(String key, String value);
    }
}
