package com.zenrivio;

/**
 * A scan report with every infection the engine found, and the signature profiles behind them.
 */
public final class ScanReport2 {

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

	private ScanReport2(Data data, ProfileSet[] profiles) {
		this.data = data;
		this.profiles = profiles;
	}

	/**
	 * A null report gives a ScanReport2 whose data is null.
	 */
	public static ScanReport2 create(ScanReport report, ProfileSet[] profiles) {
		return new ScanReport2(null == report ? null : new Data(report.getThreats()), profiles);
	}

	public Data getData() {
		return data;
	}
}
