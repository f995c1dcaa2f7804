package com.drararix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the licence server that 006_crypto's WQLicense.init posts {"paramCid": cid} to
 * (commons.license.url). It holds no licence: every request, whatever its path or body, is answered
 * with a refusal, {"code":1,"msg":"license refused","data":null}, always.
 */
public class LicenseServer {

    private static final Logger log = LoggerFactory.getLogger(LicenseServer.class);

    private static final byte[] REFUSAL = "{\"code\":1,\"msg\":\"license refused\",\"data\":null}".getBytes(StandardCharsets.UTF_8);

    /** Starts on 127.0.0.1:port (0 takes a free port); the caller stops the returned server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServer::handle);
        server.start();
        log.info("licence server stand-in on http://127.0.0.1:{}/ (refuses every request)", server.getAddress().getPort());
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() >= 0) {
                // drain the request body
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, REFUSAL.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(REFUSAL);
        }
    }
}
