// Stand-in for the key service that 001_com EncryptSupport posts paramCid to (EncryptSupport.url).
package com.drararix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the key service that 001_com's encrypt.service.impl.EncryptSupport calls (its
 * EncryptSupport.url). It takes the form field paramCid by POST and answers a JSON array of strings:
 * for a cid, keys indexed by EncryptTypeEnum.order ([0] unused, [1] AES key text, [2] DES key text,
 * [3] RSA "public&private" in Base64 X509/PKCS8, [4] confuse multiplier 2^a*5^b, so that
 * ConfuseEncryptUtils' exact division ends); for BT999999999, "businessType|key" items. Keys are
 * generated on the first request and kept in memory while the process runs.
 */
public class KeyService {

    private static final Logger log = LoggerFactory.getLogger(KeyService.class);

    public static final String PATH = "/key";

    private static final String BUILDIN_CID = "BT999999999";

    /** Business types answered with an AES key text besides the built-in RSA2048 and SM4 keys. */
    private static final String[] AES_BUSINESS_TYPES = {"BT_SALARY", "BT_ID_CARD", "BT_BANK_CARD"};

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, List<String>> KEYS = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1:port (0 takes a free port); the caller stops the returned server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, KeyService::handle);
        server.start();
        log.info("key service stand-in on http://127.0.0.1:{}{}", server.getAddress().getPort(), PATH);
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String cid = param(exchange.getRequestURI().getRawQuery());
        if (cid == null) {
            cid = param(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
        int status = 200;
        String body;
        if (cid == null || cid.isEmpty()) {
            status = 400;
            body = "{\"error\":\"paramCid is required\"}";
        } else {
            body = toJson(KEYS.computeIfAbsent(cid, KeyService::generate));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String> generate(String cid) {
        List<String> keys = new ArrayList<>();
        if (BUILDIN_CID.equals(cid)) {
            keys.add("BUILDIN-KEY_RSA2048|" + rsa(2048));
            keys.add("BUILDIN-KEY_SM4|" + hex(16));
            for (String businessType : AES_BUSINESS_TYPES) {
                keys.add(businessType + "|" + hex(16));
            }
            return keys;
        }
        keys.add("");
        keys.add(hex(16));
        keys.add(hex(8));
        keys.add(rsa(1024));
        keys.add(BigInteger.valueOf(2).pow(1 + RANDOM.nextInt(8)).multiply(BigInteger.valueOf(5).pow(RANDOM.nextInt(4))).toString());
        return keys;
    }

    private static String rsa(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, RANDOM);
            KeyPair pair = generator.generateKeyPair();
            Base64.Encoder encoder = Base64.getEncoder();
            return encoder.encodeToString(pair.getPublic().getEncoded()) + "&" + encoder.encodeToString(pair.getPrivate().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** byteCount random bytes as lowercase hex. */
    private static String hex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String param(String form) throws UnsupportedEncodingException {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "paramCid".equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The keys hold only hex, Base64, '&' and '|', so no character needs escaping. */
    private static String toJson(List<String> keys) {
        StringBuilder sb = new StringBuilder("[");
        for (String key : keys) {
            sb.append(sb.length() > 1 ? "," : "").append('"').append(key).append('"');
        }
        return sb.append(']').toString();
    }
}
