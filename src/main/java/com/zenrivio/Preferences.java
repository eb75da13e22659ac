/*
 * Settings interface that reads string and integer values by key.
 */
package com.zenrivio;

/**
 * A named store of settings. Each getter takes the value the caller wants as a fallback.
 */
public interface Preferences {
	String getString(String key, String defValue);

	int getInt(String key, int defValue);
}
