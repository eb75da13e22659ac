/*
 * Scan item for an .apk path that acts as a plain file item, except that it reports the
 * application data source type.
 */
package com.zenrivio;

/**
 * A scan item for an .apk file: a file item of the application type.
 */
public class ApkObject extends FileEnumerator.FileItem {

	public ApkObject(String path) {
		super(path);
	}

	@Override
	public String getType() {
		return DataSourceType.APP.getValue();
	}
}
