package com.zenrivio;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends an HttpRequest over HttpURLConnection. The config's "http.connection.timeout",
 * "http.socket.timeout" (milliseconds) and "http.route.default-proxy" (a ProxyHost) apply, and
 * credentials given to the callback are sent to the proxy. Accessors are final and synchronized
 * on the instance; send is final but not synchronized.
 */
@Deprecated
public abstract class AbstractTransport implements Transport {

    private final Session session;

    private final Bundle config;

    private Outcome credentials = null;

    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onResult(Report scope, Outcome outcome) {
            synchronized (AbstractTransport.this) {
                credentials = outcome;
            }
        }
    };

    /**
     * A null session or config is replaced by an empty one.
     */
    protected AbstractTransport(Session s, Bundle oc) {
        session = (null != s) ? s : new Session() {
            private final EntryStore store = new EntryStore();

            @Override
            public EntryStore getStore() {
                return store;
            }

            @Override
            public void close() {
            }
        };
        config = (null != oc) ? oc : new Params();
    }

    public final synchronized Bundle getConfig() {
        return config;
    }

    @Override
    public final synchronized Session getState() {
        return session;
    }

    public final synchronized ResultCallback getCallback() {
        return callback;
    }

    @Override
    public final HttpResponse send(Request t) throws IOException, RequestException {
        if (!(t instanceof HttpRequest)) {
            throw new RequestException("Unsupported request " + t);
        }
        HttpRequest request = (HttpRequest) t;
        Proxy proxy = Proxy.NO_PROXY;
        Object proxyHost = param("http.route.default-proxy");
        if (proxyHost instanceof ProxyHost) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                    ((ProxyHost) proxyHost).getHostName(), ((ProxyHost) proxyHost).getPort()));
        }
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(request.getUrl()).openConnection(proxy);
        Object timeout = param("http.connection.timeout");
        if (timeout instanceof Integer) {
            connection.setConnectTimeout((Integer) timeout);
        }
        timeout = param("http.socket.timeout");
        if (timeout instanceof Integer) {
            connection.setReadTimeout((Integer) timeout);
        }
        synchronized (this) {
            if (null != credentials) {
                String pair = credentials.getUser() + ":" + credentials.getPassword();
                connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeToString(
                        pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
        }
        for (Header header : request.getItems()) {
            connection.setRequestProperty(header.getName(), header.getLabel());
        }
        StringBody body = request.getBody();
        if (null != body) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.getLabel());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes());
            }
        }
        int code = connection.getResponseCode();
        final InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
        return new HttpResponse(new ResponseInfo(code, connection.getResponseMessage()),
                new ResponseBody() {
                    @Override
                    public void flush() throws IOException {
                        try {
                            if (null != in) {
                                byte[] buf = new byte[4096];
                                while (in.read(buf) > 0) {
                                    // drain, so the connection can be reused
                                }
                                in.close();
                            }
                        } finally {
                            connection.disconnect();
                        }
                    }
                });
    }

    private Object param(String key) {
        return (config instanceof Params) ? ((Params) config).get(key) : null;
    }

    /**
     * The default config: a map of parameters.
     */
    private static final class Params implements Bundle {
        private final Map<String, Object> values = new HashMap<String, Object>();

        @Override
        public synchronized Bundle put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        @Override
        public synchronized Bundle putInt(String key, int value) {
            values.put(key, value);
            return this;
        }

        synchronized Object get(String key) {
            return values.get(key);
        }
    }
}
