/*
 * Builds one reply at start, sent for any method or query; an item lacking a colon or a numeric
 * cid makes start throw before binding.
 */
package com.drararix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * STAND-IN for the canary (gray) config host that commons-job's CidUtil reads.
 * GET /aone/gray-config/getCids and /aone/gray-config/getCids4Tasks both answer the companies it is given,
 * "cid:version,cid:version" (version A = prod, B = canary), as [{"cid":..,"version":..}].
 */
public class CanaryConfig {

    private static final Logger logger = LoggerFactory.getLogger(CanaryConfig.class);

    public static HttpServer start(int port, String cids) throws Exception {
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (String item : cids.split(",")) {
            String[] cv = item.trim().split(":");
            json.add("{\"cid\":" + Long.parseLong(cv[0]) + ",\"version\":\"" + cv[1] + "\"}");
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/aone/gray-config/getCids", ex -> answer(ex, body));
        server.createContext("/aone/gray-config/getCids4Tasks", ex -> answer(ex, body));
        server.start();
        logger.info("canary config stand-in on 127.0.0.1:{}: {}", port, json);
        return server;
    }

    private static void answer(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
