package com.mivorio.dev674155.app715704;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Stand-in for the tracks' outside host (README, "Stand-ins"): the pages' remote files, RSS feed and the
 * live stream's SHOUTcast status page, at http://localhost:8765/; serves stubs/server/&lt;path&gt;, with a
 * content type by extension, or 404. Built with the tests, not into the app.
 */
final class TestServer implements AutoCloseable {
    static final int PORT = 8765;
    private static final Map<String, String> TYPES = Map.of(
            "mp3", "audio/mpeg", "xml", "application/rss+xml", "html", "text/html", "json", "application/json");
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (InputStream in = TestServer.class.getResourceAsStream("/server" + path)) {
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                String ext = path.substring(path.lastIndexOf('.') + 1);
                exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(ext, "text/plain"));
                exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
