/*
 * Value object whose fields are fixed at construction. It gives the current item and status text,
 * progress, elapsed time, totals of clean, threat, error and finished items, byte counts, and
 * per-type maps. The maps are stored as given, so their AtomicLong counters can still change after
 * the snapshot is built.
 */
package com.zenrivio;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A snapshot of a running scan; progress goes from 0 to 1.
 */
public final class ScanStatistics {
	public final String currentType;
	public final String currentName;
	public final String statusText;
	public final String appName;
	public final float progress;
	public final long elapsedMillis;
	public final boolean done;
	public final long cleanCount;
	public final long threatCount;
	public final long errorCount;
	public final long finishedCount;
	public final long bytesScanned;
	public final long itemCount;
	public final long byteCount;
	/**
	 * Stored by reference and not copied, like the other three maps.
	 */
	public final Map<String, AtomicLong> finishedByType;
	public final Map<String, AtomicLong> bytesByType;
	public final Map<String, AtomicLong> itemCountByType;
	public final Map<String, AtomicLong> bytesCountByType;

	/**
	 * Arguments are taken in field order; no value is checked or copied.
	 */
	public ScanStatistics(String currentType, String currentName, String statusText,
			String appName, float progress, long elapsedMillis, boolean done, long cleanCount,
			long threatCount, long errorCount, long finishedCount, long bytesScanned,
			long itemCount, long byteCount, Map<String, AtomicLong> finishedByType,
			Map<String, AtomicLong> bytesByType, Map<String, AtomicLong> itemCountByType,
			Map<String, AtomicLong> bytesCountByType) {
		this.currentType = currentType;
		this.currentName = currentName;
		this.statusText = statusText;
		this.appName = appName;
		this.progress = progress;
		this.elapsedMillis = elapsedMillis;
		this.done = done;
		this.cleanCount = cleanCount;
		this.threatCount = threatCount;
		this.errorCount = errorCount;
		this.finishedCount = finishedCount;
		this.bytesScanned = bytesScanned;
		this.itemCount = itemCount;
		this.byteCount = byteCount;
		this.finishedByType = finishedByType;
		this.bytesByType = bytesByType;
		this.itemCountByType = itemCountByType;
		this.bytesCountByType = bytesCountByType;
	}
}
