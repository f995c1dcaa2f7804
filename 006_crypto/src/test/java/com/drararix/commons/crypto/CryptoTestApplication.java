/*
 * A minimal Spring Boot application for the crypto tests. It has a GatedService bean whose
 * @Licenseable method counts its runs, a controller that exposes it at /gated, and a request type
 * carrying a cid.
 */
package com.drararix.commons.crypto;

import com.drararix.commons.core.base.AbstractBase;
import com.drararix.commons.crypto.annotation.Licenseable;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * An application joining 006_crypto: the auto-configuration comes in through spring.factories.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class CryptoTestApplication {

    /**
     * Declared as a bean so the Spring AOP proxy wraps it and the gate applies. Calling a plain
     * new instance would bypass the proxy.
     */
    @Bean
    public GatedService gatedService() {
        return new GatedService();
    }

    /** A member @Component of the configuration class: registered with it. */
    @RestController
    public static class GateController {
        private final GatedService gatedService;

        public GateController(GatedService gatedService) {
            this.gatedService = gatedService;
        }

        @GetMapping("/gated")
        public String gated(Long cid) {
            return gatedService.work("web", new Req(cid));
        }
    }

    public static class Req extends AbstractBase {
        public Req(Long cid) {
            setCid(cid);
        }
    }

    public static class GatedService {
        /**
         * An AtomicInteger, because web request threads and test threads may both call work.
         */
        private final AtomicInteger runs = new AtomicInteger();

        public int runs() {
            return runs.get();
        }

        @Licenseable
        public String work(String name, Req req) {
            // Counts only calls the gate let through, which is what the tests' zero checks rely
            // on.
            runs.incrementAndGet();
            return "done " + name;
        }
    }
}
