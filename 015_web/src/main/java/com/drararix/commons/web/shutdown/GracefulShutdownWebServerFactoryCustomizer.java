/*
 * Adds the shared GracefulShutdownCustomizer to Tomcat's connector customizers, so Tomcat passes
 * it the connector. That same instance must also be registered as a listener to receive the close
 * event.
 */
package com.drararix.commons.web.shutdown;

import org.apache.catalina.connector.Connector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;

public class GracefulShutdownWebServerFactoryCustomizer implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {
	private static final Logger log = LoggerFactory.getLogger(GracefulShutdownCustomizer.class);

	private volatile Connector connector;

	private final int waitTime = 60;

	private GracefulShutdownCustomizer gracefulShutdown;

	public GracefulShutdownWebServerFactoryCustomizer(GracefulShutdownCustomizer gracefulShutdown) {
		this.gracefulShutdown = gracefulShutdown;
	}

	@Override
	public void customize(TomcatServletWebServerFactory factory) {
		factory.addConnectorCustomizers(gracefulShutdown);
	}
}
