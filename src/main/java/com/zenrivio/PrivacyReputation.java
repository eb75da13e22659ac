/*
 * Holds privacy results for one package on top of the AppDetails base fields, adding category
 * data, a notable flag, a summary and risky libraries. toString builds a readable dump that
 * includes each library's URLs.
 */
package com.zenrivio;

import java.util.List;

public class PrivacyReputation extends AppDetails {
	/**
	 * Sentinel meaning no category score: the field starts with it, and the parser falls back to
	 * it on unparseable text.
	 */
	public static int DEFAULT_CATEGORY_SCORE = -10000;
			
	public int categoryScore = DEFAULT_CATEGORY_SCORE;
	public String category;
	public int categoryRating = 0;
	public String categoryCode;
	public int notable = 0;
	public String summary;
	
	public int flags2 = 0;

	public List<RiskyLib> riskyLibs;
	
	public PrivacyReputation(String appPackageName) {
		pkgName = appPackageName;
	}
	
	@Override
	public String toString() {
		String str = "====Privacy Reputation\n" + super.toString();
		str += "categoryScore = " + categoryScore + "\n";
		str += "category = " + category + "\n";
		str += "notable = " + notable + "\n";
		str += "categoryRating = " + categoryRating + "\n";
		str += "categoryCode = " + categoryCode + "\n";
		str += "summary = " + summary + "\n";
		
		if (riskyLibs != null) {
			str += "==riskyLib: \n";
			for (RiskyLib lib : riskyLibs) {
				str += "lib.name = " + lib.name + "\n";
				str += "lib.rating = " + lib.rating + "\n";
				str += "lib.score = " + lib.score + "\n";
				
				if (lib.urls != null) {
					str += "=riskyLib.URL: \n";
					for (String url : lib.urls)
						str += "lib.url = " + url + "\n";
				}
			}
		}
		return str;
	}
}
