/*
 * Holds engine and database version strings, both "0" until setVersion replaces them; UrlEngine
 * returns one such instance from getInfo.
 */
package com.samsung.android.lib.seatbelt.url;

public class UrlEngineInfo {
	public void setVersion(String engineVersion, String databaseVersion) {
		this.engineVersion = engineVersion;
		this.databaseVersion = databaseVersion;
	}
	
	public String getEngineVersion() {
		return engineVersion;
	}
	
	public String getDatabaseVersion() {
		return databaseVersion;
	}
	
	private String engineVersion = "0";
	private String databaseVersion = "0";
}
