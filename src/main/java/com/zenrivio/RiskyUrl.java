/*
 * A URL paired with an integer rating; instances are serializable.
 */
package com.zenrivio;

import java.io.Serializable;

public class RiskyUrl implements Serializable{

	public String url;
	public int rating;
}
