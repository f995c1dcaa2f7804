/*
 * Boots a web application with the task auto-configuration on a random port and checks that work
 * handed to the @Async executors and to CustomizeThreadPool sees the caller's user, locale, MDC
 * trace id, request attribute and header. Each context test calls /ctx over HTTP. CtxController
 * seeds the context there, runs seen() through each executor and returns what every task saw,
 * which assertCarried then compares. The task.thread properties set a pool size of 1, and the
 * multiple[0] entry defines an order pool of 3 core and 4 maximum threads for the last test.
 */
package com.drararix.commons.task;

import com.drararix.commons.task.executor.CustomizeThreadPool;
import com.drararix.commons.user.WebUser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * With a size of 1 every task runs on one worker, which is what lets the first test inspect the
 * very thread that ran the decorated task.
 */
@SpringBootTest(classes = TaskAutoConfigurationTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "task.thread.pool-size=1", "task.thread.max-pool-size=1",
        "spring.threadpools.multiple[0].name=order", "spring.threadpools.multiple[0].pool-size=3",
        "spring.threadpools.multiple[0].max-pool-size=4"})
class TaskAutoConfigurationTest {

    @Autowired TestRestTemplate rest;
    @Autowired AsyncService service;
    @Autowired CustomizeThreadPool customizeThreadPool;
    // The qualifier names the same executor seenCustom passes to @Async, so the test can reach the
    // pool that ran that task.
    @Autowired @Qualifier("customizeExecutor") Executor customizeExecutor;
    @Autowired ApplicationContext context;

    /** What a task sees of its caller's context. */
    static Map<String, Object> seen() {
        Map<String, Object> m = new HashMap<>();
        m.put("thread", Thread.currentThread().getName());
        m.put("uid", WebUser.getCurrentUser() == null ? null : WebUser.getCurrentUser().getUid());
        // LocaleContextHolder.getLocale() falls back to the system default instead of null, so
        // checking the context first is what lets a thread with no locale report null.
        m.put("locale", LocaleContextHolder.getLocaleContext() == null ? null : LocaleContextHolder.getLocale().toString());
        m.put("traceId", MDC.get("traceId"));
        RequestAttributes ra = RequestContextHolder.getRequestAttributes();
        // Attribute and header are read only when the worker has RequestAttributes bound; the
        // header comes from the servlet request behind them.
        m.put("attr", ra == null ? null : ra.getAttribute("attr", RequestAttributes.SCOPE_REQUEST));
        m.put("header", ra == null ? null : ((ServletRequestAttributes) ra).getRequest().getHeader("X-Test"));
        return m;
    }

    // Sends Accept-Language fr, which Spring turns into the locale assertCarried expects, and
    // X-Test h1, which the tasks read back from the request. The body is the map CtxController
    // returns, keyed async, custom, poolSubmit and poolExecute, and is cast unchecked.
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> callFromRequest() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept-Language", "fr");
        headers.set("X-Test", "h1");
        return rest.exchange("/ctx", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
    }

    // uid was set as 7L but comes back through JSON as an Integer, which is why the expected value
    // is the int 7. The thread prefix proves the task ran on a pool worker, not the request
    // thread.
    private static void assertCarried(Map<String, Object> m, String threadPrefix) {
        assertTrue(((String) m.get("thread")).startsWith(threadPrefix), m.toString());
        assertEquals(7, m.get("uid"));
        assertEquals("fr", m.get("locale"));
        assertEquals("t1", m.get("traceId"));
        assertEquals("a1", m.get("attr"));
        assertEquals("h1", m.get("header"));
    }

    @Test
    void asyncMethodsCarryCallerContextAndClearIt() throws Exception {
        Map<String, Map<String, Object>> r = callFromRequest();
        assertCarried(r.get("async"), "task-");
        assertCarried(r.get("custom"), "customizeTask-");
        // the same (single) worker, run without the decorator, no longer holds the caller's context
        Map<String, Object> after = ((ThreadPoolTaskExecutor) customizeExecutor).getThreadPoolExecutor()
                .submit(TaskAutoConfigurationTest::seen).get(5, TimeUnit.SECONDS);
        assertTrue(((String) after.get("thread")).startsWith("customizeTask-"));
        assertNull(after.get("uid"));
        assertNull(after.get("locale"));
        assertNull(after.get("traceId"));
        assertNull(after.get("attr"));
    }

