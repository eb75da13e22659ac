/*
 * Declares a one-method contract through which an implementer supplies an Android NetworkInfo
 * object.
 */
package com.zenrivio;

import android.net.NetworkInfo;

public interface NetworkInfoProvider {

	public NetworkInfo getNetworkInfo();
}
