/*
 * Resolves the MCS data directory to an mcs folder inside the app's private files directory.
 */
package com.zenrivio;

import android.content.Context;

/**
 * Where the MCS engine keeps its signature data.
 */
public final class McsPaths {

	private McsPaths() {
	}

	public static String getMcsDirectory(Context context) {
		return context.getFilesDir().getPath() + "/mcs";
	}
}