    @Test
    void customizeThreadPoolCarriesContextFromRequestAndPlainThread() throws Exception {
        Map<String, Map<String, Object>> r = callFromRequest();
        assertCarried(r.get("poolSubmit"), "wq-pool-");
        assertCarried(r.get("poolExecute"), "wq-pool-");

        // a plain thread with no MDC: the tasks still run and see no context
        MDC.clear();
        Map<String, Object> submitted = customizeThreadPool.submit(TaskAutoConfigurationTest::seen).get(5, TimeUnit.SECONDS);
        assertNull(submitted.get("traceId"));
        assertNull(submitted.get("uid"));
        CompletableFuture<Map<String, Object>> executed = new CompletableFuture<>();
        customizeThreadPool.execute(() -> executed.complete(seen()));
        assertNull(executed.get(5, TimeUnit.SECONDS).get("traceId"));
        // This check only needs the default @Async pool to still run work from a non-request
        // thread, shown by the task- thread name.
        assertTrue(((String) service.seen().get(5, TimeUnit.SECONDS).get("thread")).startsWith("task-"));
    }

    @Test
    void multipleEntriesGiveNamedPools() throws Exception {
        CustomizeThreadPool order = context.getBean("orderThreadPool", CustomizeThreadPool.class);
        // The pool's executor is read by reflection from its cachedThreadPool field to check the 3
        // and 4 thread sizes from the properties.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ReflectionTestUtils.getField(order, "cachedThreadPool");
        assertEquals(3, executor.getCorePoolSize());
        assertEquals(4, executor.getMaximumPoolSize());
        // The entry name becomes the thread prefix order-pool-, just as the unnamed pool gives
        // wq-pool-.
        assertTrue(order.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS).startsWith("order-pool-"));
    }

    // There is no component scan, so @Import is what registers the nested service and controller
    // beside the auto-configured task beans.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({AsyncService.class, CtxController.class})
    static class App {
    }

    @Service
    static class AsyncService {
        /**
         * With no executor name, the method runs on the default async executor. The future is
         * already complete, so the map is built on the worker thread.
         */
        @Async
        public CompletableFuture<Map<String, Object>> seen() {
            return CompletableFuture.completedFuture(TaskAutoConfigurationTest.seen());
        }

        @Async("customizeExecutor")
        public CompletableFuture<Map<String, Object>> seenCustom() {
            return CompletableFuture.completedFuture(TaskAutoConfigurationTest.seen());
        }
    }

    @RestController
    static class CtxController {
        @Autowired AsyncService service;
        @Autowired CustomizeThreadPool pool;

        /**
         * Seeds the context on the request thread: the request attribute, the MDC traceId and the
         * current WebUser, with the locale coming from Accept-Language. It then waits up to 5
         * seconds on each executor in turn, so every result is in the answer.
         */
        @GetMapping("/ctx")
        Map<String, Object> ctx(HttpServletRequest request) throws Exception {
            request.setAttribute("attr", "a1");
            MDC.put("traceId", "t1");
            WebUser user = new WebUser();
            user.setUid(7L);
            WebUser.setCurrentUser(user);
            try {
                Map<String, Object> r = new HashMap<>();
                r.put("async", service.seen().get(5, TimeUnit.SECONDS));
                r.put("custom", service.seenCustom().get(5, TimeUnit.SECONDS));
                r.put("poolSubmit", pool.submit(TaskAutoConfigurationTest::seen).get(5, TimeUnit.SECONDS));
                CompletableFuture<Map<String, Object>> executed = new CompletableFuture<>();
                // execute returns nothing, so the task completes a future itself to hand its view
                // back.
                pool.execute(() -> executed.complete(seen()));
                r.put("poolExecute", executed.get(5, TimeUnit.SECONDS));
                return r;
            } finally {
                // The container reuses servlet threads, so the MDC and the current user are
                // removed before this one serves another request.
                MDC.clear();
                WebUser.resetWebUser();
            }
        }
    }
}
