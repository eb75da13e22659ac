package com.zenrivio;

/**
 * A proxy's host and port.
 */
public final class ProxyHost {
    private final String hostName;
    private final int port;

    public ProxyHost(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }
}
