/*
 * Network choices for sending; the only value accepts any connected active network.
 */
package com.zenrivio;

import android.content.Context;

/**
 * The networks a client may send over.
 */
public enum NetworkType {
	Any;

	public boolean isAvailable(Context context) {
		return ClientUtils.isNetworkConnected(context);
	}
}
