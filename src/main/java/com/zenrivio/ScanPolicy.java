/*
 * Policy interface consulted for each item: evaluate hands the item to scanners and counts async
 * and reference scans, and choose picks between an earlier report and a new one.
 */
package com.zenrivio;

import java.util.List;

/**
 * Decides which scanners scan an item and which report stands for it.
 */
public interface ScanPolicy {

	/**
	 * Numbers of scans that an item was handed to: async ones and reference (non-async) ones.
	 */
	class ScanCount {
		public int scans = 0;
		public int references = 0;
	}

	ScanCount evaluate(List<Scanner> scanners, ScanItem item);

	ScanReport choose(ScanReport previous, ScanReport report);
}
