package com.drararix.commons.task.executor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The executor behind the @Async pools; CustomizeAsyncConfigurer sets its sizes, names and the
 * TaskDecorator that carries the caller's context.
 */
public class CustomizeThreadPoolTaskExecutor extends ThreadPoolTaskExecutor {
}
