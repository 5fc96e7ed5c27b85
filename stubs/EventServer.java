// Stand-in for the events server the SDK talks to, which can't be had here. It serves the settings
// document and takes the event batches, on loopback only.
// Run: java stubs/EventServer.java <port> <productId> <settings.json>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EventServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/EventServer.java <port> <productId> <settings.json>");
            System.exit(2);
        }
        String productId = args[1];
        byte[] settings = Files.readAllBytes(Path.of(args[2]));
        new Json(new String(settings, StandardCharsets.UTF_8)).value(); // refuse a broken file at start
        Map<String, String> idsByVisitor = new ConcurrentHashMap<>();

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/rte/v1/mobile/config", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod()) || !productId.equals(apiKey(exchange))) {
                reply(exchange, 404, "{}");
                return;
            }
            System.out.println("settings sent");
            reply(exchange, 200, new String(settings, StandardCharsets.UTF_8));
        });
        server.createContext("/rte/v1/mobile/events", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod()) || !productId.equals(apiKey(exchange))) {
                reply(exchange, 403, "{}");
                return;
            }
            List<?> batch;
            try {
                Object body = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
                batch = (List<?>) ((Map<?, ?>) body).get("batch");
                for (Object event : batch) {
                    if (!(event instanceof Map)) {
                        throw new IllegalArgumentException("an event is not an object");
                    }
                }
            } catch (RuntimeException e) {
                reply(exchange, 400, "{}");
                return;
            }
            if (batch.isEmpty()) {
                reply(exchange, 200, "{}");
                return;
            }
            for (Object event : batch) {
                System.out.println(describe((Map<?, ?>) event));
            }
            Object visitor = ((Map<?, ?>) batch.get(batch.size() - 1)).get("visitorId");
            String id = idsByVisitor.computeIfAbsent(String.valueOf(visitor), v -> UUID.randomUUID().toString());
            System.out.println("batch of " + batch.size() + " taken; aptrinsicId " + id + " for visitor " + visitor);
            reply(exchange, 200, "{\"aptrinsicId\":\"" + id + "\"}");
        });
        server.start();
        System.out.println("events server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " for product " + productId);
    }

    private static String describe(Map<?, ?> event) {
        Object payload = event.get("payload");
        String name = "";
        if (payload instanceof Map) {
            Map<?, ?> data = (Map<?, ?>) payload;
            Object part = data.containsKey("screenEventData") ? data.get("screenEventData")
                    : data.containsKey("customEventData") ? data.get("customEventData") : data.get("user");
            if (part instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) part;
                name = String.valueOf(map.containsKey("screenName") ? map.get("screenName")
                        : map.containsKey("name") ? map.get("name") : map.get("identifyId"));
            }
        }
        return event.get("type") + " visitorId=" + event.get("visitorId") + " sessionId=" + event.get("sessionId")
                + (event.containsKey("aptrinsicId") ? " aptrinsicId=" + event.get("aptrinsicId") : "")
                + (Boolean.TRUE.equals(event.get("autoTracked")) ? " auto" : "")
                + (name.isEmpty() ? "" : " name=" + name);
    }

    private static String apiKey(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("apiKey=")) {
                    return URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            Object value = read();
            skipSpace();
            if (at != text.length()) {
                throw new IllegalArgumentException("trailing text at " + at);
            }
            return value;
        }

        private Object read() {
            skipSpace();
            if (at >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, read());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(read());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return Double.valueOf(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(at++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private boolean peek(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + at);
            }
        }
    }
}
