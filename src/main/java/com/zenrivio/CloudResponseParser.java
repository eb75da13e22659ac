/*
 * Turns an XML scan response into a ScanResponse. parse builds a DOM with DOCTYPE declarations
 * refused, takes the first response element, reads its first error, then hands each app element to
 * parseApp. parseApp fills one item from attributes and child elements and passes the trust,
 * privacy, prop, url and adLib sub-trees to helper methods. The helpers write into the result
 * field that parse resets, so they only make sense during a parse call. Numbers fall back to
 * defaults, letter ratings map to small integers, and any exception makes parse return null.
 */
package com.zenrivio;

import android.content.Context;
import android.text.TextUtils;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CloudResponseParser {

	/**
	 * The ScanResponse being built; parse replaces it on each call and parseError and parseApp
	 * write into it.
	 */
	private ScanResponse result = null;
	/**
	 * First response element of the current document, or null when none was found.
	 */
	private Element responseElement = null;
	
	public CloudResponseParser(Context ctx) {
	}

	/**
	 * Returns the filled ScanResponse, or null when building, parsing or walking the document
	 * throws.
	 */
	public ScanResponse parse(String xmlBuf, String formatVersion) {

		// Start each call with a fresh result and no response element, so items from an earlier
		// response never carry over.
		result = new ScanResponse();
		responseElement = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// reject DOCTYPE declarations so no external entities get resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the parser does not support the feature; keep its defaults
			}
			DocumentBuilder dombuilder = factory.newDocumentBuilder();
			InputSource inputsource = new InputSource();
			inputsource.setCharacterStream(new StringReader(xmlBuf));
			// Malformed XML, or any document carrying a DOCTYPE once the feature above is set,
			// makes parse throw and ends in the null return below.
			Document doc = dombuilder.parse(inputsource);
			
			// getElementsByTagName searches every depth, so a response element nested anywhere is
			// found; only the first is used.
			NodeList responses = doc.getElementsByTagName("response");
			if(responses.getLength() >= 1) {
				responseElement = (Element) responses.item(0);
			}
			
			if(responseElement != null) {
				// Only the first error descendant is read; a missing or non-numeric code attribute
				// leaves errCode at -1.
				parseError(responseElement);
			}
			
			// Every app element under the response, at any depth and in document order, becomes
			// one item in result.results.
			NodeList apps = responseElement.getElementsByTagName("app");
			if (apps != null && apps.getLength() >= 1) {
				for (int i=0; i<apps.getLength(); i++) {
					parseApp((Element) apps.item(i));
				}
			}

		} catch (Exception e) {
			// Any exception discards the partially built result and yields null.
			return null;
		}
		
		return result;
	}
	
	private void parseError(Element element) {
		NodeList errorElements = element.getElementsByTagName("error");
		if (errorElements != null && errorElements.getLength() >= 1) {
			Element errorElement = (Element)errorElements.item(0);
			result.errCode = parseInt(errorElement.getAttribute("code"), -1);
			result.errMsg = errorElement.getTextContent();
		}
	}
	
	/**
	 * Builds one ScanResultItem from an app element and appends it to result. Absent attributes
	 * read as empty strings, so a missing ver falls back to -1. For each child tag only the first
	 * match is used, and lookups reach nested descendants as well as direct children.
	 */
	private void parseApp(Element element) {
		// hash
		ScanResponse.ScanResultItem item = new ScanResponse.ScanResultItem();
		item.appInfo = new AppInfo();
		item.appInfo.appHash = element.getAttribute("hash");
		item.appInfo.versionCode = parseInt(element.getAttribute("ver"), -1);
		item.appInfo.packageName = element.getAttribute("name");
		
		// result
		NodeList resultNodes = element.getElementsByTagName("result");
		if (resultNodes.getLength() >= 1) {
			item.resultCode = parseInt(resultNodes.item(0).getTextContent(), -1);
		}
		
		// popular
		NodeList prevalenceNodes = element.getElementsByTagName("prevalence");
		if (prevalenceNodes.getLength() >= 1) {
			// Non-numeric prevalence text leaves scanTime at 0.
			item.appInfo.scanTime = parseLong(prevalenceNodes.item(0).getTextContent(), 0);
		}
		
		// category
		NodeList categoryNodes = element.getElementsByTagName("appCategory");
		if (categoryNodes.getLength() >= 1) {
			item.appInfo.category = categoryNodes.item(0).getTextContent();
		}
		
		// categoryCode
		NodeList categoryCodeNodes = element.getElementsByTagName("code");
		if (categoryCodeNodes.getLength() >= 1) {
			item.appInfo.categoryCode = categoryCodeNodes.item(0).getTextContent();
		}

		// first found time
		NodeList firstFoundDateNodes = element.getElementsByTagName("firstFoundDate");
		if (firstFoundDateNodes.getLength() >= 1) {
			// Empty text gives -1; see DateUtils.parseTime for the accepted format.
			item.appInfo.firstFoundTime = DateUtils.parseTime(firstFoundDateNodes.item(0).getTextContent());
		}
		
		// update time
		NodeList updatedDateNodes = element.getElementsByTagName("updatedDate");
		if (updatedDateNodes.getLength() >= 1) {
			item.appInfo.updatedTime = DateUtils.parseTime(updatedDateNodes.item(0).getTextContent());
		}
		
		// app markets
		NodeList sourceNodes = element.getElementsByTagName("source");
		if (sourceNodes.getLength() >= 1) {
			// Only the first source element is added, so this method puts at most one entry in
			// markets.
			if (item.appInfo.markets == null) {
				item.appInfo.markets = new LinkedList<String>();
			}
			item.appInfo.markets.add(sourceNodes.item(0).getTextContent());
		}
		
		NodeList rtnodes = element.getElementsByTagName("reputation");
		// Trust and privacy data come only from the first reputation element.
		if (rtnodes.getLength() >= 1) {
			// trust reputation
			NodeList trustNodes = ((Element)rtnodes.item(0)).getElementsByTagName("trust");
			if (trustNodes.getLength() >= 1) {
				item.request = parseTrust((Element)trustNodes.item(0), item.appInfo.packageName);
			}
			// privacy reputation 
			NodeList privacyNodes = ((Element)rtnodes.item(0)).getElementsByTagName("priv");
			if (privacyNodes.getLength() >= 1) {
				item.extra = parsePrivacy((Element)privacyNodes.item(0), item.appInfo.packageName);
			}
		}
		
		NodeList propNodes = element.getElementsByTagName("prop");
		// The prop search covers the whole app, so props inside a trust element are included too.
		// When parseTrust already set malwareInfo, the null check keeps it; otherwise a bare
		// TrustReputation is created to carry the malware data, which may still be null.
		if (propNodes.getLength() >= 1) {
			if (item.request == null) {
				item.request = new TrustReputation(item.appInfo.packageName);
			}
			if (item.request.malwareInfo == null)
				item.request.malwareInfo = parseMalwareInfo(propNodes);
		}
		
		result.results.add(item);
	}
	
	/**
	 * Builds the trust part: scores default to 0, and rating letters go through parseTrustRating.
	 * Prop elements feed both the description list (malware keys skipped) and parseMalwareInfo,
	 * and url elements become RiskyUrl entries.
	 */
	private TrustReputation parseTrust(Element element, String packageName) {
		TrustReputation trustResult = new TrustReputation(packageName);
		
		// score
		NodeList scoreNodes = element.getElementsByTagName("score");
		if (scoreNodes.getLength() >= 1) {
			trustResult.score = parseInt(scoreNodes.item(0).getTextContent(), 0);
		}
		
		// develpoer score
		NodeList devScoreNodes = element.getElementsByTagName("devScore");
		if (devScoreNodes.getLength() >= 1) {
			trustResult.devScore = parseInt(devScoreNodes.item(0).getTextContent(), 0);
		}
		
		// rating
		NodeList ratingNodes = element.getElementsByTagName("rating");
		if (ratingNodes.getLength() >= 1) {
			trustResult.rating = parseTrustRating(ratingNodes.item(0).getTextContent());
		}
		
		// prop
		NodeList propNodes = element.getElementsByTagName("prop");
		if (propNodes.getLength() >= 1) {
			trustResult.descriptions = parseProperties(propNodes);
			trustResult.malwareInfo = parseMalwareInfo(propNodes);
		}

		// url
		NodeList urlNodes = element.getElementsByTagName("url");
		if (urlNodes.getLength() >= 1) {
			trustResult.riskyUrls = parseUrls(urlNodes);
		}

		return trustResult;
	}
	
	/**
	 * Builds the privacy part the same way as parseTrust, but with privacy rating letters, a
	 * category score whose fallback is the class sentinel, notable as 1 or 0, and adLib elements
	 * turned into RiskyLib entries.
	 */
	private PrivacyReputation parsePrivacy(Element element, String packageName) {
		PrivacyReputation privacyResult = new PrivacyReputation(packageName);
		
		// score
		NodeList scoreNodes = element.getElementsByTagName("score");
		if (scoreNodes.getLength() >= 1) {
			privacyResult.score = parseInt(scoreNodes.item(0).getTextContent(), 0);
		}

		// developer score
		NodeList devScoreNodes = element.getElementsByTagName("devScore");
		if (devScoreNodes.getLength() >= 1) {
			privacyResult.devScore = parseInt(devScoreNodes.item(0).getTextContent(), 0);
		}

		// privacy rating
		NodeList ratingNodes = element.getElementsByTagName("rating");
		if (ratingNodes.getLength() >= 1) {
			privacyResult.rating = parsePrivacyRating(ratingNodes.item(0).getTextContent());
		}

		// category score
		NodeList catScoreNode = element.getElementsByTagName("categoryScore");
		if (catScoreNode.getLength() >= 1) {
			// An unparseable value gets the same sentinel the field starts with, so callers cannot
			// tell it from an absent element.
			privacyResult.categoryScore = parseInt(catScoreNode.item(0).getTextContent(), PrivacyReputation.DEFAULT_CATEGORY_SCORE);
		}

		// category rating
		NodeList catRatingNodes = element.getElementsByTagName("categoryRating");
		if (catRatingNodes.getLength() >= 1) {
			privacyResult.categoryRating = parseInt(catRatingNodes.item(0).getTextContent(), 0);
		}

		// notable
		NodeList notableNodes = element.getElementsByTagName("notable");
		if (notableNodes.getLength() >= 1) {
			privacyResult.notable = parseBoolean(notableNodes.item(0).getTextContent());
		}

		// summary
		NodeList summaryNodes = element.getElementsByTagName("summary");
		if (summaryNodes.getLength() >= 1) {
			privacyResult.summary = summaryNodes.item(0).getTextContent();
		}

		// description
		NodeList propNodes = element.getElementsByTagName("prop");
		if (propNodes.getLength() >= 1) {
			privacyResult.descriptions = parseProperties(propNodes);
		}

		// riskyLib
		NodeList libNodes = element.getElementsByTagName("adLib");
		if (libNodes.getLength() >= 1) {
			privacyResult.riskyLibs = parseAdLibs(libNodes);
		}

		return privacyResult;
	}
	
	/**
	 * Turns prop elements into PropertyItems, skipping the three malware keys that
	 * parseMalwareInfo reads instead. A prop with no rating attribute reads as an empty string and
	 * rates 0.
	 */
	private List<PropertyItem> parseProperties(NodeList propNodes) {
		List<PropertyItem> list = new LinkedList<PropertyItem>();
		
		for (int i=0; i<propNodes.getLength(); i++) {
			String name = ((Element)propNodes.item(i)).getAttribute("name");
			// Matching ignores case, so MWName is skipped as well.
			if ("mwname".equalsIgnoreCase(name) || "mwtype".equalsIgnoreCase(name) || "mwtypesdb".equalsIgnoreCase(name))
				continue;
			PropertyItem item = new PropertyItem();
			item.name = ((Element)propNodes.item(i)).getAttribute("name");
			item.value = propNodes.item(i).getTextContent();
			item.group = ((Element)propNodes.item(i)).getAttribute("group");
			item.rating = parsePrivacyRating(((Element)propNodes.item(i)).getAttribute("rating"));
			list.add(item);
		}
		
		return list;
	}
	
	/**
	 * Each url element yields one RiskyUrl, even without a name or rating child; in that case url
	 * stays null or rating stays 0.
	 */
	private List<RiskyUrl> parseUrls(NodeList urlNodes) {
		List<RiskyUrl> list = new LinkedList<RiskyUrl>();
		
		for (int i=0; i<urlNodes.getLength(); i++) {
			RiskyUrl url = new RiskyUrl();
			
			NodeList urlNodeList = ((Element)urlNodes.item(i)).getElementsByTagName("name");
			if (urlNodeList.getLength() >= 1) {
				url.url = urlNodeList.item(0).getTextContent();
			}
			
			NodeList ratingNodeList = ((Element)urlNodes.item(i)).getElementsByTagName("rating");
			if (ratingNodeList.getLength() >= 1) {
				// URL ratings use parseLevel, whose scale differs from the trust and privacy
				// ratings.
				url.rating = parseLevel(ratingNodeList.item(0).getTextContent());
			}
			
			list.add(url);
		}
		
		return list;
	}
	
	/**
	 * Each adLib element becomes one RiskyLib. Its props and urls lists stay null unless at least
	 * one matching child exists. Every name element under every url element is collected in
	 * document order.
	 */
	private List<RiskyLib> parseAdLibs(NodeList libNodes) {
		List<RiskyLib> list = new LinkedList<RiskyLib>();
		
		for (int i=0; i<libNodes.getLength(); i++) {
			RiskyLib lib = new RiskyLib();
			
			lib.name = ((Element)libNodes.item(i)).getAttribute("name");
			
			
			NodeList ratingNodeList = ((Element)libNodes.item(i)).getElementsByTagName("rating");
			if (ratingNodeList.getLength() >= 1) {
				lib.rating = parseTrustRating(ratingNodeList.item(0).getTextContent());
			}
			
			NodeList scoreNodeList = ((Element)libNodes.item(i)).getElementsByTagName("score");
			if (scoreNodeList.getLength() >= 1) {
				lib.score = parseInt(scoreNodeList.item(0).getTextContent(), 0);
			}
			
			// prop nodes
			NodeList propNodeList = ((Element)libNodes.item(i)).getElementsByTagName("prop");
			if (propNodeList.getLength() >= 1) {
				for (int j=0; j<propNodeList.getLength(); j++) {
					if (lib.props == null) {
						lib.props = new LinkedList<String>();
					}
					lib.props.add(propNodeList.item(j).getTextContent());
				}
			}
			
			// url nodes
			NodeList urlNodeList = ((Element)libNodes.item(i)).getElementsByTagName("url");
			if (urlNodeList.getLength() >= 1) {
				for (int j=0; j<urlNodeList.getLength(); j++) {
					// get name node
					NodeList urlNameNodeList = ((Element)urlNodeList.item(j)).getElementsByTagName("name");
					if (urlNameNodeList.getLength() >= 1) {
						for (int k=0; k<urlNameNodeList.getLength(); k++) {
							if (lib.urls == null) {
								lib.urls = new LinkedList<String>();
							}
							lib.urls.add(urlNameNodeList.item(k).getTextContent());
						}
					}
				}
			}
			list.add(lib);
		}
		
		return list;
	}
	
	/**
	 * Scans prop elements for the three malware keys, ignoring case; later matches overwrite
	 * earlier ones. Returns null only when none of the keys appears; a key with empty text still
	 * counts. Otherwise type defaults to 0 and the sdb type to -1 when missing or non-numeric.
	 */
	private MalwareInfo parseMalwareInfo(NodeList propNodes) {
		String mwNameKey = "mwname";
		String mwTypeKey = "mwtype";
		String mwTypeSdbKey = "mwtypesdb";
		boolean notEmpty = false;
		String malwareFamily = null;
		String malwareVariant = null;
		int malwareType = 0;
		int malwareTypeSdb = -1;
		
		for (int i=0; i<propNodes.getLength(); i++) {
			Element element = (Element)propNodes.item(i);
			String name = element.getAttribute("name");
			if (mwNameKey.equalsIgnoreCase(name)) {
				notEmpty = true;
				String nodeValue = element.getTextContent();
				if (!TextUtils.isEmpty(nodeValue)) {
					// The last dot splits family from variant: A.B.C gives family A.B and variant
					// C, and A. gives family A and an empty variant. With no dot, or the last dot
					// at index 0, the whole value becomes the family with no variant.
					int index = nodeValue.lastIndexOf('.');
					if (index <= 0) {
						malwareFamily = nodeValue;
						malwareVariant = null;
					} else {
						malwareFamily = nodeValue.substring(0, index);
						malwareVariant = nodeValue.substring(index + 1);
					}
				}
			} else if (mwTypeKey.equalsIgnoreCase(name)) {
				notEmpty = true;
				try {
					malwareType = Integer.parseInt(element.getTextContent());
				} catch (Exception e) {}
			} else if (mwTypeSdbKey.equalsIgnoreCase(name)) {
				notEmpty = true;
				try {
					malwareTypeSdb = Integer.parseInt(element.getTextContent());
				} catch (Exception e) {}
			}
		}
		if (notEmpty)
			return new MalwareInfo(malwareFamily, malwareVariant, malwareType, malwareTypeSdb);
		return null;
	}
	
	/**
	 * Returns defaultValue for null, empty or non-numeric input and logs the exception at verbose
	 * level. Whitespace is not trimmed, so " 5" also falls back.
	 */
	private static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException exception) {
			LogHub.verbose("CloudResponseParser", "strToInt()", exception);
		}
		return defaultValue;
	}
	
	/**
	 * Same fallback rule as parseInt, for long values.
	 */
	private static long parseLong(String value, int defaultValue) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException exception) {
			LogHub.verbose("CloudResponseParser", "strToLong()", exception);
		}
		return defaultValue;
	}

	/**
	 * Maps trust letters, ignoring case: G 1, L 2, M 3, H 4; anything else, including null or
	 * empty, gives 0.
	 */
	private int parseTrustRating(String value) {
		if("H".equalsIgnoreCase(value)) {
			return 4;
		} else if("G".equalsIgnoreCase(value)) {
			return 1;
		} else if("L".equalsIgnoreCase(value)) {
			return 2;
		} else if("M".equalsIgnoreCase(value)) {
			return 3;
		}
		
		return 0;
	}
	
	/**
	 * Maps privacy letters, ignoring case: G 1, Y 2, O 3, R 4; other values give 0.
	 */
	private int parsePrivacyRating(String value) {
		if("R".equalsIgnoreCase(value)) {
			return 4;
		} else if("G".equalsIgnoreCase(value)) {
			return 1;
		} else if("Y".equalsIgnoreCase(value)) {
			return 2;
		} else if("O".equalsIgnoreCase(value)) {
			return 3;
		}
		
		return 0;
	}
	
	/**
	 * URL levels: G 0, Y 2, R 3, and every other value, including an empty string, gives 1 rather
	 * than 0.
	 */
	private int parseLevel(String value) {
		if("R".equalsIgnoreCase(value)) {
			return 3;
		} else if("G".equalsIgnoreCase(value)) {
			return 0;
		} else if("Y".equalsIgnoreCase(value)) {
			return 2;
		} else {
			return 1;
		}
	}
	
	/**
	 * Returns 1 only for TRUE in any case; other text such as 1 or yes gives 0.
	 */
	private int parseBoolean(String value) {
		if ("TRUE".equalsIgnoreCase(value)) {
			return 1;
		}
		
		return 0;
	}
	
	
 	/**
 	 * Parses timestamp text into epoch milliseconds with one shared formatter.
 	 */
 	static class DateUtils {
 		static SimpleDateFormat isoFormat = new SimpleDateFormat(
 				"yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);

 		static long parseTime(String timeStr) {
 			if (TextUtils.isEmpty(timeStr)) {
 				return -1;
 			}

 			// SimpleDateFormat is not thread-safe, so calls serialize on the shared instance; the
 			// zone is set before each parse.
 			synchronized (isoFormat) {
 				isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

 				try {
 					StringBuffer sbTimeZone = new StringBuffer(timeStr);
 					int stringLen = sbTimeZone.length();
 					// The final character is replaced with +0000 because the Z pattern letter
 					// expects a numeric offset, so text ending in a literal Z, such as
 					// ...T10:15:30.000Z, is read as UTC.
 					sbTimeZone.replace(stringLen - 1, stringLen, "+0000");
 					return (isoFormat.parse(sbTimeZone.toString())).getTime();
 				} catch (ParseException e) {
 					LogHub.verbose("DateUtils", "parseTime()", e);
 					// Text that does not match the pattern, for example text lacking milliseconds,
 					// gives -1, the same as empty input.
 					return -1;
 				}
 			}
 		}
 	}
}
