package com.zenrivio;

/**
 * The scope that credentials are for: a host and port.
 */
public class Report {
    private final String host;
    private final int port;

    public Report(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
