/*
 * Builds one reply at start, skipping blank entries, and sends it for any method or token, closing
 * the request body unread.
 */
package com.drararix.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the tracking config host that commons-logger polls (logging.trackRemoteUrl).
 * POST /track/items (body {"cid": ".."}, header token) answers the entries it is given,
 * "uri,Class#method,...", as {"status":0,"data":[{"url":..},..]}, the same for every cid.
 */
public class TrackConfig {

    private static final Logger logger = LoggerFactory.getLogger(TrackConfig.class);

    public static HttpServer start(int port, String urls) throws Exception {
        List<Map<String, String>> data = new ArrayList<>();
        for (String url : urls.split(",")) {
            if (!url.trim().isEmpty()) {
                data.add(Collections.singletonMap("url", url.trim()));
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 0);
        reply.put("data", data);
        byte[] body = new ObjectMapper().writeValueAsBytes(reply);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/track/items", ex -> answer(ex, body));
        server.start();
        logger.info("track config stand-in on 127.0.0.1:{}: {}", port, data);
        return server;
    }

    private static void answer(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.getRequestBody().close();
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
