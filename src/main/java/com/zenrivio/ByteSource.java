/*
 * In-memory scan item holding a byte array, a path and a display name. It reports the data type
 * and the DATA kind, so consumers read getData rather than a URI.
 */
package com.zenrivio;

/**
 * A scan item holding data in memory.
 */
public class ByteSource extends ScanItem {
	private final byte[] data;
	private final String path;
	private final String name;

	public ByteSource(byte[] data, String path, String name) {
		this.data = data;
		this.path = path;
		this.name = name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return DataSourceType.DATA.getValue();
	}

	@Override
	public Kind getKind() {
		return Kind.DATA;
	}

	@Override
	public byte[] getData() {
		// Returns the stored array itself, so any change to it is seen by every holder.
		return data;
	}
}
