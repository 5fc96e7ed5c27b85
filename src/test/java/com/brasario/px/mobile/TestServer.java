/*
 * Runs a JDK HttpServer on a free loopback port with one handler for every path. A POST is
 * answered with uploadStatus and uploadReply and counted in posts, and its body is kept in batches
 * only when the status is below 300. Any other method has its URI logged in settingsQueries and
 * gets settingsStatus with the settings body. The volatile and copy-on-write fields let a test
 * change replies and read records while server threads handle requests. events() and event() parse
 * the accepted batches into PropertyMaps in upload order.
 */
package com.brasario.px.mobile;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback events server for the tests: settings on GET, batches recorded on POST. */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    final List<String> batches = new CopyOnWriteArrayList<>();
    final List<String> settingsQueries = new CopyOnWriteArrayList<>();
    volatile String settings = "{}";
    volatile int settingsStatus = 200;
    volatile int uploadStatus = 200;
    volatile String uploadReply = "{}";
    final java.util.concurrent.atomic.AtomicInteger posts = new java.util.concurrent.atomic.AtomicInteger();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 asks for
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full for every method before the reply is sent, and it is used
            // only for POSTs.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            String reply;
            if ("POST".equals(exchange.getRequestMethod())) {
                status = uploadStatus;
                reply = uploadReply;
                posts.incrementAndGet();
                // A refused POST still counts in posts but is not kept, so events() lists only
                // accepted events.
                if (status < 300) {
                    batches.add(body);
                }
            } else {
                settingsQueries.add(exchange.getRequestURI().toString());
                status = settingsStatus;
                reply = settings;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every event the server accepted, in order. */
    @SuppressWarnings("unchecked")
    List<PropertyMap> events() throws IOException {
        List<PropertyMap> events = new ArrayList<>();
        for (String batch : batches) {
            // Each accepted body is a JSON object whose "batch" key holds the array of event
            // objects; events keep their order across batches, so tests can index them.
            for (Object event : (List<Object>) PayloadSerializer.INSTANCE.fromJson(batch).get("batch")) {
                events.add(new PropertyMap((Map<String, Object>) event));
            }
        }
        return events;
    }

    /** The first accepted event of that type, or null. */
    PropertyMap event(String type) throws IOException {
        for (PropertyMap event : events()) {
            if (type.equals(event.getString("type"))) {
                return event;
            }
        }
        return null;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
