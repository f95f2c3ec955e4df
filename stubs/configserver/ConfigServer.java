// Stand-in for the cloud config server that ConfigUpdater asks (POST <base url>/api/backend/deploy/list):
// a small HTTP server on this machine (127.0.0.1) that answers from the config and resource files it is
// given. Runs and tests point the app at it with the setting persist.taiyi.update.url = baseUrl().
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;
import signing.RequestSigner;

/**
 * configFile and resourceFile each hold a JSON array (the configList and resourceList entries). An
 * entry may carry "conditions": {key: value or [values]}; it is answered only when the request's
 * conditions of the same keys match, and is answered without them. The files are read on each request,
 * so a test may change them. A request whose query or header sign does not match gets server code 401;
 * unreadable files give HTTP 500.
 */
public final class ConfigServer {
    /** The request headers that the client signs (the "sign" header). */
    private static final String[] SIGNED_HEADERS = {"model", "region", "hyper_os", "android_os", "ota_version",
            "package_name", "version_code", "version_name", "caller_package_name", "caller_version_code",
            "caller_version_name", "timestamp"};
    private final File configFile;
    private final File resourceFile;
    private HttpServer server;
    /** Requests answered so far. */
    public volatile int requestCount;

    public ConfigServer(File configFile, File resourceFile) {
        this.configFile = configFile;
        this.resourceFile = resourceFile;
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/backend/deploy/list", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String sign = query.remove("sign");
                Map<String, String> headers = new TreeMap<>();
                for (String name : SIGNED_HEADERS) {
                    String value = exchange.getRequestHeaders().getFirst(name);
                    if (value != null) headers.put(name, value);
                }
                String headerSign = exchange.getRequestHeaders().getFirst("sign");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject conditions = new JSONObject(body).optJSONObject("conditions");
                if (sign == null || !sign.equals(RequestSigner.sign(query))
                        || headerSign == null || !headerSign.equals(RequestSigner.sign(headers))) {
                    answer.put("code", 401).put("message", "sign mismatch");
                } else {
                    JSONObject data = new JSONObject();
                    data.put("configList", filter(read(configFile), conditions));
                    data.put("resourceList", filter(read(resourceFile), conditions));
                    answer.put("code", 0).put("message", "ok").put("data", data);
                }
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] bytes = status == 200 ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONArray read(File file) throws Exception {
        if (file == null) return new JSONArray();
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static JSONArray filter(JSONArray entries, JSONObject conditions) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // The deploy rules stay on the server: an answered entry goes out without them.
            if (matches(entry.optJSONObject("conditions"), conditions)) {
                JSONObject answered = new JSONObject(entry.toString());
                answered.remove("conditions");
                out.put(answered);
            }
        }
        return out;
    }

    private static boolean matches(JSONObject wanted, JSONObject given) throws Exception {
        if (wanted == null) return true;
        for (java.util.Iterator<String> keys = wanted.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String value = given == null || !given.has(key) ? null : String.valueOf(given.get(key));
            Object allowed = wanted.get(key);
            boolean ok = false;
            if (allowed instanceof JSONArray) {
                JSONArray list = (JSONArray) allowed;
                for (int i = 0; i < list.length() && !ok; i++) ok = String.valueOf(list.get(i)).equals(value);
            } else {
                ok = String.valueOf(allowed).equals(value);
            }
            if (!ok) return false;
        }
        return true;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new TreeMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
