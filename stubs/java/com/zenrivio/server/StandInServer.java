/*
 * Stand-in for the servers the library talks to, which can't be had here: the cloud app
 * reputation service (POST /cloud), the URL reputation service (POST /url), the signature update
 * server (GET /update/<file>) and the infection report server (POST /report). It answers only
 * from the data it is given:
 *
 *   reputations file: "<app sha-256> <result code> [<trust rating G|L|M|H> [<prop>=<value> ...]]"
 *   URL list file:    "<url> <risk> [<category>,<category>...]"; an unlisted URL is clean, risk 0
 *   update folder:    the files served under /update/; anything else is 404
 *
 * Blank lines and lines starting with '#' are skipped. Report bodies are kept and printed.
 *
 * Run: java -cp target/classes com.zenrivio.server.StandInServer --port 8089
 *          [--reputations FILE] [--urls FILE] [--updates DIR]
 */
package com.zenrivio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {
    private final HttpServer server;
    private final Map<String, String[]> reputations;
    private final Map<String, String[]> urls;
    private final File updates;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> statuses = Collections.synchronizedMap(new HashMap<String, Integer>());
    private volatile long delayMillis = 0;

    /** Listens on 127.0.0.1; port 0 picks a free one. Null data means none. */
    public StandInServer(int port, File reputationFile, File urlFile, File updateDir)
            throws IOException {
        reputations = read(reputationFile);
        urls = read(urlFile);
        updates = updateDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the service under path ("/cloud", "/url", "/update", "/report") answer this status. */
    public void setStatus(String path, int status) {
        statuses.put(path, status);
    }

    /** Slows every answer: this pause before it and between the chunks of a download. */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /** The report bodies received so far. */
    public List<String> getReports() {
        return new ArrayList<String>(reports);
    }

    private static Map<String, String[]> read(File file) throws IOException {
        Map<String, String[]> map = new HashMap<String, String[]>();
        if (file != null) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] fields = line.split("\\s+");
                    map.put(fields[0], fields);
                }
            }
        }
        return map;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String service = path.indexOf('/', 1) > 0 ? path.substring(0, path.indexOf('/', 1)) : path;
            byte[] body = exchange.getRequestBody().readAllBytes();
            pause();
            if (service.equals("/report")) {
                String report = new String(body, StandardCharsets.UTF_8);
                reports.add(report);
                System.out.println("report received: " + report);
            }
            Integer status = statuses.get(service);
            if (status != null && status != 200) {
                reply(exchange, status, "text/plain", new byte[0]);
            } else if (service.equals("/cloud")) {
                reply(exchange, 200, "text/xml", cloud(parse(body)).getBytes(StandardCharsets.UTF_8));
            } else if (service.equals("/url")) {
                reply(exchange, 200, "text/xml", url(parse(body)).getBytes(StandardCharsets.UTF_8));
            } else if (service.equals("/report")) {
                reply(exchange, 200, "text/plain", new byte[0]);
            } else if (service.equals("/update")) {
                update(exchange, path.substring("/update/".length()));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private String cloud(Document request) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        NodeList apps = request.getElementsByTagName("app");
        for (int i = 0; i < apps.getLength(); i++) {
            Element app = (Element) apps.item(i);
            String hash = text(app, "hash");
            String[] rep = reputations.get(hash);
            out.append("<app hash=\"").append(escape(hash)).append("\" name=\"")
                    .append(escape(text(app, "name"))).append("\"><result>")
                    .append(rep == null ? "1" : rep[1]).append("</result>");
            if (rep != null && rep.length > 2) {
                out.append("<reputation><trust><rating>").append(escape(rep[2])).append("</rating>");
                for (int p = 3; p < rep.length; p++) {
                    String[] prop = rep[p].split("=", 2);
                    out.append("<prop name=\"").append(escape(prop[0])).append("\">")
                            .append(escape(prop.length > 1 ? prop[1] : "")).append("</prop>");
                }
                out.append("</trust></reputation>");
            }
            out.append("</app>");
        }
        return out.append("</response>").toString();
    }

    private String url(Document request) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        NodeList asked = request.getElementsByTagName("url");
        for (int i = 0; i < asked.getLength(); i++) {
            String url = asked.item(i).getTextContent().trim();
            String[] rep = urls.get(url);
            out.append("<url name=\"").append(escape(url)).append("\" risk=\"")
                    .append(rep == null ? "0" : rep[1]).append("\">");
            if (rep != null && rep.length > 2) {
                for (String category : rep[2].split(",")) {
                    out.append("<cat>").append(escape(category)).append("</cat>");
                }
            }
            out.append("</url>");
        }
        return out.append("</response>").toString();
    }

    private void update(HttpExchange exchange, String name) throws IOException, InterruptedException {
        File file = (updates == null || name.contains("..")) ? null : new File(updates, name);
        if (file == null || !file.isFile()) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int off = 0; off < content.length; off += 64) {
                out.write(content, off, Math.min(64, content.length - off));
                out.flush();
                pause();
            }
        }
    }

    private void pause() throws InterruptedException {
        if (delayMillis > 0) {
            Thread.sleep(delayMillis);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Document parse(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        int port = 8089;
        File reputationFile = null;
        File urlFile = null;
        File updateDir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--reputations":
                    reputationFile = new File(args[i + 1]);
                    break;
                case "--urls":
                    urlFile = new File(args[i + 1]);
                    break;
                case "--updates":
                    updateDir = new File(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer server = new StandInServer(port, reputationFile, urlFile, updateDir);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort()
                + " (/cloud, /url, /update/, /report)");
    }
}
