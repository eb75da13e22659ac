/*
 * Static helpers that describe the running client to servers. They give a per-install random id
 * kept in private shared preferences, the package and version names from the package manager, a
 * fixed OS name with the release string, and whether the active network is connected or is Wi-Fi.
 */
package com.zenrivio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Facts about this client: its install id, package and version, the OS, and the network.
 */
public final class ClientUtils {

	private ClientUtils() {
	}

	/**
	 * A random id made once and kept for the install.
	 */
	public static synchronized String getClientUuid(Context context) {
		// The preference file name and key must stay the same, or every install would get a new
		// id.
		SharedPreferences prefs = context.getSharedPreferences("mfe.client", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before it is returned; the method
			// is synchronized so that two first calls cannot each make and store a different id.
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getVersionName(Context context) {
		// Any failure, including missing package info, yields an empty string rather than an
		// exception.
		try {
			String name = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getOsName() {
		return "Android";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * Returns null when the connectivity service is unavailable or no network is active; both
	 * callers then report false.
	 */
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
