/*
 * Pauses Tomcat and drains its request threads when the Spring context closes. Tomcat hands its
 * connector to customize, which must happen before the close event, or connector is null. On
 * close, new requests stop, a ShutdownEvent goes out, and the worker pool gets up to 60 seconds to
 * finish, then a forced shutdown with another 60, for at most about 120 seconds.
 */
package com.drararix.commons.web.shutdown;

import com.drararix.commons.core.event.ShutdownEvent;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.connector.Connector;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

public class GracefulShutdownCustomizer implements TomcatConnectorCustomizer, ApplicationListener<ContextClosedEvent> {
	private static final Logger log = LoggerFactory.getLogger(GracefulShutdownCustomizer.class);

	private volatile Connector connector;

	private final int waitTime = 60;

	@Override
	public void customize(Connector connector) {
		this.connector = connector;
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		log.info("server start close");
		this.connector.pause();
		// Other listeners receive this while the pool is still running, before the wait begins.
		event.getApplicationContext().publishEvent(new ShutdownEvent("kill"));
		Executor executor = this.connector.getProtocolHandler().getExecutor();
		// Only Tomcat's own ThreadPoolExecutor is drained; any other executor is left running and
		// the method returns at once.
		if (executor instanceof ThreadPoolExecutor) {
			try {
				ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;
				log.info("shutdown start");
				threadPoolExecutor.shutdown();
				log.info("shutdown end");
				if (!threadPoolExecutor.awaitTermination(waitTime, TimeUnit.SECONDS)) {
					log.info("Tomcat 进程在" + waitTime + "秒内无法结束，尝试强制结束");
					threadPoolExecutor.shutdownNow();
					if (!threadPoolExecutor.awaitTermination(waitTime, TimeUnit.SECONDS)) {
						log.info("Tomcat 进程在" + waitTime + "秒内无法结束，强制结束失败");
					}
				}
			} catch (InterruptedException ex) {
				// The interrupt flag is restored so code further up the shutdown path can still
				// see it.
				Thread.currentThread().interrupt();
			}
		}
		log.info("server close end");
	}
}
