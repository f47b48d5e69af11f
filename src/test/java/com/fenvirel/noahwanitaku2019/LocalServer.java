/*
 * A throwaway HTTP server bound to the loopback address on a port the system picks. Callers create
 * it, register handlers by path with serve or serveSlowly, and build request URLs with url.
 * Because it implements AutoCloseable, it can be stopped in a try-with-resources block.
 */
package com.fenvirel.noahwanitaku2019;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** An HTTP server of the test's own on 127.0.0.1. */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system choose any free port, so url must read the bound port back rather
        // than assume one. A backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing body.length fixes the Content-Length before any body byte is written. For an
            // empty body, the JDK server takes length 0 to mean a chunked response.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Audio that arrives a kilobyte each 20 ms, for at most four seconds. */
    void serveSlowly(String path) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length of 204800 bytes equals the 200 one-kilobyte writes below. At 20
            // ms per write, that is about four seconds in all.
            exchange.sendResponseHeaders(200, 200 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; ++i) {
                    out.write(new byte[1024]);
                    // Flushing after each write sends every kilobyte at once, so the client sees a
                    // steady trickle rather than one late burst.
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            exchange.close();
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
