/*
 * Holds trust results for one package on top of the AppDetails fields, adding risky URLs and
 * malware details. toString appends each part only when it is set.
 */
package com.zenrivio;

import java.util.List;

public class TrustReputation extends AppDetails {
	public List<RiskyUrl> riskyUrls;
	public MalwareInfo malwareInfo;
	
	public TrustReputation(String appPackageName) {
		pkgName = appPackageName;
	}
	
	@Override
	public String toString() {
		String str = "====Trust Reputation\n" + super.toString();
		if (malwareInfo != null)
			str += malwareInfo.toString();
		
		if (riskyUrls != null) {
			str += "==riskyURL: \n";
			for (RiskyUrl url : riskyUrls) {
				str += "url.name = " + url.url + "\n";
				str += "url.rating = " + url.rating + "\n";
			}
		}
		return str;
	}
}
