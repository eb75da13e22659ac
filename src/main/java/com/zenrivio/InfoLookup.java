/*
 * Maps a class name to a SettingsReader through one lookup method.
 */
package com.zenrivio;

public interface InfoLookup {
	public SettingsReader lookup(String className);

}
