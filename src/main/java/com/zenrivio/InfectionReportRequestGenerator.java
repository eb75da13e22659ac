/*
 * Turns stored infection records into HTTP POST requests, at most sixteen records per request.
 * buildReports drains the given list in batches through takeBatch, and createRequest builds each
 * request. It serializes the batch to XML with buildRequestXml and writeReports, takes the server
 * address and key from the policy provider, adds headers through the inherited newRequest and
 * attaches the XML as a UTF-8 body. A batch whose XML or body cannot be built yields no request
 * and is left out of the result, though its records have already been removed from the input list.
 */
package com.zenrivio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

/**
 * Generates infection reports requests.
 */
final class InfectionReportRequestGenerator extends RequestBuilder {
    /**
     * Consumes erecords: each pass removes up to sixteen records from its front, so the loop ends
     * once the list is empty and the caller's list is empty afterwards. For 40 records it builds
     * batches of 16, 16 and 8. A null or empty list gives an empty result, never null.
     */
    static List<ReportBatch> buildReports(Context context, List<InfectionRecord> erecords) {
        List<ReportBatch> reports = new ArrayList<ReportBatch>();
        ReportBatch rpt;
        if (null != erecords && erecords.size() > 0) {
            while (erecords.size() > 0) {
                rpt = new ReportBatch();
                // at most 16 records go into one request
                rpt.items = takeBatch(erecords, 16);
                rpt.details = createRequest(context, rpt.items);
                if (null != rpt.details) {
                    reports.add(rpt);
                }
            }
        }
        return reports;
    }

    /**
     * Moves the first count records, in their order, out of erecords into a new list; returns null
     * when the list is null or empty or count is not positive.
     */
    private static List<InfectionRecord> takeBatch(List<InfectionRecord> erecords, int count) {
        List<InfectionRecord> results = null;
        if (null != erecords && erecords.size() > 0 && count > 0) {
            results = new ArrayList<InfectionRecord>();
            // Clamps to what is left, e.g. count 16 with 5 records remaining takes 5.
            int taking = count > erecords.size() ? erecords.size() : count;
            while (taking-- > 0) {
                results.add(erecords.remove(0));
            }
        }
        return results;
    }
    
    private static HttpUriRequest createRequest(Context context, List<InfectionRecord> records) {

        HttpPost r = null;
        if (null != records && records.size() > 0) {
            String xml = buildRequestXml(context, records);
            if (xml != null) {
                Setting.Entry entries = null;
                // The entry comes from the policy provider when one is registered; otherwise a new
                // Setting.Entry is used, which the fallback below fills when its url or key is
                // null.
                PolicyProvider ce = ProviderHolder.getProvider(context);
                if (ce != null) {
                    entries = ce.getEntry();
                } else {
                    entries = new Setting.Entry();
                }
                // fall back to the default server and key
                if (entries.url == null || entries.macKey == null) {
                    // Both values are replaced together when either is missing, so a configured
                    // url is never paired with the fallback key, or the reverse.
                    entries.url = "https://appcloud.vendor.example/det";
                    entries.macKey = "YOUR_MAC_KEY";
                }
                r = newRequest(entries, "X-McAfee-DET-APINAME",
                        "DET",
                        "X-McAfee-DET-API",
                        "1");
                try {
                    StringEntity entity = new StringEntity(xml, "UTF-8");
                    entity.setContentType("text/xml");
                    r.setEntity(entity);
                } catch (UnsupportedEncodingException e) {
                    LogHub.debug("InfectionReportRequestGenerator", "createRequest()", e);
                    // Without a body the request is dropped; returning null makes buildReports
                    // leave this batch out.
                    r = null;
                }

                // The XML, url and headers are logged only when debug logging is enabled for this
                // tag.
                if (LogHub.isLoggable("InfectionReportRequestGenerator", android.util.Log.DEBUG)) {
                    LogHub.verbose("InfectionReportRequestGenerator",
                            "Generate infection report request xml: " + xml);
                    LogHub.verbose("InfectionReportRequestGenerator", entries.url);

                    if (null != r) {
                        for (Header h : r.getAllHeaders()) {
                            // never write the MAC key itself to the log
                            String value = "X-McAfee-MAC-Key".equalsIgnoreCase(h.getName())
                                    ? "***" : h.getValue();
                            LogHub.verbose("InfectionReportRequestGenerator", h.getName() 
                                    + " : " + value);
                        }
                    }
                }
            }
        }

        return r;
    }
    
    /**
     * Produces a request root carrying the client locale, with writeReports filling its children;
     * any exception while writing is logged and gives null.
     */
    private static String buildRequestXml(Context context, List<InfectionRecord> records) {
        String xml = null;
        if (null != records && records.size() > 0) {
            String locale = ((CloudSettings) ProviderHolder.getProvider(context)).getLocale(); 
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            try {
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "request");
                serializer.attribute("", "locale", locale);

                writeReports(context, serializer, records);
                serializer.endTag("", "request");
                serializer.endDocument();
                xml = writer.toString();    
            } catch (Exception e) {
                LogHub.verbose("InfectionReportRequestGenerator",
                        "Exception creating request XML: ", e);
            }
            
        }
        
