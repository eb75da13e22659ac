/*
 * Builds AppInfo records for an installed package, an APK file or APK bytes, identifying each by
 * the SHA-256 of its META-INF/MANIFEST.MF entry. Each getter first asks AppInfoDb for a row with
 * that manifest hash. On a miss it computes the whole-archive hash, per-dex hashes and version
 * data, then writes the record back with replace. Installed packages are resolved through
 * PackageManager to their sourceDir APK and then handled like files. Every hash is lowercase hex
 * SHA-256, and failures mostly come back as null rather than as exceptions.
 */
package com.zenrivio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenrivio.AppInfo.DexHash;
import com.zenrivio.AppInfo.ItemKind;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AppScanner {

	private Context context;

	public AppScanner(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * On a cache miss, or a cached row without a package name, the record is rebuilt from the
	 * package manager and the APK and stored. Type is set after the cache step because it is not
	 * persisted.
	 */
	public AppInfo getAppInfo(String pkgName) {
		AppInfo appInfo = null;
		// Find app info from cache
		String manifestHash = getApkPath(pkgName);
		AppInfoDb appInfoDb = AppInfoDb.getInstance(context);
		if (appInfoDb != null)
			appInfo = appInfoDb.findByHash(manifestHash);

		if (appInfo == null || TextUtils.isEmpty(appInfo.getPackageName())) {
			// retrieve app info
			appInfo = new AppInfo();
			appInfo.setPackageName(pkgName);
			appInfo.setArchivePath(null);
			String hash = getInstalledApkHash(pkgName);
			appInfo.setAppHash(hash);
			PackageInfo packageInfo = lookupPackageInfo(context, pkgName);
			if (packageInfo != null)
				appInfo.setVersionCode(packageInfo.versionCode);
			LinkedList<DexHash> dexHashes = getInstalledDexHashes(pkgName);
			appInfo.setDexHashes(dexHashes);
			appInfo.setManifestHash(manifestHash);
			// update cache
			if (appInfoDb != null)
				appInfoDb.replace(appInfo);
		}
		appInfo.setType(ItemKind.PACKAGE);
		return appInfo;
	}

	/**
	 * Same flow for an APK on disk, with package name and version parsed from the archive. The
	 * archive path is set after the cache step because it is not persisted, so a cache hit still
	 * carries the path passed in.
	 */
	public AppInfo getArchiveAppInfo(String archivePath) {

		if (buffer == null)
			buffer = new byte[2048 * 4];
		AppInfo appInfo = null;
		// Find app info from cache
		String manifestHash = getManifestHashOfApk(archivePath);

		AppInfoDb appInfoDb = AppInfoDb.getInstance(context);
		if (appInfoDb != null)
			appInfo = appInfoDb.findByHash(manifestHash);

		if (appInfo == null || TextUtils.isEmpty(appInfo.getPackageName())) {
			// retrieve app info
			appInfo = new AppInfo();
			String apkHash = getApkFileHash(archivePath);
			appInfo.setAppHash(apkHash);
			PackageInfo packageInfo = lookupPackageInfo(context, archivePath);
			if (packageInfo != null) {
				appInfo.setVersionCode(packageInfo.versionCode);
				appInfo.setPackageName(packageInfo.packageName);
			}
			LinkedList<DexHash> dexHashes = getApkDexHashes(archivePath);
			appInfo.setDexHashes(dexHashes);
			appInfo.setManifestHash(manifestHash);
			// update cache
			if (appInfoDb != null)
				appInfoDb.replace(appInfo);
		}
		appInfo.setArchivePath(archivePath);
		appInfo.setType(ItemKind.ARCHIVEPACKAGE);
		return appInfo;
	}

	/**
	 * Same flow for APK bytes in memory. A cache hit is accepted without a package name, since
	 * records built here never get one. When the bytes hold no manifest, the hash is null and
	 * replace stores nothing.
	 */
	public AppInfo getDataAppInfo(byte[] data) {

		AppInfo appInfo = null;
		// Find app info from cache
		String manifestHash = getManifestHashOfBytes(data);

		AppInfoDb appInfoDb = AppInfoDb.getInstance(context);
		if (appInfoDb != null)
			appInfo = appInfoDb.findByHash(manifestHash);

		if (appInfo == null) {
			// retrieve app info
			appInfo = new AppInfo();
			String apkHash = getSha256Hex(data);
			appInfo.setAppHash(apkHash);
			appInfo.setPackageName(null);
			appInfo.setArchivePath(null);
			LinkedList<DexHash> dexHashes = getDataDexHashes(data);
			appInfo.setDexHashes(dexHashes);
			appInfo.setManifestHash(manifestHash);
			// update cache
			if (appInfoDb != null)
				appInfoDb.replace(appInfo);
		}
		appInfo.setType(ItemKind.DATA);
		return appInfo;
	}

	/**
	 * Returns the manifest hash, not a path, of the installed package's APK at
	 * applicationInfo.sourceDir, or null when the context, name or package info is missing.
	 */
	public String getApkPath(String pkgName) {
		if (null == this.context)
			return null;
		if (TextUtils.isEmpty(pkgName))
			return null;

		String apkPath = null;

		PackageManager pm = context.getPackageManager();

		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageInfo(pkgName, 0);
		} catch (Exception ignored) {
		}

		if (null == pkgInfo || null == pkgInfo.applicationInfo)
			return null;
		String sourceDir = pkgInfo.applicationInfo.sourceDir;
		apkPath = getManifestHashOfApk(sourceDir);

		return apkPath;
	}

	/**
	 * Only paths ending in .apk are read. The first entry named META-INF/MANIFEST.MF, matched
	 * ignoring case, is hashed; the result is null when there is no such entry or anything fails.
	 */
	public String getManifestHashOfApk(String apkPath) {
		if (null == context || TextUtils.isEmpty(apkPath))
			return null;

		if (apkPath.endsWith(".apk")) {
			ZipFile zipFile = null;
			InputStream is = null;
			String hash = null;
			try {
				zipFile = new ZipFile(apkPath);
				Enumeration<?> e = zipFile.entries();
				while (e.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					String fileName = entry.getName();
					if (fileName.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
						is = zipFile.getInputStream(entry);
						byte[] bytes = digestStream(is);
						int size = bytes.length;
						// The width is twice the digest length, %064x for SHA-256's 32 bytes, and
						// sign 1 keeps the BigInteger positive. So a digest starting with byte
						// 0x00 still gives 64 hex digits, beginning 00.
						hash = String.format("%0" + (size * 2) + "x", new BigInteger(1, bytes));
						break;
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					if (is != null) {
						is.close();
						is = null;
					}
					if (zipFile != null) {
						zipFile.close();
						zipFile = null;
					}
				} catch (Exception ex) {
				}
			}

			return hash;
		}

		return null;
	}

	/**
	 * After getNextEntry, read returns only the current entry's bytes, so the inner loop hashes
	 * just the manifest.
	 */
	public String getManifestHashOfBytes(byte[] bytes) {
		if (null == bytes || bytes.length == 0)
			return null;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ZipInputStream zipInputStream = new ZipInputStream(bais);
		String hash = null;

		try {
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String fileName = zipEntry.getName();
				if (!TextUtils.isEmpty(fileName) && fileName.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
					MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
					byte[] buf = new byte[2048 * 4];
					int bytesRead;
					while ((bytesRead = zipInputStream.read(buf)) > 0) {
						messageDigest.update(buf, 0, bytesRead);
					}
					byte[] digestBytes = messageDigest.digest();
					int size = digestBytes.length;
					hash = String.format("%0" + (size * 2) + "x", new BigInteger(1, digestBytes));
					break;
				}
			}
		} catch (Exception ignored) {
		}
		return hash;
	}

	public LinkedList<DexHash> getInstalledDexHashes(String pkgName) {
		if (null == context || TextUtils.isEmpty(pkgName))
			return null;

		PackageManager pm = context.getPackageManager();

		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageInfo(pkgName, 0);
		} catch (Exception ignored) {
		}

		if (null == pkgInfo || null == pkgInfo.applicationInfo)
			return null;

		return getApkDexHashes(pkgInfo.applicationInfo.sourceDir);
	}

	/**
	 * Hashes every entry whose name starts with classes and ends with .dex, such as classes.dex
	 * and classes2.dex, in the zip's entry order. Gives an empty list when there are none. A
	 * non-.apk path or any error gives null, dropping hashes already gathered.
	 */
	public LinkedList<DexHash> getApkDexHashes(String apkPath) {
		if (null == context || TextUtils.isEmpty(apkPath))
			return null;
		if (apkPath.endsWith(".apk")) {
			ZipFile zipFile = null;
			InputStream is = null;
			String dexHash = null;
			try {
				zipFile = new ZipFile(apkPath);
				Enumeration<?> e = zipFile.entries();
				LinkedList<DexHash> dexHashes = new LinkedList<>();
				while (e.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					String fileName = entry.getName();

					if (fileName.startsWith("classes") && fileName.endsWith(".dex")) {
						is = zipFile.getInputStream(entry);
						byte[] bytes = digestStream(is);
						int size = bytes.length;
						dexHash = String.format("%0" + (size * 2) + "x", new BigInteger(1, bytes));
						dexHashes.add(new DexHash(fileName, dexHash));
						// Each entry's stream is closed before the next opens, so the finally
						// block has at most the last one to close.
						try {
							is.close();
							is = null;
						} catch (IOException ignored) {
						}
					}
				}
				return dexHashes;
			} catch (Exception ignored) {
			} finally {
				try {
					if (is != null) {
						is.close();
						is = null;
					}
					if (zipFile != null) {
						zipFile.close();
						zipFile = null;
					}
				} catch (Exception ex) {
				}
			}
		}
		return null;
	}

	/**
	 * Null or empty input gives null, but a read error returns the hashes collected before it,
	 * possibly an empty list.
	 */
	public LinkedList<DexHash> getDataDexHashes(byte[] bytes) {
		LinkedList<DexHash> dexHashes = new LinkedList<>();
		if (null == bytes || bytes.length == 0)
			return null;

		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ZipInputStream zipInputStream = new ZipInputStream(bais);

		try {
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String fileName = zipEntry.getName();
				if (!TextUtils.isEmpty(fileName) && fileName.startsWith("classes") && fileName.endsWith(".dex")) {
					MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
					byte[] buf = new byte[2048 * 4];
					int bytesRead;
					while ((bytesRead = zipInputStream.read(buf)) > 0) {
						messageDigest.update(buf, 0, bytesRead);
					}
					byte[] digestBytes = messageDigest.digest();
					int size = digestBytes.length;
					String dexHash = String.format("%0" + (size * 2) + "x", new BigInteger(1, digestBytes));
					dexHashes.add(new DexHash(fileName, dexHash));
				}
			}
		} catch (Exception ignored) {
		}
		return dexHashes;
	}

	public String getInstalledApkHash(String pkgName) {
		if (null == context || TextUtils.isEmpty(pkgName))
			return null;

		PackageManager pm = context.getPackageManager();

		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageInfo(pkgName, 0);
		} catch (Exception ignored) {
		}

		if (null == pkgInfo || null == pkgInfo.applicationInfo)
			return null;

		return getApkFileHash(pkgInfo.applicationInfo.sourceDir);
	}

	/**
	 * Hashes the whole APK file; null for paths not ending in .apk or on read errors.
	 */
	public String getApkFileHash(String apkPath) {
		if (null == context || TextUtils.isEmpty(apkPath))
			return null;
		if (apkPath.endsWith(".apk")) {
			InputStream is = null;
			String hash = null;
			try {
				is = new FileInputStream(apkPath);
				byte[] bytes = digestStream(is);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < bytes.length; i++) {
					// Adding 0x100 forces three hex digits and substring(1) keeps the last two:
					// byte 0x0a gives 266, "10a", then "0a", matching the 64-digit format of the
					// other hashes.
					sb.append(Integer.toHexString((bytes[i] & 0xFF) + 0x100).substring(1));
				}
				hash = sb.toString();
			} catch (Exception e) {
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (Exception ignored) {
				}
			}
			return hash;
		}
		return null;
	}

	/**
	 * Hashes the whole array in one update; null for null or empty input.
	 */
	public String getSha256Hex(byte[] bytes) {
		if (null == bytes || bytes.length == 0)
			return null;
		String hash = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(bytes, 0, bytes.length);

			byte[] digestBytes = messageDigest.digest();
			int size = digestBytes.length;
			hash = String.format("%0" + (size * 2) + "x", new BigInteger(1, digestBytes));
		} catch (NoSuchAlgorithmException e) {
		}
		return hash;
	}

	/**
	 * Reads 8192-byte chunks until read returns -1 and returns the 32-byte digest; the caller owns
	 * and closes the stream.
	 */
	private byte[] digestStream(InputStream is) throws Exception {
		// Obtain a message digest object.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] buf = new byte[2048 * 4];

		// Read the stream in chunks and update the digest with the bytes read
		int i;
		while ((i = is.read(buf)) > 0) {
			md.update(buf, 0, i);
		}
		// Complete the digest computation
		byte[] sha256bytes = md.digest();
		return sha256bytes;
	}

	/**
	 * A name ending in .apk is parsed as a file with getPackageArchiveInfo, anything else is
	 * looked up as an installed package; a missing package gives null.
	 */
	private PackageInfo lookupPackageInfo(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo details = null;
		try {
			if (pkgName.endsWith(".apk")) {
				details = pm.getPackageArchiveInfo(pkgName, 0);
			} else
				details = pm.getPackageInfo(pkgName, 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException exception) {
			return null;
		}

		return details;
	}

	private byte[] buffer;
}
