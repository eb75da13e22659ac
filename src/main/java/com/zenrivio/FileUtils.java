/*
 * Static file helpers for making directories, deleting files and copying an app asset to disk.
 */
package com.zenrivio;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Failures are logged and reported as false.
 */
public final class FileUtils {

	private FileUtils() {
	}

	public static boolean makeDirs(String path) {
		File dir = new File(path);
		// True if the directory already exists or was created; false when creation fails, for
		// example because a file of that name is in the way.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean deleteFile(String path) {
		// Returns File.delete's result directly.
		return new File(path).delete();
	}

	/**
	 * Copies the asset to dir/fileName.
	 */
	public static boolean copyAsset(Context context, String dir, String fileName,
			String assetName) {
		try (InputStream in = context.getAssets().open(assetName);
				OutputStream out = new FileOutputStream(new File(dir, fileName))) {
			byte[] buf = new byte[8192];
			int n;
			// Copies in 8 KiB chunks until end of stream; try-with-resources closes both streams,
			// even on failure.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (Exception e) {
			LogHub.error("FileUtils", "copyAsset " + assetName, e);
			return false;
		}
	}
}
