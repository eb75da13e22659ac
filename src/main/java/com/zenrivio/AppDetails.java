/*
 * Holds an app's reputation values as public fields with defaults: scores 0, locale "unknown" and
 * update time -1. toString renders them as newline-separated "name = value" text, followed by one
 * block per description.
 */
package com.zenrivio;

import java.util.List;

/**
 * Reputation details of an app.
 */
public class AppDetails {
	public String pkgName;

	public List<PropertyItem> descriptions;

	public int score = 0;

	public int rating = 0;

	public int devScore = 0;

	public String locale = "unknown";

	public long lastUpdateTime = -1;

	public int reserved = 0;

	@Override
	public String toString() {
		String st = "pkgName = " + pkgName + "\n"
				+ "score = " + score + "\n"
				+ "rating = " + rating + "\n"
				+ "\n"
				+ "devScore = " + devScore + "\n"
				+ "locale = " + locale + "\n"
				+ "lastUpdateTime = " + lastUpdateTime + "\n";
		// A null descriptions list omits the whole section, while an empty one still prints the
		// header.
		if (descriptions != null) {
			st += "==Descriptions: \n";
			for (PropertyItem description : descriptions) {
				st += "name = " + description.name + "\n";
				st += "desc = " + description.value + "\n";
				st += "group = " + description.group + "\n";
				st += "rating = " + description.rating + "\n";
			}
		}
		return st;
	}
}
