/*
 * Reads named boolean and int settings, with a caller-supplied default for each.
 */
package com.zenrivio;

public interface SettingsReader {

	public boolean getBoolean(String name, boolean defaultValue);

	public int getInt(String name, int defaultValue);

}
