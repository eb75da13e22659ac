package com.zenrivio;

import android.content.Context;
import android.text.TextUtils;

/**
 * Create scan results from App Cloud Server responses.
 */
public class ScanResultFactory {
	/**
	 * Sets a null request.pkgName to "". Returns null when no category name can be derived, and the
	 * scanner then completes the item without a report.
	 */
	public static Threat createScanResult(Context context, TrustReputation request, int apiType) {
		String  ds = DataSourceType.APP.getValue();

		if (request.pkgName == null) {
			request.pkgName = "";
		}

		String target = request.pkgName;
		String category = null;
		String category_desc = null;

		int threatCode = 0;
		// A server threat code of -1 counts as no threat info. Otherwise the server's name is
		// used, or one is built from the code.
		if (null != request.malwareInfo && request.malwareInfo.getCode() != -1) {
			threatCode = request.malwareInfo.getCode();
			if (!TextUtils.isEmpty(request.malwareInfo.getName())) {
				category = request.malwareInfo.getName();
				category_desc = request.malwareInfo.getDescription();
			} else {
				category = buildThreatName(request.malwareInfo.getCode(), request.pkgName);
			}
		} else {
			// Without threat info, reputation 3 maps to code 8 and 4 maps to code 1. Any other
			// reputation yields no threat.
			switch (request.rating) {
			case 3:
				threatCode = THREAT_CATEGORY_APPCLOUD_DEVELOPMENTALERT;
				category = buildThreatName(threatCode, target);
				break;
			case 4:
				threatCode = THREAT_CATEGORY_APPCLOUD_DEVELOPERMALICE;
				category = buildThreatName(threatCode, target);
				break;
			default:
				break;
			}
		}

		if (null == category) {
			// Tell nothing if the threat name is unknown.
			return null;
		}

		return Threat.create(ds, target, threatTypeOf(threatCode), category, category_desc, "", apiType, target);
	}

	/** an enum typed value is created for each threat type.
	 * @param threadCode int input threat value.
	 * @return threadType enum value.
	 */
	public static Threat.ThreatType threatTypeOf(int threadCode) {
		Threat.ThreatType element;
	    switch (threadCode) {
	    case 1:
	    	element = Threat.ThreatType.Malware;
	        break;
	    case 2:
	        element = Threat.ThreatType.Spam;
	        break;
	    case 3:
	        element = Threat.ThreatType.PUP;
	        break;
	    case 4:
	        element = Threat.ThreatType.Phishing;
	        break;
	    case 5:
	        element = Threat.ThreatType.Virus;
	        break;
	    case 6:
	        element = Threat.ThreatType.Trojan;
	        break;
	    case 7:
	        element = Threat.ThreatType.Exploit;
	        break;
	    case 8:
	        element = Threat.ThreatType.Suspicious;
	        break;
	    default:
	        element = Threat.ThreatType.Other;
	        break;
	    }
		return element;
	}

	/** Builds a threat name from the threat type and a hash of the target.
	 * @param category threat category code.
	 * @param target threat information.
	 * @return the threat name, or null if the code or target is invalid.*/
	public static String buildThreatName(int category, String target) {
		// Only codes 1 to 8 have a named type in threatTypeOf.
		if (category <= 0 || category > 8) {
			return null;
		}

		if (TextUtils.isEmpty(target)) {
			return null;
		}
		//Extract first five digits of hash value as augmenting name, or all of a shorter one
		String augName = Integer.toString(target.hashCode());
		augName = augName.substring(0, Math.min(5, augName.length()));
		return threatTypeOf(category).getName() + augName;
	}
	//The category of the app cloud server
	/**threat code for Suspicious type.*/
	private static final int THREAT_CATEGORY_APPCLOUD_DEVELOPMENTALERT = 8;
	/**threat code for Malware type.*/
	private static final int THREAT_CATEGORY_APPCLOUD_DEVELOPERMALICE = 1;
}
