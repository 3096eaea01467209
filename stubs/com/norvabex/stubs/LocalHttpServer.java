// Shared part of the stand-in servers in this folder: the stand-ins running at once serve their
// paths from one HTTP server on 127.0.0.1 with an ephemeral port, so the app's one server setting
// (server_base_url, their base address) reaches all of them; plus a response helper.
package com.norvabex.stubs;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LocalHttpServer {
    private static HttpServer server;
    private static ExecutorService executor;
    private static int running;

    private final List<HttpContext> contexts = new ArrayList<>();
    private final int port;
    private boolean stopped;

    protected LocalHttpServer() throws IOException {
        synchronized (LocalHttpServer.class) {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                executor = Executors.newCachedThreadPool();
                server.setExecutor(executor);
                server.start();
            }
            running++;
            port = server.getAddress().getPort();
        }
    }

    protected void serve(String path, HttpHandler handler) {
        synchronized (LocalHttpServer.class) {
            contexts.add(server.createContext(path, handler));
        }
    }

    /** Base address to save as the app's server_base_url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        synchronized (LocalHttpServer.class) {
            if (stopped) return;
            stopped = true;
            contexts.forEach(server::removeContext);
            if (--running == 0) {
                server.stop(0);
                executor.shutdownNow();
                server = null;
            }
        }
    }

    protected static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }
}
