/*
 * Keeps the cloud URL, key and mode as static state chosen by setApiMode, shared by every later
 * request. It turns a list of AppInfo into the map ScanWorker sends. That map holds an XML body of
 * device properties and one app element per item, the content type, and headers that depend on the
 * mode. ScanWorker writes the "Body" entry as the POST payload and sets every other entry as a
 * request property.
 */
package com.zenrivio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * An object that constructs a cloud scan request.
 * 
 */
public class CloudRequestBuilder {
 
	/** cloud server URL */
	private static String serverUrl = "https://staging.cloud.example/aa";

	private static String apiKey = "YOUR_DEFAULT_API_KEY";
	
	public static final int API_MODE_LOCAL_TEST = 0;

	public static final int API_MODE_QASTG_MACAA = 1;

	public static final int API_MODE_APPCLOUD_MACAA = 2;
	/** Current request operation mode  */
	private static int apiMode = 1;
	
	/**
	 * Set API mode. 
	 * @param modeValue : local test / cloud QA /APPCLOUD / XSS.
	 */
	public static void setApiMode(int modeValue) {
		// Each listed mode sets URL, key and apiMode together. Any other value reaches default and
		// leaves all three unchanged, so setApiMode(9) keeps the previous mode.
		switch (modeValue) {
		case API_MODE_LOCAL_TEST:
			serverUrl = "http://test.cloud.example/aa";
			apiKey = "YOUR_LOCAL_TEST_API_KEY";
			apiMode = modeValue;
			break;

		case API_MODE_QASTG_MACAA:
			serverUrl = "https://staging.cloud.example/aa";
			apiKey = "YOUR_AA_API_KEY";
			apiMode = modeValue;
			break;

		case API_MODE_APPCLOUD_MACAA:
			serverUrl = "https://cloud.example/aa";
			apiKey = "YOUR_AA_API_KEY";
			apiMode = modeValue;
			break;
		// Modes 3 and 4 share one URL and key. buildHeaders groups modes 3 to 5 for its second
		// header pair.
		case 3:
		case 4:
			serverUrl = "https://staging.cloud.example/xss";
			apiKey = "YOUR_STAGING_XSS_API_KEY";
			apiMode = modeValue;
			break;
		case 5:
			serverUrl = "https://cloud.example/xss";
			apiKey = "YOUR_XSS_API_KEY";
			apiMode = modeValue;
			break;
		default:
			break;
		}
	}

	/** 
	 * Build xml attribute information for request.
	 * @return HashMap<String, String>, or null if the body could not be built.
	 */
	public static HashMap<String, String> buildHeaders(Context context, List<AppInfo> list, String locale) {
		HashMap<String, String> attrs = new HashMap<String, String>();
		String body = buildXmlBody(context, list, locale);
		// A body that fails to build yields null for the whole map, which ScanWorker reports as a
		// network error for every app in the batch.
		if (null == body) {
			return null;
		}
		attrs.put("Body", body);
		attrs.put("Content-Type", "text/xml");

		
		// Modes 3, 4 and 5 get one pair of API headers, and every other mode, including the
		// initial 1, gets the other pair. The key header is added in all modes.
		if (3 == apiMode || 4 == apiMode || 5 == apiMode) {
			attrs.put("X-McAfee-XSS-API", "1");
			attrs.put("X-McAfee-XSS-APINAME", "XSS");
		} else {
			attrs.put("X-McAfee-AA-API", "2");
			attrs.put("X-McAfee-AA-APINAME", "APP");
		}
			
		attrs.put("X-McAfee-MAC-Key", apiKey);

		return attrs;
	}

	/**
	 * Gets uniform resource locator for the cloud scan service. The mode's URL is a placeholder
	 * that the system property "mfe.cloud.url" overrides.
	 * 
	 * @return cloud scan service URL.
	 */
	public static String getServerUrl() {
		// When the system property is set, it takes precedence over the mode's URL, and setApiMode
		// does not change it.
		return System.getProperty("mfe.cloud.url", serverUrl);
	}

