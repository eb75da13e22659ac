/*
 * A library entry with rating, score, and optional URL and property lists.
 */
package com.zenrivio;

import java.util.List;

public class RiskyLib {
	public String name;
	public int rating;
	public int score;
	public List<String> urls;
	public List<String> props;
}
