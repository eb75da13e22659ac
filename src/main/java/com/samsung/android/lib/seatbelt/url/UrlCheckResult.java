/*
 * Wraps a lookup result so its risk can be overridden locally: getRisk falls back to the wrapped
 * value until setResult supplies one.
 */
package com.samsung.android.lib.seatbelt.url;

import com.zenrivio.UrlReputation;

public class UrlCheckResult extends UrlReputation {
	public UrlCheckResult(String url) {
		super(url);
	}
	
	UrlCheckResult(UrlReputation result) {
		super(result);
	}
	
	public void setResult(int risk, int[] categories) {
		setResult(risk, categories, System.currentTimeMillis());
	}
	
	public void setResult(int risk, int[] categories, long timestamp) {
		this.risk = risk;
		mCategories = categories;
		mTimestamp = timestamp;
	}
	
	@Override
	public int getRisk() {
		// -1 is the initial value and means no override, so setResult(-1, ...) also defers to the
		// parent.
		if(risk == -1) {
			return super.getRisk();
		} else {
			return risk;
		}
	}
	
	private int risk = -1;
}
