// Stand-in for the telemetry upload endpoint that the tracker's upload worker posts to
// (POST <base url>/track/v4 with {"events":[{"H":..,"B":..},..]}): a small HTTP server on this
// machine (127.0.0.1). Runs and tests point the app at it with the setting
// persist.taiyi.telemetry.url = baseUrl().
package telemetry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accepts a batch (HTTP 200) when every event has its "H" header with an "event" name and its "B"
 * body, and keeps the accepted events; a malformed batch gets 400 and nothing of it is kept.
 */
public final class TrackServer {
    private HttpServer server;
    private final List<JSONObject> events = new ArrayList<>();

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track/v4", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The accepted events, in the order they arrived. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** The accepted events whose header names this event. */
    public synchronized List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) {
            if (name.equals(event.optJSONObject("H").optString("event"))) found.add(event);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONArray batch = new JSONObject(body).getJSONArray("events");
                List<JSONObject> accepted = new ArrayList<>();
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject event = batch.optJSONObject(i);
                    if (event == null || event.optJSONObject("B") == null || event.optJSONObject("H") == null
                            || event.getJSONObject("H").optString("event").isEmpty()) {
                        status = 400;
                        break;
                    }
                    accepted.add(event);
                }
                if (status == 200) {
                    synchronized (this) {
                        events.addAll(accepted);
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] bytes = ("{\"code\":" + (status == 200 ? 0 : status) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
