/*
 * Stand-in for the SDKs' ad server (no real ad server is reachable here). A small in-process
 * server on localhost: HTTPS (self-signed keystore stubs/server/localhost.p12) plus plain HTTP
 * (for the lw SDK's app resolver). It answers from the data files under stubs/server/data,
 * filled in from what each request carries, and records every request it receives.
 *
 * Paths served (the SDKs' config-URL settings point their bases here):
 *   GET  /adserver/ssp/getinitconfig/<apiKey>/2.8.5   mediation init config   data/initconfig/
 *   GET  /adserver/ssp/getinitconfig/<apiKey>/        lightweight init config data/initconfig/
 *   POST /adserver/ssp/getconfig                      mediation auction config (gzip JSON in) data/getconfig/
 *   GET  /adserver/ssp/getconfig/<unit>/<adType>/<size>/2.5.5.1  lightweight auction config data/getconfig/
 *   GET  /vast/<key>?...     VAST ad                  data/vast/<key>.xml
 *   GET  /lwvast/<key>?...   lightweight VAST ad      data/vast/<key>.lw.xml, else as /vast/
 *   GET  /ad/<key>?...       HTML (xhtml / MRAID) ad  data/ad/<key>.html
 *   GET  /adserver/appResolver.php?...&ak=<unit>...   lw app resolver (plist)  data/resolver/
 *   GET  /passback/<size>    lw passback HTML         data/passback/
 *   GET  /trk...             trackers (200, empty)
 *   POST /track              auction tracking post (200, empty; /track/error500 answers 500)
 *   GET  /reward?...         reward callback (200, empty)
 *   GET  /click, /media/...  click-through and media URLs of the ads (200, empty)
 *   GET  /vpaid_player.html  a minimal VPAID player page
 * Data is chosen by the api key / ad unit id of the request: data/<endpoint>/<key>.<ext> if it
 * exists, else data/<endpoint>/default.<ext>. A data file starting with "+" holds JSON members
 * that are put in front of the default file's members. Placeholders in data files: ${https}, ${http} (this
 * server's bases), ${key}, ${adType}, ${size}, ${adPath} (/vast for mediation; /ad, or /lwvast for a
 * preroll, for lightweight), ${partner}, ${mediator}.
 *
 * Scenario keys (use them as api key / ad unit id):
 *   (anything else)  the default: chocolate partner, a filled ad
 *   nofill           no fill: empty VAST (mediation), errorCode 203 (lightweight VAST and HTML ads);
 *                    lw: the resolver's ad URL answers 203, then the passback page is fetched
 *   invalid          <ad type='error'> 201 (HTML ads); resolver answers "Invalid API Key"
 *   error500         HTTP 500 on every endpoint
 *   insecure         the auction config body is "insecure"
 *   vpaid            VPAID VAST (MediaFile apiFramework="VPAID")
 *   vpaidnotype      VAST whose VPAID MediaFile has no type, beside an mp4 MediaFile
 *   vpaidutf8        VPAID VAST with a long multi-byte UTF-8 Description
 *   wrapper          VAST Wrapper whose VASTAdTagURI leads to the default inline VAST
 *   clockskip        lightweight VAST with an Error before its Ad, an unknown Ad child, and skipoffset
 *                    00:00:05.500
 *   mraid            HTML ad that references mraid.js
 *   bid              VAST with Extension Price/PriorityLevel; HTML ad with PriorityLevel and "price"
 *   cap1             auction config with cap {limit 1, interval day}
 *   pace             auction config with pace 1 (minute)
 *   disabled         auction config with ad_enabled false
 *   abtest           auction config with an ab_test object
 *   abclear          auction config whose ab_test is {"action":"clear"}
 *   duo              auction config with the chocolate partner and an applovin partner of lower yield
 *   trackfail        auction config whose tracker_endpoint answers HTTP 500
 *   s2s              auction config with S2S "true" and reward_ad_complete_url with DIGEST
 *   noadapter        auction config listing a partner with no adapter twice, then chocolate
 *   googlefirst      auction config with google of higher yield than chocolate
 *   target           auction config whose ad URL carries the target parameters ([vdo_target_params]) as tp
 *   applovin, chartboost, facebook, google, vungle, yahoo, youappi
 *                    init config and auction config naming that adapter partner only
 *   onlychocolate    init config holding only the chocolate entry
 *   lwtest           lightweight auction config naming only the test adapter LightweightTestMediator
 * System properties: stub.server.keystore (default stubs/server/localhost.p12),
 * stub.server.data (default stubs/server/data), both relative to the working directory.
 */
