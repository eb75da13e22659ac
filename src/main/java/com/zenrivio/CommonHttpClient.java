package com.zenrivio;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/*
 * HTTP client which applies the global network preferences (proxy,
 * timeouts) and checks network availability before sending.
 */
public class CommonHttpClient {
	public CommonHttpClient(Context context) {
		this(context, NetworkType.Any);
	}

	/**
	 * Global preferences are applied during construction; later setter calls override them.
	 */
	public CommonHttpClient(Context context, NetworkType policy) {
		this.context = context.getApplicationContext();
		this.networkPolicy = policy;
		this.httpClient = new DefaultHttpClient();

		initialize();

		LeakTracer.track(this, "CommonHttpClient");
	}

	public void setProxy(String host, int port, String user, String pwd) {
		httpClient.getParams().setParameter(
				"http.route.default-proxy", new HttpHost(host, port));

		// The proxy is set in any case; credentials are added only when both user and password are
		// non-empty.
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(host, port), new UsernamePasswordCredentials(user, pwd));
		}
	}

	public void setConnectionTimeout(int timeout) {
		httpClient.getParams().setIntParameter("http.connection.timeout", timeout);
	}

	public void setSocketTimeout(int timeout) {
		httpClient.getParams().setIntParameter("http.socket.timeout", timeout);
	}

	/**
	 * Send the request object <code>req</code> and return <code>Response</code> object
	 * when success.
	 * Throw Exception when failed
	 *
	 * @param req <code>HttpUriRequest</code> object to send.
	 * @return <code>HttpResponse</code> object
	 * @throws IOException, network unavailable or IO error
	 * @throws ClientProtocolException, response error
	 */
	public HttpResponse send(HttpUriRequest req)
			throws IOException, ClientProtocolException {
		// Availability is checked on every send. ConnectException is an IOException, so callers
		// handle it like other I/O failures.
		if (isNetworkAvailable()) {
			return (this.httpClient.execute(req));
		}
		else {
			throw new ConnectException("Network is unavailable.");
		}
	}

	public ClientConnectionManager getConnectionManager() {
		return (this.httpClient.getConnectionManager());
	}

	/*
	 * Set net HttpClient properties according to global preference.
	 */
	protected void initialize() {
		// Any failure here is only logged, and the client keeps its defaults.
		try {
			StorageManagerDelegate sm = new StorageManagerDelegate(this.context);
			Preferences netPrefs = sm.getStorage("global.network");

			//proxy
			String host = netPrefs.getString("proxy_host", null);
			if (!TextUtils.isEmpty(host)) {
				int port = netPrefs.getInt("proxy_port", 0);
				String user = netPrefs.getString("proxy_user", null);
				String pwd = netPrefs.getString("proxy_pwd", null);

				// Sets the proxy to be used by the client.
				this.setProxy(host, port, user, pwd);
			}

			//conn timeout
			int timeout = netPrefs.getInt("conn_timeout", -1);
			// Missing values (-1) and non-positive values leave the timeout unchanged.
			if (0 < timeout) {
				this.setConnectionTimeout(timeout);
			}

			//so timeout
			timeout = netPrefs.getInt("so_timeout", -1);
			if (0 < timeout) {
				this.setSocketTimeout(timeout);
			}

			// On API 16 to 20 some supported TLS versions are not enabled by default. The https
			// scheme on port 443 is therefore replaced by a wrapper around the existing factory. A
			// missing https scheme ends in the catch below.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
					&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				SchemeRegistry registry = getConnectionManager().getSchemeRegistry();

				Scheme originalHttpsScheme = registry.getScheme("https");
				registry.register(new Scheme("https",
					new ProtocolEnablingSocketFactory(
						(LayeredSocketFactory)originalHttpsScheme.getSocketFactory()), 443));
			}
		}
		catch (Exception e) {
			LogHub.info("CommonHttpClient", "onInitialize()", e);
		}
	}

	/* Check network availability. */
	protected boolean isNetworkAvailable() {
		return this.networkPolicy.isAvailable(this.context);
	}

	protected final Context context;

	/* Network policy */
	protected final NetworkType networkPolicy;

	/* Our http client implementation */
	protected final DefaultHttpClient httpClient;

	/* Socket factory enabling all supported protocols on API 16-20 */
	static final class ProtocolEnablingSocketFactory implements LayeredSocketFactory {

		/* Create the ProtocolEnablingSocketFactory */
		public ProtocolEnablingSocketFactory(LayeredSocketFactory delegate) {
			this.delegate = delegate;
		}

		/* Creates a Socket and visit the Socket to enable protocols */
		public Socket createSocket(Socket s, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			Socket socket = this.delegate.createSocket(s, host, port, autoClose);

			// Sockets that are not SSLSocket are returned unchanged.
			if (socket instanceof SSLSocket) {
				((SSLSocket)socket).setEnabledProtocols(
					((SSLSocket)socket).getSupportedProtocols());
			}

			return socket;
		}

		public Socket createSocket() throws IOException {
			return this.delegate.createSocket();
		}

		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
				int localPort, HttpParams params) throws IOException {
			return this.delegate.connectSocket(sock, host, port, localAddress, localPort, params);
		}

		public boolean isSecure(Socket sock) {
			return this.delegate.isSecure(sock);
		}

		private final LayeredSocketFactory delegate;
	}
}
