/*
 * Checks that tracked entries can come from logging.trackRemoteUrl instead of logging.trackItems.
 * A local TrackConfig server on port 28085 answers with two comma-separated entries. The logger
 * configuration loads them into DataCache.loggerMap, and a later GET /orders writes one
 * statics_logger entry.
 */
package com.drararix.logdemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.drararix.commons.core.cache.DataCache;
import com.drararix.commons.logger.autoconfiguration.LoggerAutoConfiguration;
import com.drararix.stubs.TrackConfig;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/** The tracked entries coming from logging.trackRemoteUrl, served by a local TrackConfig server. */
@SpringBootTest(properties = {"spring.application.name=logdemo",
        "logging.trackRemoteUrl=http://127.0.0.1:28085/track/items", "logging.trackCid=9"})
@AutoConfigureMockMvc
class TrackRemoteTest {

    private static HttpServer track;

    @Autowired
    private MockMvc mvc;

    @BeforeAll
    static void startTrackServer() throws Exception {
        track = TrackConfig.start(28085, "/orders,com.drararix.logdemo.service.OrderService#save");
        // The static map is shared by every context in the JVM; it is cleared so the wait below
        // ends only on a value loaded from this server.
        DataCache.loggerMap = null;
    }

    @AfterAll
    static void stop() {
        ((ExecutorService) ReflectionTestUtils.getField(LoggerAutoConfiguration.class, "scheduledExecutorService")).shutdownNow();
        // The scheduled executor of LoggerAutoConfiguration is shut down first, so no further load
        // reaches the stopped server.
        track.stop(0);
    }

    @Test
    void polledEntriesAreTracked() throws Exception {
        // Waits at most 100 × 100 ms, about 10 s, for the first load.
        for (int i = 0; i < 100 && DataCache.loggerMap == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(new HashSet<>(Arrays.asList("/orders", "com.drararix.logdemo.service.OrderService#save")),
                DataCache.loggerMap.keySet());
        try (LogCapture logs = new LogCapture("statics_logger")) {
            mvc.perform(get("/orders"));
            // Even with logging.trackCid=9 set, the bodiless GET gives an entry with cid null.
            assertEquals(Collections.singletonList("{\"micro\":\"/orders\",\"cid\":null}"), logs.infos("statics_logger"));
        }
    }
}
