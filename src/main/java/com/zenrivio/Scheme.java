package com.zenrivio;

import org.apache.http.conn.scheme.SocketFactory;

/**
 * A protocol scheme: its name, socket factory and default port.
 */
public class Scheme {
    private final String name;
    private final SocketFactory socketFactory;
    private final int port;

    public Scheme(String name, SocketFactory socketFactory, int port) {
        this.name = name;
        this.socketFactory = socketFactory;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }
}
