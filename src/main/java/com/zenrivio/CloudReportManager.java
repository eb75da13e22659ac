/*
 * Base class for cloud reporters that keeps the application context and the policy provider looked
 * up for it.
 */
package com.zenrivio;

import android.content.Context;

/**
 * Base of the cloud reporters: holds the cloud settings.
 */
public class CloudReportManager {
	protected final Context context;
	protected final PolicyProvider settings;

	protected CloudReportManager(Context context) {
		// Keeps the application context so a reporter never holds an activity or service; the
		// provider is looked up with that same context.
		this.context = context.getApplicationContext();
		this.settings = ProviderHolder.getProvider(this.context);
	}

	/**
	 * Reads "report_wifionly_enabled"; reports go over any network when it is missing.
	 */
	public boolean isWifiOnly() {
		return settings.allowManual(false);
	}
}
