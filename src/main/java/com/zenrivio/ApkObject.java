package com.zenrivio;

/**
 * A scan item for an .apk file.
 */
public class ApkObject extends ScanItem {
	private final String path;

	public ApkObject(String path) {
		this.path = path;
	}

	@Override
	public String getPath() {
		return path;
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
		return path;
	}
}
