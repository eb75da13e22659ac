package com.zenrivio.utils;

import android.util.Log;

import com.zenrivio.LogHub;

/**
 * JNI Helper to facilitate access to JNI function only.
 * 
 */
public class JniHelper {

	/**
	 * Static initializer which is invoked upon the first usage of this class or
	 * any of its subclass includes anonymous classes.
	 */
	static {
		// The library name can be overridden through the mfe.lib.jnihelper system property.
		// Without that property, the default name is used.
		String libName = System
				.getProperty("mfe.lib.jnihelper", "jnihelper");
		try {
			System.loadLibrary(libName);
		}
		catch (Throwable t) {
			// A load failure is only logged, so the class still initializes. The native methods
			// then throw UnsatisfiedLinkError when called.
			if (LogHub.isLoggable("JniHelper", Log.ERROR)) {
				LogHub.error("JniHelper", "load " + libName, t);
			}
		}
	}

	/**
	 * Resolves symbolic links in the given path.
	 * 
	 * @param path
	 *            A path or file name which may contain symbolic links.
	 * @return The resolved file name.
	 */
	public static native String resolveSymLink(String path);

	/**
	 * Obtain file stat information (Linux File Stat) by using native JNI system
	 * call.
	 * 
	 * @param path
	 *            A full path to the file to be queried stat.
	 * @return Linux system statistics information wrapped in a FileStat object.
	 */
	public static native FileStat getFileStat(String path);
}
