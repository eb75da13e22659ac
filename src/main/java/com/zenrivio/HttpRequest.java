package com.zenrivio;

/**
 * An HTTP request: its URL, its headers as the ReportBase items, and an optional body that
 * makes it a POST.
 */
public class HttpRequest extends ReportBase implements Request {
    private final String url;
    private StringBody body = null;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setBody(StringBody body) {
        this.body = body;
    }

    public StringBody getBody() {
        return body;
    }
}
