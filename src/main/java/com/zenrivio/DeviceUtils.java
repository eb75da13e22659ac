/*
 * Works out the device's international calling code prefix from the mobile country code (MCC). The
 * MCC is taken first from the SIM operator, then from the IMSI, then from the default locale, and
 * is mapped through a static table with "65" as the fallback. The MCC tables are filled on the
 * first getCountryCallingCode call, which is synchronized on the class. getImsi reads the
 * subscriber id, records in CloudSettings (obtained through ProviderHolder) whether a
 * normal-length IMSI has been seen, and may extend a short one with part of the SIM serial.
 * Roaming detection, a telephony hardware check and manufacturer and model lookups support these
 * steps.
 */
package com.zenrivio;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class DeviceUtils {
    private static final String SDK_FEATURE_TELEPHONY = "android.hardware.telephony";
    private static final String TAG = "DeviceUtils";
    /**
     * Maps a three-digit MCC string to calling code digits without the plus sign; several MCCs
     * share one code, for example "310" through "316" all map to "1".
     */
    private static HashMap<String, String> countryCodes;
    /**
     * Set before the tables are filled; since only the class-synchronized getCountryCallingCode
     * fills them, they are filled once.
     */
    private static boolean initialized;
    /**
     * Read by getMccForLocale, which is not synchronized; before the first getCountryCallingCode
     * call the map is empty and every locale yields "310".
     */
    private static HashMap<Locale, String> localeMccs;

    static {
        initialized = false;
        countryCodes = new HashMap<String, String>();
        localeMccs = new HashMap<Locale, String>();
    }

    /**
     * Example: SIM operator "46001" while not roaming gives MCC "460", which the table maps to
     * "86", returned as "+86". When roaming or with no usable operator, the MCC comes from the
     * first three IMSI digits. An IMSI of three characters or fewer falls to the locale; for
     * example, Locale.UK gives "235" and then "+44". An MCC missing from the table returns "+65".
     */
    public static synchronized String getCountryCallingCode(Context context) {
        if (!initialized) {
            initialized = true;
            initCountryCodes();
            initLocaleMccs();
        }
        String mcc = getMccFromOperator(context);
        // getMccFromOperator returns "" when the operator is unusable or the device roams; "000"
        // is handled the same way.
        if (mcc.equals("") || mcc.equals("000")) {
            LogHub.verbose(TAG, "CDMA phone and MCC returned was blank");
            String imsi = getImsi(context);
            LogHub.verbose(TAG, "Trying to get MCC from IMSI");
            // getImsi returns "" or "0" in its failure cases; both are three characters or fewer,
            // so they reach the locale fallback rather than being cut with substring.
            if (imsi == null || imsi.length() <= 3) {
                mcc = getMccForLocale(Locale.getDefault());
            } else {
                // An IMSI begins with the MCC, so its first three digits are used.
                mcc = imsi.substring(0, 3);
            }
            if (LogHub.isLoggable(TAG, Log.DEBUG)) {
                LogHub.verbose(TAG, "MCC from IMSI = " + mcc);
            }
        }
        String countryCode = countryCodes.get(mcc);
        if (countryCode == null) {
            countryCode = "65";
        }
        return "+" + countryCode;
    }

    /**
     * TextUtils.isEmpty covers both null and empty, so callers always get a non-empty string;
     * getModel follows the same rule.
     */
    public static String getManufacturer() {
        return TextUtils.isEmpty(Build.MANUFACTURER) ? "unknown" : Build.MANUFACTURER;
    }

    public static String getModel() {
        return TextUtils.isEmpty(Build.MODEL) ? "unknown" : Build.MODEL;
    }

    private static String getMccFromOperator(Context context) {
        String simOperator = getSimOperator(context);
        // More than three characters are needed, so a bare "310" is rejected. While roaming, the
        // SIM operator is ignored and the caller switches to the IMSI.
        return (simOperator == null || simOperator.length() <= 3 || isDeviceRoaming(context)) ? "" : simOperator.substring(0, 3);
    }

    /**
     * Filled once, under the class lock, from getCountryCallingCode; a put with a key already
     * present would replace the earlier value.
     */
    private static void initCountryCodes() {
        countryCodes.put("289", "995");
        countryCodes.put("412", "93");
        countryCodes.put("276", "355");
        countryCodes.put("603", "213");
        countryCodes.put("544", "1684");
        countryCodes.put("213", "376");
        countryCodes.put("631", "244");
        countryCodes.put("365", "1264");
        countryCodes.put("344", "1268");
        countryCodes.put("722", "54");
        countryCodes.put("283", "374");
        countryCodes.put("363", "297");
        countryCodes.put("505", "61");
        countryCodes.put("232", "43");
        countryCodes.put("400", "994");
        countryCodes.put("364", "1242");
        countryCodes.put("426", "973");
        countryCodes.put("470", "880");
        countryCodes.put("342", "1246");
        countryCodes.put("257", "375");
        countryCodes.put("206", "32");
        countryCodes.put("702", "501");
        countryCodes.put("616", "229");
        countryCodes.put("350", "1441");
        countryCodes.put("402", "975");
        countryCodes.put("736", "591");
        countryCodes.put("218", "387");
        countryCodes.put("652", "267");
        countryCodes.put("724", "55");
        countryCodes.put("348", "1284");
        countryCodes.put("528", "673");
        countryCodes.put("284", "359");
        countryCodes.put("613", "226");
        countryCodes.put("642", "257");
        countryCodes.put("456", "855");
        countryCodes.put("624", "237");
        countryCodes.put("302", "1");
        countryCodes.put("625", "238");
        countryCodes.put("346", "1345");
        countryCodes.put("623", "236");
        countryCodes.put("622", "235");
        countryCodes.put("730", "56");
        countryCodes.put("460", "86");
        countryCodes.put("732", "57");
        countryCodes.put("654", "269");
        countryCodes.put("629", "242");
        countryCodes.put("548", "682");
        countryCodes.put("712", "506");
        countryCodes.put("612", "225");
        countryCodes.put("219", "385");
        countryCodes.put("368", "53");
        countryCodes.put("280", "357");
        countryCodes.put("230", "420");
        countryCodes.put("630", "243");
        countryCodes.put("238", "45");
        countryCodes.put("638", "253");
        countryCodes.put("366", "1767");
        countryCodes.put("370", "1809");
        countryCodes.put("514", "670");
        countryCodes.put("740", "593");
        countryCodes.put("602", "20");
        countryCodes.put("706", "503");
        countryCodes.put("627", "240");
        countryCodes.put("657", "291");
        countryCodes.put("248", "372");
        countryCodes.put("636", "251");
        countryCodes.put("288", "298");
        countryCodes.put("542", "679");
        countryCodes.put("244", "358");
        countryCodes.put("208", "33");
        countryCodes.put("742", "594");
        countryCodes.put("547", "689");
        countryCodes.put("628", "241");
        countryCodes.put("607", "220");
        countryCodes.put("282", "995");
        countryCodes.put("262", "49");
        countryCodes.put("620", "233");
        countryCodes.put("266", "350");
        countryCodes.put("202", "30");
        countryCodes.put("290", "299");
        countryCodes.put("352", "1473");
        countryCodes.put("340", "590");
        countryCodes.put("535", "1671");
        countryCodes.put("704", "502");
        countryCodes.put("611", "224");
        countryCodes.put("632", "245");
        countryCodes.put("738", "592");
        countryCodes.put("372", "509");
        countryCodes.put("708", "504");
        countryCodes.put("454", "852");
        countryCodes.put("216", "36");
        countryCodes.put("274", "354");
        countryCodes.put("404", "91");
        countryCodes.put("405", "91");
        countryCodes.put("510", "62");
        countryCodes.put("432", "98");
        countryCodes.put("418", "964");
        countryCodes.put("272", "353");
        countryCodes.put("425", "972");
        countryCodes.put("222", "39");
        countryCodes.put("338", "1876");
        countryCodes.put("441", "81");
        countryCodes.put("440", "81");
        countryCodes.put("416", "962");
        countryCodes.put("401", "7");
        countryCodes.put("639", "254");
        countryCodes.put("545", "686");
        countryCodes.put("467", "850");
        countryCodes.put("450", "82");
        countryCodes.put("419", "965");
        countryCodes.put("437", "996");
        countryCodes.put("457", "856");
        countryCodes.put("247", "371");
        countryCodes.put("415", "961");
        countryCodes.put("651", "266");
        countryCodes.put("618", "231");
        countryCodes.put("606", "218");
        countryCodes.put("295", "423");
        countryCodes.put("246", "370");
        countryCodes.put("270", "352");
        countryCodes.put("455", "853");
        countryCodes.put("294", "389");
        countryCodes.put("646", "261");
        countryCodes.put("650", "265");
        countryCodes.put("502", "60");
        countryCodes.put("472", "960");
        countryCodes.put("610", "223");
        countryCodes.put("278", "356");
        countryCodes.put("551", "692");
        countryCodes.put("534", "1670");
        countryCodes.put("609", "222");
        countryCodes.put("617", "230");
        countryCodes.put("334", "52");
        countryCodes.put("550", "691");
        countryCodes.put("259", "373");
        countryCodes.put("212", "377");
        countryCodes.put("428", "976");
        countryCodes.put("297", "382");
        countryCodes.put("354", "1664");
        countryCodes.put("604", "212");
        countryCodes.put("643", "258");
        countryCodes.put("414", "95");
        countryCodes.put("649", "264");
        countryCodes.put("536", "674");
        countryCodes.put("429", "977");
        countryCodes.put("204", "31");
        countryCodes.put("362", "599");
        countryCodes.put("546", "687");
        countryCodes.put("530", "64");
        countryCodes.put("710", "505");
        countryCodes.put("614", "227");
        countryCodes.put("621", "234");
        countryCodes.put("242", "47");
        countryCodes.put("422", "968");
        countryCodes.put("410", "92");
        countryCodes.put("552", "680");
        countryCodes.put("423", "970");
        countryCodes.put("714", "507");
        countryCodes.put("537", "675");
        countryCodes.put("744", "595");
        countryCodes.put("716", "51");
        countryCodes.put("515", "63");
        countryCodes.put("260", "48");
        countryCodes.put("268", "351");
        countryCodes.put("330", "1787");
        countryCodes.put("427", "974");
        countryCodes.put("647", "262");
        countryCodes.put("226", "40");
        countryCodes.put("250", "7");
        countryCodes.put("635", "250");
        countryCodes.put("356", "1869");
        countryCodes.put("358", "1758");
        countryCodes.put("308", "508");
        countryCodes.put("360", "1784");
        countryCodes.put("549", "685");
        countryCodes.put("292", "378");
        countryCodes.put("626", "239");
        countryCodes.put("420", "966");
        countryCodes.put("608", "221");
        countryCodes.put("220", "381");
        countryCodes.put("633", "248");
        countryCodes.put("619", "232");
        countryCodes.put("525", "65");
        countryCodes.put("231", "421");
        countryCodes.put("293", "386");
        countryCodes.put("540", "677");
        countryCodes.put("637", "252");
        countryCodes.put("655", "27");
        countryCodes.put("214", "34");
        countryCodes.put("413", "94");
        countryCodes.put("634", "249");
        countryCodes.put("746", "597");
        countryCodes.put("653", "268");
        countryCodes.put("240", "46");
        countryCodes.put("228", "41");
        countryCodes.put("417", "963");
        countryCodes.put("466", "886");
        countryCodes.put("436", "992");
        countryCodes.put("640", "255");
        countryCodes.put("520", "66");
        countryCodes.put("615", "228");
        countryCodes.put("539", "676");
        countryCodes.put("374", "1868");
        countryCodes.put("605", "216");
        countryCodes.put("286", "90");
        countryCodes.put("438", "993");
        countryCodes.put("376", "1649");
        countryCodes.put("641", "256");
        countryCodes.put("255", "380");
        countryCodes.put("424", "971");
        countryCodes.put("430", "971");
        countryCodes.put("431", "971");
        countryCodes.put("235", "44");
        countryCodes.put("234", "44");
        countryCodes.put("310", "1");
        countryCodes.put("311", "1");
        countryCodes.put("312", "1");
        countryCodes.put("313", "1");
        countryCodes.put("314", "1");
        countryCodes.put("315", "1");
        countryCodes.put("316", "1");
        countryCodes.put("332", "1340");
        countryCodes.put("748", "598");
        countryCodes.put("434", "998");
        countryCodes.put("541", "678");
        countryCodes.put("225", "39");
        countryCodes.put("734", "58");
        countryCodes.put("452", "84");
        countryCodes.put("543", "681");
        countryCodes.put("421", "967");
        countryCodes.put("645", "260");
        countryCodes.put("648", "263");
    }

    /**
     * Keys are compared with Locale.equals, so only an exact language and country match is found.
     * Locale.ENGLISH is "en" alone, so an "en" locale with a country not listed here falls to the
     * "310" default. Locale.CHINA, Locale.PRC and Locale.SIMPLIFIED_CHINESE are equal keys, so the
     * later SIMPLIFIED_CHINESE put replaces the "455" from PRC, and zh_CN ends up as "460".
     */
    private static void initLocaleMccs() {
        localeMccs.put(Locale.CANADA, "302");
        localeMccs.put(Locale.CANADA_FRENCH, "302");
        localeMccs.put(Locale.CHINA, "460");
        localeMccs.put(Locale.CHINESE, "460");
        localeMccs.put(Locale.ENGLISH, "310");
        localeMccs.put(Locale.FRANCE, "208");
        localeMccs.put(Locale.FRENCH, "208");
        localeMccs.put(Locale.GERMAN, "262");
        localeMccs.put(Locale.GERMANY, "262");
        localeMccs.put(Locale.ITALIAN, "222");
        localeMccs.put(Locale.ITALY, "222");
        localeMccs.put(Locale.JAPAN, "441");
        localeMccs.put(Locale.JAPANESE, "441");
        localeMccs.put(Locale.KOREA, "450");
        localeMccs.put(Locale.KOREAN, "450");
        localeMccs.put(Locale.PRC, "455");
        localeMccs.put(Locale.SIMPLIFIED_CHINESE, "460");
        localeMccs.put(Locale.TAIWAN, "466");
        localeMccs.put(Locale.TRADITIONAL_CHINESE, "466");
        localeMccs.put(Locale.UK, "235");
        localeMccs.put(Locale.US, "310");
    }

    /**
     * Returns "" when no IMSI is read, when the device reports no telephony hardware, or when the
     * short-IMSI rules drop it. It returns "0" for an absent SIM unless a CDMA phone still reports
     * an IMSI. Otherwise it returns the IMSI, possibly extended with the SIM serial part.
     */
    private static String getImsi(Context context) {
        String imsi = null;
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telManager.getSubscriberId();
            // 1 and 2 are TelephonyManager.SIM_STATE_ABSENT and PHONE_TYPE_CDMA. With no SIM, only
            // a CDMA phone that still reports an IMSI continues; every other case returns "0" at
            // once, which also skips the telephony hardware check below.
            if (telManager.getSimState() == 1) {
                if (telManager.getPhoneType() != 2 || imsi == null) {
                    return "0";
                }
                if (LogHub.isLoggable(TAG, Log.DEBUG)) {
                    LogHub.verbose(TAG, "Special case Sim state is absent but IMSI is available IMSI - " + imsi);
                }
            }
            if (imsi != null) {
                CloudSettings cs = (CloudSettings) ProviderHolder.getProvider(context);
                // Lengths of 5 or less and 13 or more count as normal and set the norm_imsi flag;
                // lengths 6 to 12 are treated as short. isNormalImsi defaults to true when nothing
                // is stored, and markNormalImsi only writes "true", so a short IMSI is dropped
                // unless the stored flag holds some other value.
                if (imsi.length() <= 5 || imsi.length() >= 13) {
                    cs.markNormalImsi();
                } else if (cs.isNormalImsi()) {
                    LogHub.verbose(TAG, "Short IMSI found but WS has seen a normal IMSI earlier!. Return IMSI as null");
                    imsi = null;
                } else {
                    String serialPart = getSimSerialPart(context);
                    if (serialPart != null) {
                        // For example, a 10-digit IMSI plus a 7-character serial part gives 17
                        // characters, which are cut to the first 15.
                        imsi = imsi + serialPart;
                        if (imsi.length() > 15) {
                            imsi = imsi.substring(0, 15);
                        }
                        if (LogHub.isLoggable(TAG, Log.DEBUG)) {
                            LogHub.verbose(TAG, "Short IMSI found. IMSI with SIM Serial Number - " + imsi);
                        }
                    } else {
                        LogHub.verbose(TAG, "Serial number cannot be obtained. Return IMSI as null");
                        imsi = null;
                    }
                }
            }
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in trying to get current IMSI", e);
        }
        // The hardware check runs last, so it overrides any IMSI obtained above.
        if (!hasTelephony(context)) {
            LogHub.verbose(TAG, "Device says that telephony hardware is not present! Send blank IMSI");
            imsi = null;
        }
        return imsi != null ? imsi : "";
    }

    /**
     * Trusts isNetworkRoaming first; otherwise it compares the MCC of the serving network with the
     * start of the IMSI. For example, IMSI "310..." on network "23415" counts as roaming. Whenever
     * the inputs are missing or unreliable, it answers false.
     */
    static boolean isDeviceRoaming(Context context) {
        LogHub.verbose(TAG, "isDeviceRoaming");
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager.isNetworkRoaming()) {
            LogHub.verbose(TAG, "Device is Roaming");
            return true;
        }
        String imsi;
        String networkOperator;
        try {
            networkOperator = telManager.getNetworkOperator();
            imsi = telManager.getSubscriberId();
        } catch (Exception e) {
            imsi = null;
            networkOperator = null;
            LogHub.info(TAG, "operator or imsi exception: ", e);
        }
        // The 6-to-12 length band is the same short-IMSI range used in getImsi, and a network
        // operator under three characters has no MCC to compare.
        if (imsi == null || ((imsi.length() > 5 && imsi.length() < 13) || networkOperator == null || networkOperator.length() < 3)) {
            LogHub.verbose(TAG, "Can't determin roaming state");
            return false;
        }
        if (LogHub.isLoggable(TAG, Log.DEBUG)) {
            LogHub.verbose(TAG, "imsi " + imsi + "networkOperator " + networkOperator);
        }
        if (imsi.startsWith(networkOperator.substring(0, 3))) {
            return false;
        }
        return true;
    }

    static String getMccForLocale(Locale locale) {
        String mcc = localeMccs.get(locale);
        if (mcc == null) {
            return "310";
        }
        return mcc;
    }

    /**
     * Needs a serial of at least 19 characters and returns the characters from index 12 up to, but
     * not including, the last one; a 20-character serial gives 7 characters.
     */
    private static String getSimSerialPart(Context context) {
        String serial = readSimSerialNumber(context);
        if (LogHub.isLoggable(TAG, Log.DEBUG)) {
            LogHub.verbose(TAG, "Serial number found - " + serial);
        }
        if (serial == null || serial.length() < 19) {
            return null;
        }
        String part = serial.substring(12, serial.length() - 1);
        if (LogHub.isLoggable(TAG, Log.DEBUG)) {
            LogHub.verbose(TAG, "SIM Serial number part - " + part);
        }
        return part;
    }

    private static String readSimSerialNumber(Context context) {
        String serial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        // An empty serial becomes null so that callers only test for null.
        if (serial != null && serial.length() == 0) {
            serial = null;
        }
        if (LogHub.isLoggable(TAG, Log.DEBUG)) {
            LogHub.verbose(TAG, "SIM Serial - " + serial);
        }
        return serial;
    }

    /**
     * If Build.VERSION.SDK cannot be parsed, sdk stays 3 and the method answers true, as it does
     * for any level below 7. From level 7 on, the model names "sdk" and "google_sdk" count as
     * having telephony, and other devices ask the package manager.
     */
    static boolean hasTelephony(Context context) {
        int sdk = 3;
        try {
            sdk = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            if (LogHub.isLoggable(TAG, Log.DEBUG)) {
                LogHub.error(TAG, "Error in parsing  " + Build.VERSION.SDK, e);
            }
        }
        if (sdk >= 7) {
            if (getBuildModel().equalsIgnoreCase("sdk")) {
                return true;
            }
            if (getBuildModel().equalsIgnoreCase("google_sdk")) {
                return true;
            }
            return context.getPackageManager().hasSystemFeature(SDK_FEATURE_TELEPHONY);
        }
        return true;
    }

    static String getBuildModel() {
        return Build.MODEL;
    }

    /**
     * Tries the SIM operator first, then, for a CDMA phone, the ro.cdma.home.operator.numeric
     * system property, then the network operator, which is returned without validation. An
     * exception in the outer block returns the value reached so far.
     */
    public static String getSimOperator(Context context) {
        String simOperator = "";
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simOperator = telManager.getSimOperator();
            if (!isValidOperator(simOperator)) {
                simOperator = "";
                if (telManager.getPhoneType() == 2) {
                    try {
                        Class props = Class.forName("android.os.SystemProperties");
                        // android.os.SystemProperties is not part of the public SDK, so it is
                        // reached by reflection; a failure leaves simOperator empty, and the
                        // network operator is tried next.
                        simOperator = (String) props.getMethod("get", new Class[]{String.class}).invoke(null, new Object[]{"ro.cdma.home.operator.numeric"});
                    } catch (Exception e) {
                        LogHub.error(TAG, "Exception thrown get operator of CDMA", e);
                    }
                }
            }
            if (!isValidOperator(simOperator)) {
                simOperator = telManager.getNetworkOperator();
            }
        } catch (Exception e2) {
            LogHub.error(TAG, "Exception thrown getOperator ", e2);
        }
        return simOperator;
    }

    /**
     * An operator is valid only with more than three characters, meaning an MCC plus at least one
     * further digit, and only when its MCC is not "000".
     */
    private static boolean isValidOperator(String operator) {
        if (operator == null || operator.length() <= 3) {
            return false;
        }
        String mcc = operator.substring(0, 3);
        return (mcc.equals("") || mcc.equals("000")) ? false : true;
    }
}
