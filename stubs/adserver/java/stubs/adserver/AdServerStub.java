package stubs.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the ad server and its log hub, for runs and tests on this machine (loopback only).
 * It serves the SDK's nine API endpoints and the media of a small catalogue read from
 * stubs/adserver/data, checks each request's path and sign, hands out its own ids, and prints
 * every request. The log hub speaks HTTPS with the self-signed certificate in data/loghub.p12,
 * which {@link #clientSslContext()} trusts.
 *
 * Start it alone with: mvn -B -q test-compile exec:java
 */
public class AdServerStub {
    public static final String API_PATH = "/api-rest/v1/";
    public static final String LOG_HUB_PATH = "/report/sdk";
    private static final String STORE_PASSWORD = "stubpass";

    /** One request as the stub saw it. */
    public static class Request {
        public final String endpoint;
        public final JSONObject body;

        Request(String endpoint, JSONObject body) {
            this.endpoint = endpoint;
            this.body = body;
        }
    }

    private final File dataDir;
    private final JSONObject catalogue;
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, String> issuedUdids = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, int[]> failures = Collections.synchronizedMap(new HashMap<String, int[]>());
    private final AtomicInteger ids = new AtomicInteger();
    private HttpServer api;
    private HttpsServer logHub;

    public AdServerStub(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        this.catalogue = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Finds data/ from the project root or from a folder below it. */
    public static File defaultDataDir() {
        File dir = new File("stubs/adserver/data");
        return dir.isDirectory() ? dir : new File("../stubs/adserver/data");
    }

    public static void main(String[] args) throws Exception {
        int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int logPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        AdServerStub stub = new AdServerStub(defaultDataDir());
        stub.start(apiPort, logPort);
        System.out.println("ad server stand-in: -Ddorrarex.apiBaseUrl=" + stub.apiBaseUrl()
                + " -Ddorrarex.logHubUrl=" + stub.logHubUrl());
    }

    public void start(int apiPort, int logPort) throws Exception {
        InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", apiPort);
        api = HttpServer.create(loopback, 0);
        api.createContext(API_PATH, this::handleApi);
        api.createContext("/media/", this::handleMedia);
        api.start();
        buildMedia();

        logHub = HttpsServer.create(new InetSocketAddress("127.0.0.1", logPort), 0);
        logHub.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
        logHub.createContext(LOG_HUB_PATH, this::handleLogHub);
        logHub.start();
    }

    public void stop() {
        api.stop(0);
        logHub.stop(0);
    }

    public String apiBaseUrl() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + API_PATH;
    }

    public String logHubUrl() {
        return "https://127.0.0.1:" + logHub.getAddress().getPort() + LOG_HUB_PATH;
    }

    public String mediaUrl(String name) {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/media/" + name;
    }

    public JSONObject catalogue() {
        return catalogue;
    }

    /** The requests seen so far for an endpoint ("active", ..., or "loghub"). */
    public List<Request> requests(String endpoint) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.endpoint.equals(endpoint)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /**
     * The next count requests to the endpoint (or "loghub", or a media name) are answered with
     * httpCode and a body whose "status" is status.
     */
    public void failNext(String endpoint, int count, int httpCode, int status) {
        failures.put(endpoint, new int[]{count, httpCode, status});
    }

    /** Trusts the log hub's self-signed certificate; runs and tests install it as the default. */
    public SSLContext clientSslContext() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }

    private KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir, "loghub.p12"))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    private SSLContext serverSslContext() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore(), STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Each creative gets its own placeholder video and end-card zip; the splash its image. */
    private void buildMedia() throws Exception {
        JSONArray creatives = catalogue.getJSONArray("creatives");
        String template = new String(Files.readAllBytes(new File(dataDir, "endcard/index.html").toPath()), StandardCharsets.UTF_8);
        byte[] thumb = Files.readAllBytes(new File(dataDir, "endcard/thumb.png").toPath());
        for (int i = 0; i < creatives.length(); i++) {
            JSONObject creative = creatives.getJSONObject(i);
            String id = String.valueOf(creative.getLong("creativeID"));
            byte[] video = ("placeholder video of creative " + id + "\n").getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("index.html"));
                out.write(template.replace("{{creativeID}}", id).getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("thumb.png"));
                out.write(thumb);
            }
            String videoMd5 = md5(video);
            String endCardMd5 = md5(zip.toByteArray());
            media.put(videoMd5 + ".mp4", video);
            media.put(endCardMd5 + ".zip", zip.toByteArray());
            creative.put("videoMD5", videoMd5).put("mp4URL", mediaUrl(videoMd5 + ".mp4"))
                    .put("mp4DisplayUrl", mediaUrl(videoMd5 + ".mp4"))
                    .put("endCardMD5", endCardMd5).put("endCardURL", mediaUrl(endCardMd5 + ".zip"));
        }
        byte[] image = Files.readAllBytes(new File(dataDir, "splash.png").toPath());
        String imageMd5 = md5(image);
        media.put(imageMd5 + ".png", image);
        catalogue.getJSONObject("splash").put("resouceMD5", imageMd5).put("cdnURL", mediaUrl(imageMd5 + ".png"));
    }

    private void handleMedia(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        System.out.println("[adserver] GET " + exchange.getRequestURI());
        byte[] content = media.get(name);
        if (content == null) {
            reply(exchange, 404, new byte[0]);
        } else if (!failed(exchange, name)) {
            reply(exchange, 200, content);
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String body = readBody(exchange);
            String[] parts = exchange.getRequestURI().getPath().substring(API_PATH.length()).split("/");
            String endpoint = parts[0];
            String appId = parts.length > 1 ? parts[1] : "";
            System.out.println("[adserver] POST " + exchange.getRequestURI() + " " + body);
            JSONObject app = findApp(appId);
            if (app == null || parts.length != 2) {
                error(exchange, 404, 404, "unknown app or path");
                return;
            }
            String signed = "POST" + "http://" + exchange.getRequestHeaders().getFirst("Host") + API_PATH + endpoint + "/" + appId + body + app.getString("deviceToken");
            if (!md5(signed.getBytes(StandardCharsets.UTF_8)).equals(query(exchange, "sign"))) {
                error(exchange, 403, 403, "bad sign");
                return;
            }
            JSONObject request = new JSONObject(body);
            requests.add(new Request(endpoint, request));
            if (failed(exchange, endpoint)) {
                return;
            }
            if (!endpoint.equals("active") && !issuedUdids.containsKey(request.optString("UDID"))) {
                error(exchange, 401, 401, "device not activated");
                return;
            }
            JSONObject reply = answer(endpoint, request);
            if (reply == null) {
                error(exchange, 404, 404, "unknown endpoint " + endpoint);
            } else {
                reply(exchange, 200, reply.put("message", "OK").toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            error(exchange, 400, 400, "bad request: " + e.getMessage());
        }
    }

    private JSONObject answer(String endpoint, JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject();
        switch (endpoint) {
            case "active": {
                String udid = "udid-" + UUID.randomUUID();
                issuedUdids.put(udid, request.optString("appID"));
                return copy(catalogue.getJSONObject("config"), reply).put("uDID", udid);
            }
            case "requestConfig":
                return copy(catalogue.getJSONObject("config"), reply);
            case "requestAd":
                return reply.put("preloadVideos", catalogue.getJSONArray("creatives"));
            case "requestStreamingAd":
                return copy(pickCreative(request.optJSONArray("preloadvideos")), reply).put("requestID", newId("play"));
            case "action": {
                JSONObject creative = findCreative(request.optLong("campaignID"), request.optLong("creativeID"));
                if (creative == null) {
                    return null;
                }
                return reply.put("actionURL", creative.getString("actionURL")).put("actionType", creative.getInt("actionType"));
            }
            case "reportStatus":
            case "reportSplashADStatus":
                return request.has("events") ? reply : null;
            case "requestSplashAD":
                return reply.put("splasherAd", catalogue.getJSONObject("splash"));
            case "requestStreamingSplashAD":
                return reply.put("splasherAd", catalogue.getJSONObject("splash")).put("requestID", newId("splash"));
            default:
                return null;
        }
    }

    /** The least played of the creatives the client has ready, else the first of the catalogue. */
    private JSONObject pickCreative(JSONArray ready) throws JSONException {
        JSONObject best = null;
        int bestCount = Integer.MAX_VALUE;
        for (int i = 0; ready != null && i < ready.length(); i++) {
            JSONObject item = ready.getJSONObject(i);
            JSONObject creative = findCreative(item.optLong("campaignID"), item.optLong("creativeID"));
            if (creative != null && item.optInt("playCount") < bestCount) {
                best = creative;
                bestCount = item.optInt("playCount");
            }
        }
        return best != null ? best : catalogue.getJSONArray("creatives").getJSONObject(0);
    }

    private void handleLogHub(HttpExchange exchange) throws IOException {
        try {
            String body = readBody(exchange);
            System.out.println("[adserver] log hub POST " + exchange.getRequestURI() + " " + body);
            boolean signed = false;
            JSONArray apps = catalogue.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                String data = "POST" + "https://" + exchange.getRequestHeaders().getFirst("Host") + LOG_HUB_PATH + "/" + app.getString("appID") + body + app.getString("deviceToken");
                signed |= md5(data.getBytes(StandardCharsets.UTF_8)).equals(query(exchange, "sign"));
            }
            if (!signed) {
                error(exchange, 403, 403, "bad sign");
                return;
            }
            requests.add(new Request("loghub", new JSONObject(body)));
            if (!failed(exchange, "loghub")) {
                reply(exchange, 200, "{\"message\":\"OK\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            error(exchange, 400, 400, "bad request: " + e.getMessage());
        }
    }

    private boolean failed(HttpExchange exchange, String key) throws IOException {
        int[] failure = failures.get(key);
        if (failure == null || failure[0] <= 0) {
            return false;
        }
        failure[0]--;
        error(exchange, failure[1], failure[2], "server error");
        return true;
    }

    private JSONObject findApp(String appId) throws JSONException {
        JSONArray apps = catalogue.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("appID").equals(appId)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findCreative(long campaignId, long creativeId) throws JSONException {
        JSONArray creatives = catalogue.getJSONArray("creatives");
        for (int i = 0; i < creatives.length(); i++) {
            JSONObject creative = creatives.getJSONObject(i);
            if (creative.getLong("campaignID") == campaignId && creative.getLong("creativeID") == creativeId) {
                return creative;
            }
        }
        return null;
    }

    private String newId(String prefix) {
        return prefix + "-" + ids.incrementAndGet();
    }

    private static JSONObject copy(JSONObject from, JSONObject to) throws JSONException {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
        return to;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void error(HttpExchange exchange, int httpCode, int status, String message) throws IOException {
        String body = "{\"message\":\"" + message.replace("\"", "'") + "\",\"status\":\"" + status + "\"}";
        System.out.println("[adserver]   -> " + httpCode + " " + body);
        reply(exchange, httpCode, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
