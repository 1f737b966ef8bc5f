/*
 * Stand-in for the game's back-end server, used by the tests and the example. It is not that
 * server and holds none of its logic: it answers the SDK's requests on this machine's loopback
 * address from the files in stubs/data, checks what it receives, and prints one line per request.
 *
 *   POST /mobile/       transfer manager actions; GET string + "&hash=" + md5(GET&POST&secret),
 *                       body "POST=<urlencoded POST string>". Answer: 200 JSON
 *                       {"action", "response", "currentTime"[, "isTest"]}; a wrong hash gets
 *                       {"action", "errorText", "currentTime"} and nothing else is done.
 *   POST /api/...       the background worker's metric requests (JSON body), signed with the
 *                       headers X-App-Id, X-Timestamp, X-Signature = hex HMAC-SHA256(secret,
 *                       appId\npath\ntimestamp\nbody). Answer 200 {"action", "response": "OK",
 *                       "currentTime"}; 400 {"error"} for a wrong signature or a body not JSON.
 *   GET|HEAD /files/x   stubs/data/files/x, and playable.zip built at start from
 *                       stubs/data/playable/index.html (+ image.png as mrgs_background.png);
 *                       ETag: "md5 hex of the bytes".
 *   GET /geoip/         {"country", "region"} from the settings.
 *
 * Answers by action: config -> data/config.json, ServerData -> data/serverdata.json (with its
 * "client" map), iuas_check_campaign -> data/campaigns/NAME.json with "{base}" replaced by this
 * server's address and "{md5:FILE}" by the served file's hash; NAME is the one set with
 * setCampaign, else "video" when the request carries forcevideo=1, else "static". Any other
 * action gets "OK".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    private static final Pattern MD5_PLACEHOLDER = Pattern.compile("\\{md5:([^}]+)\\}");

    private final String appId;
    private final String appSecret;
    /** stubs/data under the working directory, or the system property stubs.data. */
    private final File dataDir = new File(System.getProperty("stubs.data", "stubs/data"));
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private HttpServer server;
    private ExecutorService executor;

    private volatile String geoCountry = "US";
    private volatile String geoRegion = "CA";
    private volatile boolean brokenFileHash;
    private volatile String campaign;
    private volatile boolean testServer;
    private volatile int clockOffset;
    private volatile int forcedCode;
    private volatile String forcedBody;

    public BackendServer(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** Binds the loopback address on a free port and loads the data folder. */
    public synchronized void start() throws IOException {
        final File[] served = new File(dataDir, "files").listFiles();
        if (served == null) {
            throw new IOException("stand-in data folder not found: " + dataDir.getAbsolutePath());
        }
        for (File file : served) {
            files.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        files.put("playable.zip", buildPlayableZip());

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** "http://127.0.0.1:PORT", no trailing slash. */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** One line per request received, in order, e.g. "POST /mobile/ action=ServerData ok". */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /**
     * The decoded parameters of each request, in the order of {@link #requests()}: "method",
     * "path", then the GET and POST parameters of an action (nested keys as sent, e.g.
     * "metrics[0][metricId]"), or "body" for an /api/ request.
     */
    public List<Map<String, String>> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void setGeo(String country, String region) {
        geoCountry = country;
        geoRegion = region;
    }

    /** On: every hash given for a served file (ETag and campaign hashes) is wrong. */
    public void setBrokenFileHash(boolean broken) {
        brokenFileHash = broken;
    }

    /**
     * The campaign file (data/campaigns/NAME.json) every iuas_check_campaign gets; "none" answers
     * without a response; null picks by the request.
     */
    public void setCampaign(String name) {
        campaign = name;
    }

    /** On: action answers carry "isTest": "1". */
    public void setTestServer(boolean test) {
        testServer = test;
    }

    /** Seconds added to this server's clock in currentTime. */
    public void setClockOffset(int seconds) {
        clockOffset = seconds;
    }

    /**
     * Answers every /mobile/ and /api/ request with this status and body (after logging it);
     * a code of 0 ends this.
     */
    public void forceResponse(int code, String body) {
        forcedBody = body;
        forcedCode = code;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("method", method);
        params.put("path", path);
        try {
            if (path.equals("/mobile/") || path.equals("/mobile")) {
                handleAction(exchange, params);
            } else if (path.startsWith("/api/")) {
                handleApi(exchange, params);
            } else if (path.startsWith("/files/")) {
                handleFile(exchange, path.substring("/files/".length()), params);
            } else if (path.startsWith("/geoip")) {
                record(method + " " + path + " 200", params);
                send(exchange, 200, new JSONObject().put("country", geoCountry).put("region", geoRegion).toString());
            } else {
                record(method + " " + path + " 404", params);
                send(exchange, 404, "not found");
            }
        } catch (Exception e) {
            record(method + " " + path + " error " + e, params);
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void handleAction(HttpExchange exchange, Map<String, String> params) throws Exception {
        final String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        final int hashAt = query.lastIndexOf("&hash=");
        final String getString = hashAt < 0 ? query : query.substring(0, hashAt);
        final String hash = hashAt < 0 ? "" : query.substring(hashAt + "&hash=".length());
        final String postString = parseQuery(readBody(exchange)).getOrDefault("POST", "");
        final Map<String, String> getParams = parseQuery(getString);
        params.putAll(getParams);
        params.putAll(parseQuery(postString));

        final String action = getParams.get("action");
        final boolean hashOk = md5Hex((getString + "&" + postString + "&" + appSecret).getBytes(StandardCharsets.UTF_8)).equals(hash);
        record("POST /mobile/ action=" + action + (hashOk ? " ok" : " bad-hash") + forcedNote(), params);
        if (forced(exchange)) {
            return;
        }
        final JSONObject answer = new JSONObject().put("action", action);
        if (!hashOk) {
            answer.put("errorText", "wrong hash");
        } else {
            answer.putOpt("response", responseFor(action, params));
            if (testServer) {
                answer.put("isTest", "1");
            }
        }
        answer.put("currentTime", now());
        send(exchange, 200, answer.toString());
    }

    private Object responseFor(String action, Map<String, String> params) throws IOException, JSONException {
        if ("config".equals(action)) {
            return new JSONObject(readData("config.json"));
        } else if ("ServerData".equals(action)) {
            return new JSONObject(readData("serverdata.json"));
        } else if ("iuas_check_campaign".equals(action)) {
            String name = campaign;
            if (name == null) {
                name = "1".equals(params.get("forcevideo")) ? "video" : "static";
            }
            if (name.equals("none")) {
                return null;
            }
            final String text = readData("campaigns/" + name + ".json").replace("{base}", getBaseUrl());
            final Matcher matcher = MD5_PLACEHOLDER.matcher(text);
            final StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(sb, fileHash(matcher.group(1)));
            }
            matcher.appendTail(sb);
            return new JSONObject(sb.toString());
        }
        return "OK";
    }

    private void handleApi(HttpExchange exchange, Map<String, String> params) throws Exception {
        final String path = exchange.getRequestURI().getPath();
        final String body = readBody(exchange);
        params.put("body", body);
        final String timestamp = exchange.getRequestHeaders().getFirst("X-Timestamp");
        final String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        final boolean signed = appId.equals(exchange.getRequestHeaders().getFirst("X-App-Id")) && timestamp != null
                && hmacSha256(appId + "\n" + path + "\n" + timestamp + "\n" + body).equals(signature);
        boolean json = true;
        try {
            new JSONObject(body);
        } catch (JSONException e) {
            json = false;
        }
        record("POST " + path + (!signed ? " bad-signature" : !json ? " bad-json" : " ok") + forcedNote(), params);
        if (forced(exchange)) {
            return;
        }
        if (!signed || !json) {
            send(exchange, 400, new JSONObject().put("error", !signed ? "wrong signature" : "body is not JSON").toString());
            return;
        }
        final String action = path.substring(path.lastIndexOf('/') + 1);
        send(exchange, 200, new JSONObject().put("action", action).put("response", "OK").put("currentTime", now()).toString());
    }

    private void handleFile(HttpExchange exchange, String name, Map<String, String> params) throws IOException {
        final byte[] data = files.get(name);
        final String method = exchange.getRequestMethod();
        if (data == null) {
            record(method + " /files/" + name + " 404", params);
            send(exchange, 404, "not found");
            return;
        }
        record(method + " /files/" + name + " 200", params);
        exchange.getResponseHeaders().set("ETag", "\"" + fileHash(name) + "\"");
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private String forcedNote() {
        return forcedCode == 0 ? "" : " forced " + forcedCode;
    }

    private boolean forced(HttpExchange exchange) throws IOException {
        final int code = forcedCode;
        if (code == 0) {
            return false;
        }
        send(exchange, code, forcedBody == null ? "" : forcedBody);
        return true;
    }

    private void record(String line, Map<String, String> params) {
        System.out.println("[backend] " + line);
        synchronized (log) {
            log.add(line);
            received.add(params);
        }
    }

    private String fileHash(String name) {
        final String hash = md5Hex(files.get(name));
        return brokenFileHash ? md5Hex((hash + "broken").getBytes(StandardCharsets.UTF_8)) : hash;
    }

    private int now() {
        return (int) (System.currentTimeMillis() / 1000) + clockOffset;
    }

    private String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private byte[] buildPlayableZip() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(readData("playable/index.html").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("mrgs_background.png"));
            zip.write(files.get("image.png"));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        final byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String query) {
        final Map<String, String> result = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String key = eq < 0 ? pair : pair.substring(0, eq);
            final String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hmacSha256(String payload) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
