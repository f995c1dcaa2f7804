package com.drararix.commons.task.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One entry of spring.threadpools.multiple: the pool settings of TaskConfig plus the name that
 * gives the bean "&lt;name&gt;ThreadPool".
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CustomizeTaskConfig extends TaskConfig {

    private String name;
}
