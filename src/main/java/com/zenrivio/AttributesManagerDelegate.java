package com.zenrivio;

import android.content.Context;
import android.util.Log;

/**
 * A wrapper around the registered attributes implementation.
 * Returns a dummy instance when the implementation was not found.
 * 
 */
public final class AttributesManagerDelegate implements InfoLookup {

    private final InfoLookup delegate;
    
    public AttributesManagerDelegate(final Context context) {
        // Null when nothing is registered under "mfe.attributes"; lookup then hands out
        // DummyAttributes.
        delegate = (InfoLookup) ComponentRegistry.getInstance(context).getComponent("mfe.attributes");
        
        if (null == delegate) {
        	LogHub.info("AttriubtesManagerDelegate", "Implementation not found.");
        }
    }
    
    /**
     * @see com.zenrivio.InfoLookup#lookup(java.lang.String)
     */
    @Override
    public SettingsReader lookup(final String source) {
    	if (null != delegate) {
    		return delegate.lookup(source);	
    	}
    	else {
    		if (LogHub.isLoggable("AttriubtesManagerDelegate", Log.WARN)) {
       			LogHub.info("AttriubtesManagerDelegate", "Returng dummy attributes(" + source + ")");
    		}
    		// A new instance on every call; its getters always return the caller's default, so for
    		// example getInt(key, 0) yields 0.
    		return new DummyAttributes();
    	}
    }
    
    /**
     * A dummy implementation of the attributes interface which returns the defaults.
     */
    static class DummyAttributes implements SettingsReader {

        /**
         * @see com.zenrivio.SettingsReader#getBoolean(java.lang.String, boolean)
         */
        @Override
        public boolean getBoolean(final String key, final boolean defValue) {
            return defValue;
        }

        /**
         * @see com.zenrivio.SettingsReader#getInt(java.lang.String, int)
         */
        @Override
        public int getInt(final String key, final int defValue) {
            return defValue;
        }
        
        /**
         * Prevents instantiation outside the delegate object.
         */
        private DummyAttributes() {
        }

    }}
