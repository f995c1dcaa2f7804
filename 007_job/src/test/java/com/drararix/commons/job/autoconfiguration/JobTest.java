package com.drararix.commons.job.autoconfiguration;

import com.drararix.commons.job.autoconfiguration.util.HttpUtil;
import com.drararix.commons.job.sdk.JobSdkService;
import com.drararix.commons.job.sdk.model.JobGroup;
import com.drararix.commons.job.sdk.model.JobInfo;
import com.drararix.commons.job.sdk.util.JobException;
import com.drararix.stubs.CanaryConfig;
import com.drararix.stubs.JobAdmin;
import com.sun.net.httpserver.HttpServer;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The executor listens on 29999 and registers under job-test-executor. commons.env=prod is the
 * starting environment that the canary test relies on and restores.
 */
@SpringBootTest(classes = JobTest.App.class, properties = {
        "drararix.job.actuator.enable=true",
        "drararix.job.admin.addresses=http://127.0.0.1:28083,http://127.0.0.1:28085",
        "drararix.job.executor.appname=job-test-executor",
        "drararix.job.executor.ip=127.0.0.1",
        "drararix.job.executor.port=29999",
        "drararix.job.accessToken=",
        "drararix.job.executor.logpath=target/xxl-job",
        "commons.canary.host=http://127.0.0.1:28084",
        "commons.env=prod"})
class JobTest {

    // Static and thread-safe because the executor calls the handler on its own thread while the
    // test waits on poll.
    private static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();
    private static HttpServer admin;
    private static HttpServer canary;

    @Autowired
    private JobSdkService jobSdkService;

