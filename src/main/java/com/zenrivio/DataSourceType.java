package com.zenrivio;

import java.util.ArrayList;
import java.util.List;

public enum DataSourceType {
	FILE("file"), DATA("data"), APP("application"), SMS("sms"), MMS("mms");

	private final String value;

	/**
	 * Private constructor.
	 * 
	 * @param value the value
	 */
	private DataSourceType( final String value ) {
		this.value = value;
	}

	/**
	 * Gets the value.
	 * 
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns the lowercase string values, such as "application" for APP, in declaration order, as
	 * a new list on every call.
	 */
	public static List<String> getNames() {
		final List<String> names = new ArrayList<String>();

		for (DataSourceType val : DataSourceType.values()) {
			names.add(val.getValue());
		}

		return names;
	}
}
