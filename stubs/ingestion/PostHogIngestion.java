// Stand-in for PostHog's ingestion server, which can't be had here: an HTTP server on 127.0.0.1 (a
// free port) that receives the SDK's POST /batch (gzip JSON), keeps and prints each event, and
// answers every other path the SDK calls (remote config, flags) with {} so that the SDK goes on.
package ingestion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class PostHogIngestion {

    public static class Event {
        public final String apiKey;
        public final String name;
        public final String distinctId;
        public final JsonObject properties;
        public final String timestamp;

        Event(String apiKey, JsonObject event) {
            this.apiKey = apiKey;
            this.name = event.get("event").getAsString();
            this.distinctId = event.get("distinct_id").getAsString();
            this.properties = event.getAsJsonObject("properties");
            this.timestamp = event.has("timestamp") ? event.get("timestamp").getAsString() : null;
        }
    }

    private final HttpServer server;
    private final List<Event> events = new CopyOnWriteArrayList<>();

    public PostHogIngestion() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Event> events() {
        return events;
    }

    public void stop() {
        // Lets a request that is under way finish.
        server.stop(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestURI().getPath().startsWith("/batch")) {
            JsonObject batch = JsonParser.parseString(body).getAsJsonObject();
            String apiKey = batch.get("api_key").getAsString();
            for (JsonElement element : batch.getAsJsonArray("batch")) {
                Event event = new Event(apiKey, element.getAsJsonObject());
                events.add(event);
                // Printed without the SDK's own $ properties, but with $set, $set_once and $groups.
                JsonObject shown = new JsonObject();
                for (String key : event.properties.keySet()) {
                    if (!key.startsWith("$") || key.startsWith("$set") || key.equals("$groups")) {
                        shown.add(key, event.properties.get(key));
                    }
                }
                System.out.println("posthog <- " + event.name + " api_key=" + apiKey
                        + " distinct_id=" + event.distinctId + " properties=" + shown);
            }
        }
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
