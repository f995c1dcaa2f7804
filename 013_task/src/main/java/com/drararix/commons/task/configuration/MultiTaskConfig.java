/*
 * Binds the list under "spring.threadpools.multiple", with one entry per named pool; it defaults
 * to empty, so no extra pools are registered.
 */
package com.drararix.commons.task.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.threadpools")
@Data
@ToString
public class MultiTaskConfig {

    List<CustomizeTaskConfig> multiple = new ArrayList<>();
}