package com.elmelia.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubAdServer {

    /** A request as received; body is the decompressed UTF-8 text. */
    public static final class Request {
        public final String method, path, query, body;
        public final Map<String, String> headers;

        Request(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = Collections.unmodifiableMap(headers);
        }

        public String url() {
            return query == null ? path : path + "?" + query;
        }

        @Override
        public String toString() {
            return method + " " + url();
        }
    }

    /** Adapter partners the scenario keys may name, with their mediator class names. */
    private static final Map<String, String> MEDIATORS = new HashMap<String, String>();
    static {
        MEDIATORS.put("applovin", "AppLovinMediator");
        MEDIATORS.put("chartboost", "ChartboostMediator");
        MEDIATORS.put("facebook", "FacebookMediator");
        MEDIATORS.put("google", "GoogleMediator");
        MEDIATORS.put("vungle", "VungleMediator");
        MEDIATORS.put("yahoo", "YahooMediator");
        MEDIATORS.put("youappi", "YouappiMediator");
    }

    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService executor;
    private final File dataDir;
    private final List<Request> requests = new ArrayList<Request>();

    private StubAdServer(File keystore, File dataDir) throws IOException {
        this.dataDir = dataDir;
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "StubAdServer");
                t.setDaemon(true);
                return t;
            }
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        https.createContext("/", handler);
        http.createContext("/", handler);
        https.setExecutor(executor);
        http.setExecutor(executor);
        https.start();
        http.start();
    }

    public static StubAdServer start() throws IOException {
        return new StubAdServer(new File(System.getProperty("stub.server.keystore", "stubs/server/localhost.p12")),
                new File(System.getProperty("stub.server.data", "stubs/server/data")));
    }

    public String httpsBase() {
        return "https://localhost:" + https.getAddress().getPort();
    }

    public String httpBase() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public Request await(String pathContains, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) {
                    if (r.url().contains(pathContains)) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no request containing \"" + pathContains + "\" within "
                            + timeoutMs + " ms; received: " + requests);
                }
                try {
                    requests.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("interrupted while waiting for " + pathContains);
                }
            }
        }
    }

    public int count(String pathContains) {
        int n = 0;
        for (Request r : requests()) {
            if (r.url().contains(pathContains)) {
                n++;
            }
        }
        return n;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    /** Starts the server and prints both bases; it stays up until the process is killed. */
    public static void main(String[] args) throws Exception {
        StubAdServer server = start();
        System.out.println("https " + server.httpsBase());
        System.out.println("http  " + server.httpBase());
        Thread.currentThread().join();
    }

    private static SSLContext sslContext(File keystore) throws IOException {
        try {
            char[] password = System.getProperty("stub.server.keystorePassword", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keystore);
            try {
                ks.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load keystore " + keystore.getAbsolutePath(), e);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] raw = readAll(ex.getRequestBody());
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            if (encoding != null && encoding.toLowerCase().contains("gzip") && raw.length > 0) {
                raw = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)));
            }
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (h.getValue() != null && !h.getValue().isEmpty()) {
                    headers.put(h.getKey(), h.getValue().get(0));
                }
            }
            Request request = new Request(ex.getRequestMethod(), path, query,
                    new String(raw, StandardCharsets.UTF_8), headers);
            synchronized (requests) {
                requests.add(request);
                requests.notifyAll();
            }
            respond(ex, request);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void respond(HttpExchange ex, Request r) throws IOException {
        String[] seg = r.path.split("/");
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("https", httpsBase());
        vars.put("http", httpBase());
        String key;
        String dir;
        String ext;
        String type = "text/plain";
        String variant = "";
        if (r.path.startsWith("/adserver/ssp/getinitconfig/") && seg.length >= 5) {
            key = seg[4];
            dir = "initconfig";
            ext = "json";
            type = "application/json";
        } else if (r.path.equals("/adserver/ssp/getconfig") || r.path.equals("/adserver/ssp/getconfig/")) {
            // mediation: gzip JSON body with apikey, ad_unit, size
            key = jsonString(r.body, "apikey");
            vars.put("adType", jsonString(r.body, "ad_unit"));
            vars.put("size", jsonString(r.body, "size"));
            vars.put("adPath", "/vast");
            dir = "getconfig";
            ext = "json";
            type = "application/json";
        } else if (r.path.startsWith("/adserver/ssp/getconfig/") && seg.length >= 7) {
            // lightweight: /adserver/ssp/getconfig/<unit>/<adType>/<size>/2.5.5.1
            key = decode(seg[4]);
            vars.put("adType", decode(seg[5]));
            vars.put("size", decode(seg[6]));
            vars.put("adPath", "preroll".equals(seg[5]) ? "/lwvast" : "/ad");
            dir = "getconfig";
            ext = "json";
            type = "application/json";
        } else if ((r.path.startsWith("/vast/") || r.path.startsWith("/lwvast/")) && seg.length >= 3) {
            // /lwvast/ is the lightweight SDK's VAST: data/vast/<key>.lw.xml is preferred there
            key = decode(seg[2]);
            variant = r.path.startsWith("/lwvast/") ? ".lw" : "";
            dir = "vast";
            ext = "xml";
            type = "text/xml";
        } else if (r.path.startsWith("/ad/") && seg.length >= 3) {
            key = decode(seg[2]);
            dir = "ad";
            ext = "html";
            type = "text/html";
        } else if (r.path.startsWith("/passback/") && seg.length >= 3) {
            key = decode(seg[2]);
            dir = "passback";
            ext = "html";
            type = "text/html";
        } else if (r.path.startsWith("/adserver/appResolver")) {
            key = queryParam(r.query, "ak");
            dir = "resolver";
            ext = "plist";
            type = "text/xml";
        } else if (r.path.equals("/vpaid_player.html")) {
            key = "default";
            dir = "vpaid";
            ext = "html";
            type = "text/html";
        } else if (r.path.startsWith("/trk") || r.path.startsWith("/track") || r.path.startsWith("/reward")
                || r.path.startsWith("/click") || r.path.startsWith("/media")) {
            send(ex, r.path.contains("error500") ? 500 : 200, "text/plain", "");
            return;
        } else {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        if (key == null || key.length() == 0) {
            key = "default";
        }
        if ("error500".equals(key)) {
            send(ex, 500, "text/plain", "server error");
            return;
        }
        vars.put("key", key);
        String name = key.replaceAll("[^A-Za-z0-9_.-]", "_");
        File file = new File(dataDir, dir + "/" + name + variant + "." + ext);
        if (!file.isFile()) {
            file = new File(dataDir, dir + "/" + name + "." + ext);
        }
        if (MEDIATORS.containsKey(key) && !file.isFile()) {
            file = new File(dataDir, dir + "/partner." + ext);
            vars.put("partner", key);
            vars.put("mediator", MEDIATORS.get(key));
        }
        if (!file.isFile()) {
            file = new File(dataDir, dir + "/default." + ext);
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (text.startsWith("+")) {
            // an overlay: JSON members put in front of the default's members
            String base = new String(Files.readAllBytes(new File(dataDir, dir + "/default." + ext).toPath()),
                    StandardCharsets.UTF_8);
            int brace = base.indexOf('{') + 1;
            text = base.substring(0, brace) + text.substring(1).trim() + base.substring(brace);
        }
        send(ex, 200, type, fill(text, vars));
    }

    private static String fill(String text, Map<String, String> vars) {
        Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String v = vars.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : v));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The string value of a top-level "name":"value" pair in a flat JSON text, or null. */
    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    private static String queryParam(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