    // Registers the handler as a bean so the executor can find it by its @JobHandler name.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        @Bean
        DemoJobHandler demoJobHandler() {
            return new DemoJobHandler();
        }
    }

    @JobHandler("demoJobHandler")
    static class DemoJobHandler extends IJobHandler {
        @Override
        public ReturnT<String> execute(String param) {
            RUNS.add(param);
            return SUCCESS;
        }
    }

    @BeforeAll
    static void startStandIns() throws Exception {
        // Fixed ports matching the property addresses. @BeforeAll runs before the Spring context
        // is built for the first test.
        admin = JobAdmin.start(28083);
        // The canary stub serves cid:group pairs: 1001 and 1003 in A, 1002 in B.
        canary = CanaryConfig.start(28084, "1001:A,1002:B,1003:A");
    }

    @AfterAll
    static void stopStandIns() {
        admin.stop(0);
        canary.stop(0);
    }

    // The group is saved first because the job needs its numeric id. Both save calls return ids as
    // strings.
    private String saveGroupAndJob(String author) {
        JobGroup group = new JobGroup();
        group.setAppName("job-test-executor");
        group.setTitle("test group");
        JobInfo job = job("0 0 1 * * ?", "FIRST");
        job.setJobGroup(Integer.valueOf(jobSdkService.saveJobGroup(group)));
        job.setAuthor(author);
        return jobSdkService.saveJob(job);
    }

    // Builds a valid BEAN job for demoJobHandler. The tests vary only the cron and the route to
    // hit each check.
    private static JobInfo job(String cron, String route) {
        JobInfo job = new JobInfo();
        job.setJobGroupName("job-test-executor");
        job.setJobCron(cron);
        job.setJobDesc("demo job");
        job.setExecutorRouteStrategy(route);
        job.setExecutorBlockStrategy("SERIAL_EXECUTION");
        job.setGlueType("BEAN");
        job.setExecutorHandler("demoJobHandler");
        return job;
    }

    @Test
    void executorRegistersAndRunsTriggeredHandler() throws Exception {
        Integer id = Integer.valueOf(saveGroupAndJob("tester"));
        // the executor registers from its own thread right after start
        for (int i = 0; ; i++) {
            try {
                jobSdkService.triggerJob(id, "hello");
                break;
            } catch (JobException e) {
                // Gives up after 51 attempts, 100 ms apart, about 5 s in all. Until the executor
                // has registered with the admin, triggering fails with JobException.
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The param arrives on the executor thread, so poll waits up to 10 s instead of racing it.
        assertEquals("hello", RUNS.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void sdkPathsAgainstAdmin() {
        Integer id = Integer.valueOf(saveGroupAndJob("tester"));
        // Reads back through the admin to confirm that the saved fields survive the round trip.
        JobInfo stored = jobSdkService.getJob(id);
        assertEquals("demo job", stored.getJobDesc());
        assertEquals("demoJobHandler", stored.getExecutorHandler());

        // a blank author is replaced with the default on what is sent
        stored.setJobDesc("changed job");
        stored.setAuthor(" ");
        jobSdkService.updateJob(stored);
        JobInfo updated = jobSdkService.getJob(id);
        assertEquals("changed job", updated.getJobDesc());
        assertEquals("默认负责人", updated.getAuthor());

        jobSdkService.stopJob(id);
        jobSdkService.startJob(id);
        jobSdkService.removeJob(id);
        // After removal the admin has no such job, and getJob reports that with JobException.
        assertThrows(JobException.class, () -> jobSdkService.getJob(id));
    }

    @Test
    void updateKeepsTheStoredValuesOfFieldsLeftNull() {
        Integer id = Integer.valueOf(saveGroupAndJob("tester"));
        Integer group = jobSdkService.getJob(id).getJobGroup();
        // the group id and the author are left null
        JobInfo change = job("0 0 2 * * ?", "FIRST");
        change.setId(id);
        jobSdkService.updateJob(change);
        JobInfo updated = jobSdkService.getJob(id);
        assertEquals("0 0 2 * * ?", updated.getJobCron());
        // The group id was null in the change yet keeps its stored value, and so does the author.
        assertEquals(group, updated.getJobGroup());
        assertEquals("tester", updated.getAuthor());
    }

    @Test
    void invalidInputThrowsBeforeAnyRequest() {
        // the stand-in accepts anything, so each throw comes from the SDK's own checks
        JobGroup group = new JobGroup();
        group.setAppName("job-test-executor");
        group.setTitle("abc");
        // The title "abc" has 3 characters, below the limit of 4 to 12.
        assertEquals("执行器描述长度限制为4~12",
                assertThrows(JobException.class, () -> jobSdkService.saveJobGroup(group)).getMessage());
        // An hour of 25 fails the Quartz cron check.
        assertEquals("Cron格式非法", assertThrows(JobException.class,
                () -> jobSdkService.saveJob(job("0 0 25 * * ?", "FIRST"))).getMessage());
        // NEAREST is not an ExecutorRouteStrategy name.
        assertEquals("非法的路由策略", assertThrows(JobException.class,
                () -> jobSdkService.saveJob(job("0 0 1 * * ?", "NEAREST"))).getMessage());
    }

    @Test
    void doGetClosesItsConnection() throws Exception {
        // A raw loopback socket with backlog 1 lets the test see exactly what the client sends and
        // whether it closes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // doGet runs on another thread because accept blocks this one until the request
            // arrives.
            CompletableFuture<String> body = CompletableFuture.supplyAsync(
                    () -> HttpUtil.doGet("http://127.0.0.1:" + server.getLocalPort() + "/"));
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads lines until the blank line that ends the request head.
                while (!in.readLine().isEmpty()) {
                    // request head
                }
                // Content-Length 2 lets the client read exactly "ok" without waiting for the
                // connection to end.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                assertEquals("ok", body.get(5, TimeUnit.SECONDS));
                socket.setSoTimeout(5000);
                // -1 within 5 s means the client closed its end. A connection kept open would time
                // out here and fail the test.
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }

    @Test
    void canaryCidsByEnv() {
        try {
            // In prod, canary checking is on and only the A entries of the canary list are
            // returned.
            assertTrue(CidUtil.isCheckCanary());
            assertEquals(Arrays.asList("1001", "1003"), CidUtil.get());
            assertEquals(Arrays.asList(1001L, 1003L), CidUtil.getCids());

            // The Canary environment selects the B entries, and the check stays on.
            CidUtil.setEnv("Canary");
            assertTrue(CidUtil.isCheckCanary());
            assertEquals(Collections.singletonList("1002"), CidUtil.get());
            assertEquals(Collections.singletonList(1002L), CidUtil.getCids());

            // Any other environment, here dev, turns the check off and returns every cid in list
            // order.
            CidUtil.setEnv("dev");
            assertFalse(CidUtil.isCheckCanary());
            assertEquals(Arrays.asList("1001", "1002", "1003"), CidUtil.get());
            assertEquals(Arrays.asList(1001L, 1002L, 1003L), CidUtil.getCids());

            // A fixed cid of 77 takes over what getCids returns.
            CidUtil.setCid(77);
            assertEquals(Collections.singletonList(77L), CidUtil.getCids());
        } finally {
            // CidUtil keeps static state, so this restores prod and cid 0 for any later test in
            // the same JVM.
            CidUtil.setEnv("prod");
            CidUtil.setCid(0);
        }
    }
}
