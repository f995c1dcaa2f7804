/*
 * Binds the graceful.shutdown.enabled property; the flag is false until configuration sets it, so
 * graceful shutdown stays off by default.
 */
package com.drararix.commons.web.shutdown;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("graceful.shutdown")
public class GracefulShutdownProperties {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
