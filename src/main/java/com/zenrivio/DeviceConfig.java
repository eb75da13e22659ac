/*
 * Process-wide singleton built from the application context. It supplies the identifiers and the
 * user agent a client sends, and builds the update package address from a base that a system
 * property can override.
 */
package com.zenrivio;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Client identity sent to the servers, and the address of the signature update server. The
 * address below is a placeholder: the system property "mfe.update.url" sets the real one.
 */
public final class DeviceConfig {

	private static DeviceConfig instance = null;

	private final Context context;

	private DeviceConfig(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The first caller's context is kept; contexts passed later are ignored.
	 */
	public static synchronized DeviceConfig getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceConfig(context);
		}
		return instance;
	}

	/**
	 * The address of the update package for this device.
	 */
	public String buildUpdateUrl(String deviceId) {
		// The device id is URL-encoded and appended as the devid query parameter; for example, the
		// id "a b" becomes devid=a+b.
		String base = System.getProperty("mfe.update.url", "https://update.vendor.example/vsm");
		try {
			return base + "/vsm_dru.dat?devid=" + URLEncoder.encode(deviceId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}

	public String getAttributionId() {
		return getProductId();
	}

	public String getProductId() {
		// Casts the provider to CloudSettings, so a provider of any other type makes this throw
		// ClassCastException.
		return ((CloudSettings) ProviderHolder.getProvider(context)).getAffiliateId();
	}

	public String getUserAgent() {
		// Package name and version name joined by a slash, for example "pkg/1.2", or "pkg/" when
		// the version cannot be read.
		return ClientUtils.getPackageName(context) + "/" + ClientUtils.getVersionName(context);
	}
}
