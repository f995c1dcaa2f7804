/*
 * Reports health from a single flag that the ShutdownEvent listener sets to true and that nothing
 * in the class resets. After the first event, every health() call answers DOWN with a detail
 * saying why.
 */
package com.drararix.commons.web.shutdown;

import com.drararix.commons.core.event.ShutdownEvent;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;

/**
 * UP until a ShutdownEvent is published, DOWN from then on, so a load balancer stops sending
 * requests while the application drains.
 */
public class GracefulShutdownHealthIndicator implements HealthIndicator, ApplicationListener<ShutdownEvent> {

    private final ApplicationContext applicationContext;

    private final GracefulShutdownProperties properties;

    /**
     * volatile because the listener writes it on the publishing thread while health() may be read
     * on another thread; it makes the write visible there at once.
     */
    private volatile boolean shuttingDown;

    public GracefulShutdownHealthIndicator(ApplicationContext applicationContext, GracefulShutdownProperties properties) {
        this.applicationContext = applicationContext;
        this.properties = properties;
    }

    @Override
    public void onApplicationEvent(ShutdownEvent event) {
        shuttingDown = true;
    }

    @Override
    public Health health() {
        if (shuttingDown) {
            // The shutdown detail tells whoever reads the endpoint why the status went DOWN.
            return Health.down().withDetail("shutdown", "in progress").build();
        }
        return Health.up().build();
    }
}
