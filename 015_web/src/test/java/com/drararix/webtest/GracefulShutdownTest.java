/*
 * Starts the test application on a free port with graceful shutdown turned on and checks the
 * shutdown flow from outside. Health starts as 200, a shutdown call from another host is refused
 * with code 103 and leaves health unchanged, and a local call turns health into 503 DOWN. The test
 * then closes the context itself and expects the server-close and shutdown lines in the captured
 * output.
 */
package com.drararix.webtest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

@ExtendWith(OutputCaptureExtension.class)
class GracefulShutdownTest {

    @Test
    void healthDownAfterShutdownEventAndDrainOnClose(CapturedOutput output) throws Exception {
        // The context is built by hand rather than with @SpringBootTest so the test can close it
        // and then read the logs written while it drains.
        ServletWebServerApplicationContext ctx = (ServletWebServerApplicationContext) new SpringApplicationBuilder(WebTestApplication.class)
                .properties("server.port=0", "graceful.shutdown.enabled=true").run();
        TestRestTemplate http = new TestRestTemplate();
        // server.port=0 lets the server pick a free port, so the real port is read back from the
        // running web server.
        String base = "http://127.0.0.1:" + ctx.getWebServer().getPort();
        try {
            assertThat(http.getForEntity(base + "/actuator/health", String.class).getStatusCodeValue()).isEqualTo(200);
            // a caller on another host may not stop the service
            MockMvcBuilders.webAppContextSetup(ctx).build().perform(get("/elegantrcgthkjkxsshutdown")
                    .with(r -> { r.setRemoteAddr("192.0.2.1"); return r; })).andExpect(jsonPath("$.code").value(103));
            assertThat(http.getForEntity(base + "/actuator/health", String.class).getStatusCodeValue()).isEqualTo(200);
            http.getForEntity(base + "/elegantrcgthkjkxsshutdown", String.class);
            ResponseEntity<String> health = http.getForEntity(base + "/actuator/health", String.class);
            assertThat(health.getStatusCodeValue()).isEqualTo(503);
            assertThat(health.getBody()).contains("DOWN");
        } finally {
            ctx.close();
        }
        // These lines are only written during close, so they are checked after the finally block
        // has run.
        assertThat(output.getOut()).contains("server start close", "shutdown start", "server close end");
    }
}
