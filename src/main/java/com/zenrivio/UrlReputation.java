/*
 * Holds one URL's rating as built by UrlReputationService.parse; when only the URL is given, risk
 * starts at 0 and categories at null.
 */
package com.zenrivio;

/**
 * The reputation of a URL: its risk, its categories and when it was rated (milliseconds).
 */
public class UrlReputation {
	private final String url;
	private int mRisk = 0;
	protected int[] mCategories = null;
	protected long mTimestamp = 0;

	public UrlReputation(String url) {
		this.url = url;
	}

	public UrlReputation(String url, int risk, int[] categories, long timestamp) {
		this.url = url;
		this.mRisk = risk;
		this.mCategories = categories;
		this.mTimestamp = timestamp;
	}

	/**
	 * The copy shares the categories array with other rather than cloning it.
	 */
	public UrlReputation(UrlReputation other) {
		this(other.url, other.getRisk(), other.mCategories, other.mTimestamp);
	}

	public String getUrl() {
		return url;
	}

	public int getRisk() {
		return mRisk;
	}

	public int[] getCategories() {
		return mCategories;
	}

	public long getTimestamp() {
		return mTimestamp;
	}
}
