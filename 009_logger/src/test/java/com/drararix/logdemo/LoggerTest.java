/*
 * Exercises commons-logger inside a running LogDemoApplication through MockMvc. It covers the
 * aspect's call lines, the tracked entries written to statics_logger, the MDC that the declared
 * LoggerInterceptor fills, and the per-thread sort_no counter. Each test reads what a LogCapture
 * on the aspect, interceptor and statics_logger loggers collected, so its assertions index lines
 * in the order the calls were made. The class properties cap logged arguments at 40 characters,
 * ignore one controller method and track two entries.
 */
package com.drararix.logdemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.drararix.commons.logger.aop.LoggerAspect;
import com.drararix.commons.logger.config.HostNameConfig;
import com.drararix.commons.logger.converter.FieldMessageConverter;
import com.drararix.commons.logger.filter.SortLogbackFilter;
import com.drararix.commons.logger.interceptor.LoggerInterceptor;
import com.drararix.commons.logger.util.LoggerUtil;
import com.drararix.logdemo.controller.OrderController;
import com.drararix.logdemo.service.OrderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/** Call logs of the aspect, entries tracked from logging.trackItems, and the request MDC of the interceptor. */
@SpringBootTest(properties = {"spring.application.name=logdemo", "logging.ignore=OrderController#secret",
        "commons.log.args.standard-length=40",
        "logging.trackItems=/orders$com.drararix.logdemo.service.OrderService#save"})
@AutoConfigureMockMvc
class LoggerTest {

    // The aspect and the interceptor log under their class names, which are also the keys that
    // infos and the removeIf filter match on.
    private static final String ASPECT = LoggerAspect.class.getName();
    private static final String INTERCEPTOR = LoggerInterceptor.class.getName();

    @Autowired
    private MockMvc mvc;
    @Autowired
    private OrderService orderService;

    private LogCapture logs;

    @BeforeEach
    void capture() {
        // A new capture for each test, so get(0) is that test's first line.
        logs = new LogCapture(ASPECT, INTERCEPTOR, "statics_logger");
    }

    @AfterEach
    void release() {
        logs.close();
    }

    // The body is 79 characters: {"cid":9,"name":" (17), then 60 x, then "} (2). That is long
    // enough to be cut at 40. The Authorization and Cookie headers are expected back masked, and
    // X-Trace as sent.
    private void postOrder() throws Exception {
        mvc.perform(post("/orders").contentType(MediaType.APPLICATION_JSON)
                .content("{\"cid\":9,\"name\":\"" + StringUtils.repeat('x', 60) + "\"}")
                .header("Authorization", "Bearer s3cret").header("Cookie", "sid=abc").header("X-Trace", "t1"));
    }

    @Test
    void aspectLogsControllerCallsAndSetsRequestInfo() throws Exception {
        postOrder();
        String line = logs.infos(ASPECT).get(0);
        assertTrue(line.startsWith("|OrderController|save|http://localhost/orders|127.0.0.1|"), line);
        assertTrue(line.contains("Authorization=******") && line.contains("Cookie=******") && line.contains("X-Trace=t1"), line);
        assertFalse(line.contains("s3cret") || line.contains("sid=abc"), line);
        // The arguments are the text after the last pipe: 40 kept characters plus "..." give 43,
        // and "cid":9 lies within the first 40.
        String args = line.substring(line.lastIndexOf('|') + 1);
        assertEquals(43, args.length(), line);
        assertTrue(args.endsWith("...") && args.contains("\"cid\":9"), line);
        // The controller's requestInfo holds the class, method and cut arguments, without the URL,
        // IP and header parts of the log line.
        assertEquals("|OrderController|save|" + args, OrderController.requestInfo);
        // The nested service call is logged as a second line with nothing after the method name.
        assertEquals("|OrderService|save", logs.infos(ASPECT).get(1));

        // A repeated query parameter comes out as one comma-joined value.
        mvc.perform(get("/orders?status=new&status=old"));
        assertTrue(logs.infos(ASPECT).get(2).endsWith("|{\"params\":{\"status\":\"new,old\"}}"));

        // A throwing service call gives its entry line and then a doAfterThrowing: line, at
        // indices 3 and 4.
        assertThrows(IllegalStateException.class, orderService::fail);
        assertEquals(Arrays.asList("|OrderService|fail", "doAfterThrowing:|OrderService|fail"),
                logs.infos(ASPECT).subList(3, 5));

        // Cleared so the emptiness check sees only the /secret request, which logging.ignore
        // excludes from the aspect.
        logs.events.clear();
        mvc.perform(get("/secret"));
        assertTrue(logs.infos(ASPECT).isEmpty(), logs.infos(ASPECT).toString());
    }

