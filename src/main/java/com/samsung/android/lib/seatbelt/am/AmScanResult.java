package com.samsung.android.lib.seatbelt.am;

/**
 * A class contains a set of malware information.
 * 
 */
public class AmScanResult {

	/**
	 * Indicates the category of virus match is unspecified. Usually,
	 * means that no such data is avaliable.
	 */
	public static final int CAT_UNSPECIFIED = 0x00;

	/**
	 * Indicates the category of virus match belongs to generic virus.
	 */
	public static final int CAT_GENERIC = 0x01;

	/**
	 * Indicates the category of virus match belongs to risky object.
	 */
	public static final int CAT_RISKY = 0x02;

	/**
	 * Indicates the category of virus match belongs to malware.
	 */
	public static final int CAT_MALWARE = 0x03;

	/**
	 * Indicates the risk of virus match is unspecified. Usually,
	 * means that no such data is avaliable.
	 */
	public static final int RISK_UNSPECIFIED = 0x00;

	/**
	 * Indicates the risk of virus match is low.
	 */
	public static final int RISK_LOW = 0x01;

	/**
	 * Indicates the risk of virus match is medium.
	 */
	public static final int RISK_MEDIUM = 0x02;

	/**
	 * Indicates the risk of virus match is high.
	 */
	public static final int RISK_HIGH = 0x03;

	/**
	 * The full path of object that was processed.
	 */
	private final String path;

	/**
	 * Stays null until one of the setMalwareInfo methods runs, and may be set to null explicitly.
	 */
	private String detectedName = null;

	private int category = 0;

	private int risk = 0;

	private String detailedUrl = null;

	/**
	 * Zero until one of the setMalwareInfo methods runs; otherwise milliseconds since the epoch.
	 */
	private long timestamp = 0;

	/**
	 * AmScanResult constructor.
	 * 
	 * @param path
	 *            The full path of object that was processed.
	 */
	public AmScanResult(String path) {

		this.path = path;
	}

	/**
	 * Leaves the detailed URL null, so getDetailedUrl falls back to the search URL built from the
	 * detected name.
	 */
	public void setMalwareInfoSimple(String detectedName, int category,
			int risk) {

		setMalwareInfo(detectedName, category, risk, null);
	}

	/**
	 * Stamps the result with the current wall-clock time.
	 */
	public void setMalwareInfo(String detectedName, int category, int risk,
			String detailedUrl) {

		setMalwareInfo(detectedName, category, risk, detailedUrl, System
				.currentTimeMillis());
	}

	public void setMalwareInfo(String detectedName, int category, int risk,
			String detailedUrl, long timestamp) {

		this.detectedName = detectedName;
		this.category = category;
		this.risk = risk;
		this.detailedUrl = detailedUrl;
		this.timestamp = timestamp;
	}

	/**
	 * Retrieve the full path of object that was processed.
	 * 
	 * @return The full path of object that was processed.
	 */
	public String getPath() {

		return path;
	}

	/**
	 * Retrieve the detected signature name.
	 * 
	 * @return The detected signature name with the vendor's naming
	 *         specification. If no such information is available, a
	 *         <tt>null</tt> is returned.
	 */
	public String getDetectedName() {

		return detectedName;
	}

	/**
	 * Retrieve the category of virus match.
	 * 
	 * @return The category code of virus match according to candidates.
	 *         <p/>
	 *         Which can be: <br/>
	 *         CAT_UNSPECIFIED <br/>
	 *         CAT_GENERIC <br/>
	 *         CAT_RISKY <br/>
	 *         CAT_MALWARE
	 */
	public int getCategory() {

		return category;
	}

	/**
	 * Retrieve the risk of virus match.
	 * 
	 * @return The risk code of virus match according to candidates.
	 *         <p/>
	 *         Which can be: <br/>
	 *         RISK_UNSPECIFIED <br/>
	 *         RISK_LOW <br/>
	 *         RISK_MEDIUM <br/>
	 *         RISK_HIGH
	 */
	public int getRisk() {

		return risk;
	}

	/**
	 * Retrieve the detailed information about the detected signature name
	 * specified by the vendor.
	 * 
	 * @return The detailed URL if one was set, otherwise a threat search URL
	 *         built from the detected name.
	 */
	public String getDetailedUrl() {

		if (detailedUrl != null) {
			return detailedUrl;
		}
		// With a null detected name, String.format inserts the text "null", giving a URL that ends
		// in term=null.
		return String.format(
				"http://threatinfo.example/VirusInfo/ThreatSearch.aspx?term=%s",
				detectedName);
	}

	/**
	 * Retrieve the timestamp when the detection was archived.
	 * 
	 * @return The timestamp when the detection was archived in <b>milliseconds /
	 *         Epoch</b>. Default is 0 before calling <tt>setMalwareInfo()</tt>.
	 */
	public long getTimestamp() {

		return timestamp;
	}
}