	/**
	 * Generate xml body content.
	 * 
	 * @param infoList
	 * @return the xml body, or null on failure
	 */
	private static String buildXmlBody(Context context, List<AppInfo> infoList, String locale) {
		//create request xml
		XmlSerializer xml = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xml.setOutput(writer);
			// ScanWorker writes the body with a UTF-8 writer, matching this declaration.
			xml.startDocument("UTF-8", true);
			
			xml.startTag("", "request");
			xml.attribute("", "locale", locale);

			//build environement params for device
			xml.startTag("", "prop");
			// Each device property is a prop element whose name attribute is the key and whose
			// text is the value, in this fixed order.
			xml.attribute("", "name", "uuid");
			xml.text(ClientUtils.getClientUuid(context));
			xml.endTag("", "prop");

			xml.startTag("", "prop");
			xml.attribute("", "name", "os");
			xml.text(ClientUtils.getOsName());
			xml.endTag("", "prop");

			xml.startTag("", "prop");
			xml.attribute("", "name", "os_ver");
			xml.text(ClientUtils.getOsVersion());
			xml.endTag("", "prop");

			xml.startTag("", "prop");
			xml.attribute("", "name", "mms_ver");
			xml.text(DeviceConfig.getInstance(context).getUserAgent());
			xml.endTag("", "prop");

			xml.startTag("", "prop");
			xml.attribute("", "name", "aff_id");
			xml.text(DeviceConfig.getInstance(context).getProductId());
			xml.endTag("", "prop");

			xml.startTag("", "prop");
			xml.attribute("", "name", "c_code");
			String line1_num = DeviceUtils.getCountryCallingCode(context);
			// Strips one leading '+', so "+44" is sent as "44". A null or empty code skips the
			// check.
			if(line1_num != null && line1_num.length() >0 && line1_num.charAt(0) == '+'){
				line1_num = line1_num.substring(1);
			}
			xml.text(line1_num);
			xml.endTag("", "prop");

			xml.startTag("", "prop");
			xml.attribute("", "name", "client_name");
			xml.text(ClientUtils.getPackageName(context));
			xml.endTag("", "prop");

			xml.startTag("", "prop");
			xml.attribute("", "name", "client_ver");
			xml.text(ClientUtils.getVersionName(context));
			xml.endTag("", "prop");
			
			xml.startTag("", "prop");
			xml.attribute("", "name", "device_make");
			xml.text(DeviceUtils.getManufacturer());
			xml.endTag("", "prop");
			
			xml.startTag("", "prop");
			xml.attribute("", "name", "device_model");
			xml.text(DeviceUtils.getModel());
			xml.endTag("", "prop");
			
			//Add MNC if available
			String imsi = DeviceUtils.getSimOperator(context);
			// The mnc prop is written only when the SIM operator string is non-empty.
			if( !TextUtils.isEmpty(imsi)){
				xml.startTag("", "prop");
				xml.attribute("", "name", "mnc");
				xml.text(imsi);
				xml.endTag("", "prop");
			}

			//For each app
			for (final AppInfo item : infoList) {
				xml.startTag("", "app");
				// The name element is omitted when the package name is empty, but hash is written
				// for every app.
				if (!TextUtils.isEmpty(item.getPackageName())) {
					xml.startTag("", "name");
					xml.text(item.getPackageName());
					xml.endTag("", "name");
				}
				
				xml.startTag("", "hash");
				xml.text(item.getAppHash());
				xml.endTag("", "hash");
				
				if( null != item.getDevices() && item.getDevices().size() > 0 ) {
					for( final String deviceId: item.getDevices()) {
						// Null device ids are skipped, not written as empty elements.
						if ( null != deviceId ){
							xml.startTag("", "devId");
							xml.text(deviceId);
							xml.endTag("", "devId");
						}
					}
				}
				
				if( null != item.getDexHashes() && item.getDexHashes().size() > 0 ) {
					for( final AppInfo.DexHash dexHash: item.getDexHashes()) {
						xml.startTag("", "dexHash");
						xml.attribute("", "name", dexHash.name);
						xml.text(dexHash.hash);
						xml.endTag("", "dexHash");
					}
				}
				
				xml.endTag("", "app");
			}

			xml.endTag("", "request");
			xml.endDocument();

			return writer.toString();
		} catch (Exception e) {
			return null;
		}
	}


}
