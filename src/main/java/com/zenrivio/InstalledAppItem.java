/*
 * Scan item for an installed package: its identity is the package name, while its content is read
 * from the APK path given, which FileEnumerator takes from the package's sourceDir.
 */
package com.zenrivio;

/**
 * A scan item for an installed package: its path is the package name, its URI the package's APK.
 */
public class InstalledAppItem extends ScanItem {
	private final String packageName;
	private final String apkPath;

	public InstalledAppItem(String packageName, String apkPath) {
		this.packageName = packageName;
		this.apkPath = apkPath;
	}

	@Override
	public String getPath() {
		return packageName;
	}

	@Override
	public String getType() {
		return DataSourceType.APP.getValue();
	}

	@Override
	public Kind getKind() {
		return Kind.URI;
	}

	@Override
	public String getUri() {
		return apkPath;
	}

	@Override
	public String getPackageName() {
		// Overrides ScanItem's null default, so consumers can tell package items apart from plain
		// files.
		return packageName;
	}
}
