/*
 * Runs the JDK's HttpServer on the loopback address at a port the system picks, with a single
 * handler for every path. The handler counts each request, records its Accept header and looks up
 * the path in the body map. It answers 200 with the stored type and bytes, or 404 when the path
 * has nothing stored. serve fills the map and returns a URL built from the port actually bound,
 * and the hold latch lets a test stall a response between its headers and its body.
 */
package com.ixlerel.dev12180.app159317;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 for the tests: serves bodies by path; unknown paths get 404. */
final class LocalHttpServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Each value is a pair of content type (String) and body (byte[]). The map is concurrent
     * because the handler reads it on the server's thread while tests write to it.
     */
    private final Map<String, Object[]> bodies = new ConcurrentHashMap<>();
    /**
     * Incremented before the lookup, so requests answered with 404 count too.
     */
    final AtomicInteger requests = new AtomicInteger();
    volatile String lastAcceptHeader;
    /** While set, each response sends its headers, then waits (10s at most) for this latch. */
    volatile CountDownLatch hold;

    LocalHttpServer() throws IOException {
        // Port 0 asks the system for a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No executor is set, so the JDK runs exchanges on the thread that start creates. While
        // one response waits on hold, later requests queue behind it.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            lastAcceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            Object[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = (byte[]) body[1];
                exchange.getResponseHeaders().set("Content-Type", (String) body[0]);
                // The length is known in advance, so the headers go out before the hold wait and
                // the client sees a response that has begun.
                exchange.sendResponseHeaders(200, bytes.length);
                // The volatile field is read once, so clearing hold during a request cannot leave
                // a null to await.
                CountDownLatch latch = hold;
                try {
                    // If the 10s wait times out, the result is ignored and the body is written
                    // anyway.
                    if (latch != null) latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Serves {@code bytes} at {@code path} with the given content type; returns its URL. */
    String serve(String path, String contentType, byte[] bytes) {
        // Replacing a path's entry changes the body for the next request to it.
        bodies.put(path, new Object[] {contentType, bytes});
        return url(path);
    }

    String url(String path) {
        // The port is read from the bound address because port 0 was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // stop(0) returns without waiting for exchanges still in progress.
        server.stop(0);
    }
}
