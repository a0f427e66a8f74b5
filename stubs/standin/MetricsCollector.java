package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics collector that the app's MetricsSender posts to: an HTTP server on
 * loopback (free port) that takes POSTed JSON bodies of the form {"events":[{...}, ...]} and keeps
 * every event it receives. A body that is not such an object is refused with 400, any other method
 * with 405; while marked unavailable it answers 503 to everything. Point the app at it with the
 * system property "metrics.endpoint" = {@link #endpoint()}.
 */
public final class MetricsCollector implements AutoCloseable {

    private static final String PATH = "/report/2/events_log";

    private final HttpServer server;
    private final List<String> events = new ArrayList<>();
    private int requests;
    private volatile boolean unavailable;

    public MetricsCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Full URL of the collector's events endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** While true, every request is answered 503 and nothing is kept. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** The events received so far, each as its JSON object text. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** Number of requests that reached the collector, answered or refused. */
    public synchronized int requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        int status;
        synchronized (this) {
            requests++;
            if (unavailable) {
                status = 503;
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                status = store(new String(body, StandardCharsets.UTF_8));
            }
        }
        byte[] answer = (status == 200 ? "{\"status\":\"ok\"}" : "{\"status\":\"error\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Keeps the events of a valid body and gives 200, or 400 for a malformed one. */
    private int store(String text) {
        try {
            JSONArray list = new JSONObject(text).getJSONArray("events");
            List<String> received = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                received.add(list.getJSONObject(i).toString());
            }
            events.addAll(received);
            return 200;
        } catch (JSONException e) {
            return 400;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
