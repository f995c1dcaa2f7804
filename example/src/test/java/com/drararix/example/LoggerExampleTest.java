/*
 * Starts the example application so its logback-spring.xml is used, writes one long log line and
 * one tracked statistic under a known trace id, and then checks the output. It checks the console
 * line, the JSON log file and the statistics log file, finding the lines by trace id. It asserts
 * the host, IP and sort number fields, and that the message field is cut to a fixed length.
 */
package com.drararix.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.system.HostInfo;

import com.drararix.commons.logger.config.HostNameConfig;
import com.drararix.commons.logger.util.LoggerUtil;
import com.drararix.commons.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Job 4 of issue 12: the example's logback-spring.xml with the logback extensions of commons-logger. */
@SpringBootTest(classes = ExampleApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class LoggerExampleTest {

    /**
     * Finds the first line in the file that contains the trace id and parses it as JSON; get()
     * fails the test if there is none.
     */
    private static Map<String, Object> lineOf(String file, String traceId) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        return JsonUtil.toMap(lines.stream().filter(l -> l.contains(traceId)).findFirst().get());
    }

    @Test
    void logLinesShowHostIpSortNumberAndJsonFields(CapturedOutput output) throws Exception {
        // A random trace id keeps earlier runs' lines in the same files from matching.
        String traceId = UUID.randomUUID().toString();
        String host = HostNameConfig.getHostName();
        String ip = new HostInfo().getAddress();
        MDC.put("traceId", traceId);
        MDC.put("sort_no", "4");
        // The 3000 x characters make the message longer than the JSON field limit.
        LoggerFactory.getLogger(LoggerExampleTest.class).info("example line {}", StringUtils.repeat('x', 3000));
        LoggerUtil.tracked("example.export", 7L);
        MDC.clear();

        // The console line must show host, IP, #5, the thread and the trace id, even though
        // sort_no was set to 4; the output is the failure message.
        assertTrue(output.getOut().contains(" " + host + " " + ip + " #5 [main] [" + traceId + "] "), output.getOut());
        Map<String, Object> json = lineOf("logs/example-json.log", traceId);
        assertEquals("example|" + host + "|" + ip + "|INFO", String.join("|", (String) json.get("app"),
                (String) json.get("hostname"), (String) json.get("ip"), (String) json.get("level")));
        // The JSON line may carry 4 or 5 as sort_no.
        assertTrue(((String) json.get("sort_no")).matches("[45]"), json.toString());
        // KAFKA_LOG_MAX_SIZE (2000) cuts the message field
        assertEquals("example line " + StringUtils.repeat('x', 1987), json.get("message"));
        Map<String, Object> statics = lineOf("logs/example-statics.log", traceId);
        // The tracked call writes sort_no 6 and a data object holding the message and the value 7
        // as cid.
        assertEquals("6|{\"msg\":\"example.export\",\"cid\":7}", statics.get("sort_no") + "|" + statics.get("data"));
    }
}
