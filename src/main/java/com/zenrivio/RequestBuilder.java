package com.zenrivio;

import org.apache.http.client.methods.HttpPost;

/**
 * Base class of cloud lookup request.
 *
 */
public class RequestBuilder {
    /**
     * Construct a request.
     * 
     * @param entry
     *            cloud query url and password information from internal
     *            resource
     * @param apinameKey
     *            apiname key
     * @param apinameValue
     *            apiname value
     * @param apiKey
     *            version api key
     * @param apiVal
     *            version api value
     * @return the request object
     */
    public static HttpPost newRequest(Setting.Entry entry, String apinameKey, String apinameValue,
                                       String apiKey, String apiVal) {
        // Headers go on in this order: version, API name, MAC key. The MAC-key header name is also
        // what the request log masks.
        HttpPost request = new HttpPost(entry.url);

        request.addHeader(apiKey, apiVal);
        request.addHeader(apinameKey, apinameValue);
        request.addHeader("X-McAfee-MAC-Key", entry.macKey);
        return request;
    }
}
