/*
 * One named property value with its group and numeric rating.
 */
package com.zenrivio;

public class PropertyItem {
	public String name = "";
	public String value;
	public String group = "";
	public int rating = 0;
}
