/*
 * Mutable holder of one pending infection report's columns, filled one field at a time; toString
 * lists every field for logging.
 */
package com.zenrivio;

/**
 * A pending infection report, one row of infect_rep.
 */
class InfectionRecord {
	public int type;
	public String hash;
	public String name;
	public long size;
	public int verCode;
	public int src;
	public int scanType;
	public String malType;
	public String datMalType;
	public String datRecordIds;
	/**
	 * Starts at -1 until a data id is assigned.
	 */
	public int datId = -1;
	public String datVer;
	public String malName;
	public String datMalName;

	@Override
	public String toString() {
		return "InfectionRecord{hash=" + hash + ", name=" + name + ", type=" + type + ", size="
				+ size + ", verCode=" + verCode + ", src=" + src + ", scanType=" + scanType
				+ ", malType=" + malType + ", datMalType=" + datMalType + ", datRecordIds="
				+ datRecordIds + ", datId=" + datId + ", datVer=" + datVer + ", malName="
				+ malName + ", datMalName=" + datMalName + "}";
	}
}