    @Test
    void trackedCallsWriteToStaticsLogger() throws Exception {
        // The POST matches both tracked entries (/orders and OrderService#save), and /secret
        // matches none. The /orders entry carries cid 9 as the body does, while the service entry
        // has null. tracked then writes its own message with cid 3.
        postOrder();
        mvc.perform(get("/secret"));
        LoggerUtil.tracked("export", 3L);
        assertEquals(Arrays.asList("{\"micro\":\"/orders\",\"cid\":9}",
                "{\"service\":\"com.drararix.logdemo.service.OrderService#save\",\"cid\":null}",
                "{\"msg\":\"export\",\"cid\":3}"), logs.infos("statics_logger"));
    }

    @Test
    void declaredInterceptorFillsTheMdcAndTimesTheRequest() throws Exception {
        // The sent sort_no, traceId and p_service_name headers reappear in the start event's MDC;
        // service_name comes from spring.application.name.
        mvc.perform(get("/orders").header("traceId", "abc").header("sort_no", "5").header("p_service_name", "gw"));
        List<ILoggingEvent> events = logs.events;
        // The aspect also logs this request, so only the interceptor's start and end events are
        // kept.
        events.removeIf(e -> !e.getLoggerName().equals(INTERCEPTOR));
        assertEquals(2, events.size());
        Map<String, String> start = events.get(0).getMDCPropertyMap();
        assertEquals("request start, urlhttp://localhost/orders", events.get(0).getFormattedMessage());
        assertEquals("5|abc|/orders|logdemo|start|gw", String.join("|", start.get("sort_no"), start.get("traceId"),
                start.get("uri"), start.get("service_name"), start.get("start"), start.get("p_service_name")));
        assertEquals(HostNameConfig.getHostName(), start.get("hostname"));
        Map<String, String> end = events.get(1).getMDCPropertyMap();
        assertTrue(events.get(1).getFormattedMessage().matches("request end,url:http://localhost/orders, duration: \\d+ms"));
        // At the end event traceId is still abc but p_service_name reads null, and du holds the
        // duration as digits.
        assertEquals("end|abc|null", end.get("start") + "|" + end.get("traceId") + "|" + end.get("p_service_name"));
        assertTrue(end.get("du").matches("\\d+"));
    }

    /** The converter and the filter are shared by all threads; each thread's sort_no runs on by one. */
    @Test
    void sortNumbersStayOnTheirOwnThread() throws Exception {
        // convert returns sort_no plus one and stores it, and decide adds one more, both on the
        // calling thread's MDC. With base 0, i = 1 gives "1" from convert and "2" in the MDC, and
        // i = 3 then gives "3".
        FieldMessageConverter converter = new FieldMessageConverter();
        SortLogbackFilter filter = new SortLogbackFilter();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Boolean>> runs = new ArrayList<>();
        for (int t = 0; t < 2; t++) {
            // Bases a million apart keep the two threads' values (up to base + 200,000) in
            // separate ranges, so a value crossing threads fails the check.
            int base = t * 1_000_000;
            runs.add(pool.submit(() -> {
                MDC.put("sort_no", String.valueOf(base));
                boolean ok = true;
                // 100,000 rounds of two increments each.
                for (int i = 1; i < 200_000; i += 2) {
                    ok &= String.valueOf(base + i).equals(converter.convert(null));
                    filter.decide(null);
                    ok &= String.valueOf(base + i + 1).equals(MDC.get("sort_no"));
                }
                // Removed so the pool thread keeps no sort_no.
                MDC.remove("sort_no");
                return ok;
            }));
        }
        pool.shutdown();
        for (Future<Boolean> run : runs) {
            // get rethrows a failure inside the task as ExecutionException, so an exception fails
            // the test as well as a false result.
            assertTrue(run.get());
        }
    }
}
