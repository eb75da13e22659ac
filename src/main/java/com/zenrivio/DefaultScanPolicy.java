package com.zenrivio;

import java.util.List;

public class DefaultScanPolicy implements ScanPolicy {

	@Override
	public ScanCount evaluate(List<Scanner> others, ScanItem item) {
		ScanCount count = new ScanCount();
		if (null != others && null != item) {
			for (Scanner scanner : others) {
				if (scanner.isAsync()) {
					count.scans++;
				} else {
					count.references++;
				}
				scanner.scan(item);
	    	}
		}

		return count;
	}

	/**
	 * Choose the ScanReport that has flags above the item's threshold.
	 * 
	 * In the case that only one ScanReport is given, return it if its flags
	 * exceed the threshold, else null. In the case when none is given, return
	 * null. In the case when both are given for the same item, select the one
	 * with the higher flags; for different items return null.
	 */
	public ScanReport choose(ScanReport scanReport1, ScanReport scanReport2) {
		if (scanReport1 != null && scanReport2 == null) {
			if (scanReport1.getFlags() > scanReport1.getItem().getThreshold()) {
				return scanReport1;
			} else {
				return null;
			}
		} else if (scanReport1 == null && scanReport2 != null) {
			if (scanReport2.getFlags() > scanReport2.getItem().getThreshold()) {
				return scanReport2;
			} else {
				return null;
			}
		} else if (scanReport1 == null && scanReport2 == null) {
			return null;
		} else  {
			// Compares the items by identity. With two reports for the same item the threshold is
			// not checked, and a tie returns scanReport1.
			if(scanReport1.getItem() != scanReport2.getItem()){
				return null;
			}
			if (scanReport2.getFlags() > scanReport1.getFlags()) {
				return scanReport2;
			} else {
				return scanReport1;
			}
		}
	}

}