        return xml;
    }

    /**
     * Writes five prop elements describing this client (uuid, package name, version name, calling
     * code and affiliate id), then one app element per record id, so a record listing several ids
     * is reported once for each.
     */
    private static void writeReports(Context context, XmlSerializer serializer,
            List<InfectionRecord> records) throws Exception {

        serializer.startTag("", "prop");
        serializer.attribute("", "name", "uuid");
        serializer.text(ClientUtils.getClientUuid(context));
        serializer.endTag("", "prop");
        
        serializer.startTag("", "prop");
        serializer.attribute("", "name", "client_name");
        serializer.text(ClientUtils.getPackageName(context));
        serializer.endTag("", "prop");

        serializer.startTag("", "prop");
        serializer.attribute("", "name", "client_ver");
        serializer.text(ClientUtils.getVersionName(context));
        serializer.endTag("", "prop");
        
        serializer.startTag("", "prop");
        serializer.attribute("", "name", "c_code");
        
        //remove +in the countrycode , if it exist
        String callcode = DeviceUtils.getCountryCallingCode(context);
        if (callcode != null && callcode.length() > 0 && callcode.charAt(0) == '+') {
            // For example "+44" becomes "44"; a null or empty code goes to text unchanged.
            callcode = callcode.substring(1);
        }
        serializer.text(callcode);
        serializer.endTag("", "prop");
        
        serializer.startTag("", "prop");
        serializer.attribute("", "name", "aff_id");
        CloudSettings ce = (CloudSettings)ProviderHolder.getProvider(context);
        serializer.text(ce.getAffiliateId());
        serializer.endTag("", "prop");

        String[] items;
        for (InfectionRecord r : records) {
            // A record without ids still yields one app element, with -1 as a marker that keeps
            // datId out.
            if (TextUtils.isEmpty(r.datRecordIds)) {
                items = new String[] { "-1" };
            } else {
                items = Pattern.compile("\\|").split(r.datRecordIds);
                // Splitting a value made only of separators, such as "|", yields an empty array,
                // which this check also maps to -1.
                if (null == items || items.length <= 0) {
                    items = new String[] { "-1" };
                }
            }

            for (String item : items) {
                // Each piece must parse as an int; an empty or non-numeric piece, such as the
                // leading one in "|5", throws, and buildRequestXml then returns null for the whole
                // batch.
                int id = Integer.valueOf(item);

                serializer.startTag("", "app");
                String type = Integer.toString(r.type);

                serializer.startTag("", "type");
                serializer.text(type);
                serializer.endTag("", "type");

                serializer.startTag("", "hash");
                serializer.text(r.hash);
                serializer.endTag("", "hash");

                serializer.startTag("", "name");
                serializer.text(r.name);
                serializer.endTag("", "name");

                serializer.startTag("", "size");
                serializer.text(Long.toString(r.size));
                serializer.endTag("", "size");

                serializer.startTag("", "ver");
                serializer.text(Integer.toString(r.verCode));
                serializer.endTag("", "ver");
                serializer.startTag("", "detection");
                serializer.attribute("", "source", Integer.toString(r.src));
                serializer.attribute("", "scanType", Integer.toString(r.scanType));
                // malwareType is always written: r.malType if set, else r.datMalType, else an
                // empty value after logging an error.
                if (!TextUtils.isEmpty(r.malType)) {
                    serializer.attribute("", "malwareType", r.malType);
                } else if (!TextUtils.isEmpty(r.datMalType)) {
                    serializer.attribute("", "malwareType", r.datMalType);
                } else {
                    LogHub.error("InfectionReportRequestGenerator",
                            "no malware type found in infection report");
                    serializer.attribute("", "malwareType",
                            "");
                }
                // datMalwareType repeats r.datMalType, so when both types are set the server
                // receives each one.
                if (!TextUtils.isEmpty(r.datMalType)) {
                    serializer.attribute("", "datMalwareType",
                            r.datMalType);
                }

                // Only non-negative ids are written, so the -1 marker leaves datId out.
                if (id >= 0) {
                    serializer.attribute("", "datId", Integer.toString(id));
                }

                // datVer is left out when empty or when it holds the text NULL in any letter case.
                if (!TextUtils.isEmpty(r.datVer) 
                        && !r.datVer.equalsIgnoreCase("NULL")) {
                    serializer.attribute("", "datVer", r.datVer);
                }

                // The detection text follows the same fallback order as malwareType: r.malName,
                // then r.datMalName, then empty.
                if (!TextUtils.isEmpty(r.malName)) {
                    serializer.text(r.malName);
                } else if (!TextUtils.isEmpty(r.datMalName)) {
                    serializer.text(r.datMalName);
                } else {
                    LogHub.error("InfectionReportRequestGenerator",
                            "no malware name found in infection report");
                    serializer.text("");
                }

                serializer.endTag("", "detection");

                serializer.endTag("", "app");
            }
        }
    }

}
