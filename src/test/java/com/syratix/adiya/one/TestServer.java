/*
 * Serves generated bytes on a loopback port chosen by the system, on a thread pool. The request
 * path picks the response: a prefix of /missing gives 404, /big and /slow give large bodies, and
 * anything else gives 1000 bytes. /slow stops after its first megabyte until a test counts down
 * release, which lets a test observe a download mid-stream. close() opens the latch first, so a
 * blocked handler can finish.
 */
package com.syratix.adiya.one;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** An HTTP server on 127.0.0.1 for the download tests. */
final class TestServer implements AutoCloseable {

    /** Opened by a test to let the second half of /slow.mp3 go out. */
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 makes the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg";
            // Prefix matching means "/bigger.mp3" also gets 5,000,000 bytes; a /missing path gets
            // a size but sends no body.
            int size = path.startsWith("/big") ? 5_000_000 : path.startsWith("/slow") ? 3_000_000 : 1000;
            exchange.getResponseHeaders().set("Content-Type", type);
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] body = new byte[size];
                // Each byte is its index truncated to 8 bits, so index 300 holds 44 and clients
                // can check content by position.
                for (int i = 0; i < size; i++) body[i] = (byte) i;
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 1_000_000);
                    out.flush();
                    // Blocks only this exchange's thread. The latch is one-shot, so after the
                    // first release every later /slow request streams straight through.
                    release.await();
                    out.write(body, 1_000_000, size - 1_000_000);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A cached pool gives each request its own thread, so a /slow handler parked on the latch
        // does not stall other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Opened before stopping so a parked /slow handler wakes and finishes rather than holding
        // its connection open.
        release.countDown();
        server.stop(0);
    }
}
