/*
 * Plain record used to decide whether an installed package needs rescanning, carrying the cached
 * result of its last scan.
 */
package com.zenrivio;

import com.zenrivio.engine.Infection;

/**
 * The scan record of an installed package: it matches while package, APK size, modification time
 * and engine version are unchanged.
 */
public class DeltaScanTask {
	public final String packageName;
	public final long fileSize;
	public final long lastModified;
	public final String engineVersion;
	/**
	 * Result fields filled in after a scan; infections stays null until something sets it.
	 */
	public long subitems = 0;
	public Infection[] infections = null;

	public DeltaScanTask(String packageName, long fileSize, long lastModified,
			String engineVersion) {
		this.packageName = packageName;
		this.fileSize = fileSize;
		this.lastModified = lastModified;
		this.engineVersion = engineVersion;
	}
}
