/*
 * Rates a batch of URLs with one HTTP POST. query builds the XML request with buildRequest, sends
 * it, reads the whole body into memory and hands it to parse. parse maps each returned url element
 * to a UrlReputation and orders them to match the request. Any failure along the way (connection,
 * non-200 status or malformed XML) ends in null, and the finally block always disconnects.
 */
package com.zenrivio;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Client of the URL reputation service. The address below is a placeholder: the system property
 * "mfe.url.service" sets the real one.
 *
 * Request: {@code <request locale=".."><prop name="uuid">..</prop><url>..</url>...</request>}.
 * Answer: {@code <response><url name=".." risk="n"><cat>c</cat>...</url>...</response>}.
 */
public class UrlReputationService {
	private final Context context;

	private UrlReputationService(Context context) {
		this.context = context;
	}

	public static UrlReputationService create(Context context) {
		return new UrlReputationService(context);
	}

	/**
	 * Rates the URLs, in their order; null when the service can't be reached or answers badly.
	 */
	public List<UrlReputation> query(List<String> urls) {
		HttpURLConnection connection = null;
		try {
			// Read on every call, so changing the system property redirects the next query without
			// a new instance.
			String address = System.getProperty("mfe.url.service", "https://url.vendor.example/rep");
			connection = (HttpURLConnection) new URL(address).openConnection();
			// Ten seconds to connect and sixty to read; a slower server ends in an exception and
			// so a null result.
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(60 * 1000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(buildRequest(urls).getBytes(StandardCharsets.UTF_8));
			}
			// Only 200 counts; any other status, including other 2xx codes, returns null without
			// reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					body.write(buf, 0, n);
				}
			}
			return parse(body.toByteArray(), urls);
		} catch (Exception e) {
			LogHub.info("UrlReputationService", "query failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private String buildRequest(List<String> urls) throws Exception {
		XmlSerializer xml = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		xml.setOutput(writer);
		xml.startDocument("UTF-8", true);
		xml.startTag("", "request");
		xml.attribute("", "locale", "en_US");
		xml.startTag("", "prop");
		xml.attribute("", "name", "uuid");
		// The client id from ClientUtils goes in a prop element ahead of the url elements.
		xml.text(ClientUtils.getClientUuid(context));
		xml.endTag("", "prop");
		for (String url : urls) {
			xml.startTag("", "url");
			xml.text(url);
			xml.endTag("", "url");
		}
		xml.endTag("", "request");
		xml.endDocument();
		return writer.toString();
	}

	/**
	 * Every URL asked for must be answered, or the whole answer is refused.
	 */
	private static List<UrlReputation> parse(byte[] body, List<String> urls) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With this feature the parser rejects any body that declares a DOCTYPE, and query turns
		// that exception into null.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		// Matches url elements at any depth below the root; the cat lookup below likewise matches
		// at any depth inside each url.
		NodeList nodes = doc.getDocumentElement().getElementsByTagName("url");
		Map<String, UrlReputation> answers = new HashMap<String, UrlReputation>();
		// One timestamp for the whole answer, taken on this device when the body is parsed.
		long now = System.currentTimeMillis();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			NodeList cats = element.getElementsByTagName("cat");
			int[] categories = new int[cats.getLength()];
			for (int j = 0; j < categories.length; j++) {
				categories[j] = Integer.parseInt(cats.item(j).getTextContent().trim());
			}
			String url = element.getAttribute("name");
			// Keyed by the name attribute, so a URL returned twice keeps its last entry and URLs
			// not asked for are ignored.
			answers.put(url, new UrlReputation(url,
					Integer.parseInt(element.getAttribute("risk")), categories, now));
		}
		List<UrlReputation> result = new ArrayList<UrlReputation>(urls.size());
		for (String url : urls) {
			// A single unanswered URL refuses the whole list: asking for [a, b] and receiving only
			// a gives null.
			if (!answers.containsKey(url)) {
				return null;
			}
			result.add(answers.get(url));
		}
		return result;
	}
}
