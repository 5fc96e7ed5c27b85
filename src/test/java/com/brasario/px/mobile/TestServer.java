package com.brasario.px.mobile;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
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

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = read(exchange.getRequestBody());
            int status;
            String reply;
            if ("POST".equals(exchange.getRequestMethod())) {
                batches.add(body);
                status = uploadStatus;
                reply = uploadReply;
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

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
