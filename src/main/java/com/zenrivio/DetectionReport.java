/*
 * Holds the threats of a scan report together with the profile sets passed in. It is built only
 * through create, which reads the threats from the report once.
 */
package com.zenrivio;

/**
 * A scan report with every infection the engine found, and the signature profiles behind them.
 */
public final class DetectionReport {

	/**
	 * The threats of the report.
	 */
	public static final class Data {
		private final Threat[] items;

		private Data(Threat[] items) {
			this.items = items;
		}

		public Threat[] getItems() {
			return items;
		}
	}

	private final Data data;
	private final ProfileSet[] profiles;

	private DetectionReport(Data data, ProfileSet[] profiles) {
		this.data = data;
		this.profiles = profiles;
	}

	/**
	 * A null report gives a DetectionReport whose data is null.
	 */
	public static DetectionReport create(ScanReport report, ProfileSet[] profiles) {
		// Threats are read at creation time, so a report that is changed later does not change
		// this one.
		return new DetectionReport(null == report ? null : new Data(report.getThreats()), profiles);
	}

	public Data getData() {
		return data;
	}
}
