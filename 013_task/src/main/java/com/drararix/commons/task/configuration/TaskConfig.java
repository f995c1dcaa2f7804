/*
 * Binds the "task.thread" properties; when a size is left unset it stays null, and
 * CustomizeAsyncConfigurer then uses 2, 5 or 99999.
 */
package com.drararix.commons.task.configuration;

import lombok.Data;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "task.thread")
@Data
@ToString
public class TaskConfig {

    private Integer poolSize;
    private Integer maxPoolSize;
    private Integer queueCapacity;
    private Integer keepAliveTime;
}
