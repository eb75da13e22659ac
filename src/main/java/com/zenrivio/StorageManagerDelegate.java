/*
 * Resolves the storage component once at construction and hands out named preferences from it.
 * When no component is registered, every request gets a fresh DummyPreferences that returns the
 * caller's default.
 */
package com.zenrivio;

import android.content.Context;

/**
 * A wrapper around the registered storage implementation ("mfe.storage"). Returns dummy
 * preferences when the implementation was not found.
 */
public final class StorageManagerDelegate {

    /**
     * What the library's caller registers as "mfe.storage".
     */
    public interface Storage extends Component {
        Preferences getStorage(String name);
    }

    private final Storage delegate;

    public StorageManagerDelegate(final Context context) {
        // Looked up only here, so a component registered later is not seen by this instance; the
        // cast fails if something of another type is registered under this name.
        delegate = (Storage) ComponentRegistry.getInstance(context).getComponent("mfe.storage");
    }

    public Preferences getStorage(final String name) {
        if (null != delegate) {
            return delegate.getStorage(name);
        }
        // A new instance on each call; it holds no state.
        return new DummyPreferences();
    }

    /**
     * Returns the defaults.
     */
    static class DummyPreferences implements Preferences {
        @Override
        public String getString(final String key, final String defValue) {
            return defValue;
        }

        @Override
        public int getInt(final String key, final int defValue) {
            return defValue;
        }

        /**
         * Private, so only the enclosing class can create them.
         */
        private DummyPreferences() {
        }
    }
}
