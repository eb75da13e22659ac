/*
 * Base class of everything a scan handles. Subclasses supply the path, type and kind, plus either
 * data or a URI. The base keeps a mutable attribute map, the set of scanner ids that found the
 * item clean, and a cancel flag. Attribute and clean-set access is synchronized on each
 * collection, so several scanner threads can share one item.
 */
package com.zenrivio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An object to scan: a data source type, a path and either its data or its URI. Scanners and the
 * device scanner keep their per-item state in the attributes.
 */
public abstract class ScanItem {

	public enum Kind {
		DATA, URI
	}

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Ids of the scanners that marked the item clean; a repeated id is stored once.
	 */
	private final Set<Integer> cleanBy = new HashSet<Integer>();

	/**
	 * Volatile, so a cancel made on one thread is seen by scanning threads that check isValid.
	 */
	private volatile boolean canceled = false;

	public abstract String getPath();

	/**
	 * One of the DataSourceType values.
	 */
	public abstract String getType();

	public abstract Kind getKind();

	/**
	 * Defaults chain: the label falls back to the name, and the name falls back to the path.
	 */
	public String getName() {
		return getPath();
	}

	public String getLabel() {
		return getName();
	}

	public String getUri() {
		return null;
	}

	public byte[] getData() {
		return null;
	}

	public String getPackageName() {
		return null;
	}

	public String getDescription() {
		// For example, a FileItem at /sdcard/a.apk gives the file type value, a colon and then the
		// path.
		return getType() + ":" + getPath();
	}

	/**
	 * Above 0 the scan engine pool serves the item before deferred ones.
	 */
	public int getUrgency() {
		return 0;
	}

	public int getPriority() {
		return 0;
	}

	/**
	 * A report is taken only when its flags are above this; -1 lets reports with flags 0 through.
	 */
	public int getThreshold() {
		return -1;
	}

	public boolean continuesOnDetection() {
		return false;
	}

	public void cancel() {
		// One-way: nothing here clears the flag again.
		canceled = true;
	}

	public boolean isValid() {
		return !canceled;
	}

	public void markClean(int scannerId) {
		synchronized (cleanBy) {
			cleanBy.add(scannerId);
		}
	}

	public Object getAttribute(String key) {
		synchronized (attributes) {
			return attributes.get(key);
		}
	}

	public void setAttribute(String key, Object value) {
		synchronized (attributes) {
			attributes.put(key, value);
		}
	}

	public void removeAttribute(String key) {
		synchronized (attributes) {
			attributes.remove(key);
		}
	}
}
