/*
 * Binds the "task.thread" and "spring.threadpools" properties, turns on @Async, and builds the
 * thread pools from them. TaskConfig feeds three beans: a CustomizeAsyncConfigurer that supplies
 * the default @Async pool, a separate executor whose threads are named "customizeTask-", and a
 * CustomizeThreadPool. MultiTaskConfig feeds RegisterMutiThreadPool, which registers one named
 * pool per configured entry while its own bean is created.
 */
package com.drararix.commons.task.autoconfiguration;

import com.drararix.commons.task.configuration.CustomizeAsyncConfigurer;
import com.drararix.commons.task.configuration.MultiTaskConfig;
import com.drararix.commons.task.configuration.RegisterMutiThreadPool;
import com.drararix.commons.task.configuration.TaskConfig;
import com.drararix.commons.task.executor.CustomizeThreadPool;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@ImportAutoConfiguration({TaskConfig.class, MultiTaskConfig.class})
@EnableAsync
public class TaskAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(TaskAutoConfiguration.class);

    @Bean
    public CustomizeAsyncConfigurer customizeAsyncConfigurer(TaskConfig taskConfig) {
        CustomizeAsyncConfigurer customizeAsyncConfigurer = new CustomizeAsyncConfigurer();
        customizeAsyncConfigurer.setTaskConfig(taskConfig);
        return customizeAsyncConfigurer;
    }

    @Bean
    public Executor customizeExecutor(TaskConfig taskConfig) {
        // A new configurer is built here rather than reusing the bean above, so this pool is
        // separate from the @Async default pool and is not shut down by that configurer's destroy.
        CustomizeAsyncConfigurer customizeAsyncConfigurer = new CustomizeAsyncConfigurer();
        customizeAsyncConfigurer.setTaskConfig(taskConfig);
        return customizeAsyncConfigurer.createThreadPool("customizeTask-");
    }

    @Bean
    public CustomizeThreadPool customizeThreadPool(TaskConfig taskConfig) {
        // The second argument is null here, while the pools from RegisterMutiThreadPool get their
        // entry's name.
        return new CustomizeThreadPool(taskConfig, null);
    }

    @Bean
    public RegisterMutiThreadPool registerMuitiThreadPool(MultiTaskConfig multiTaskConfig, ConfigurableListableBeanFactory beanFactory) {
        RegisterMutiThreadPool registerMutiThreadPool = new RegisterMutiThreadPool();
        // Spring does not call this method itself because it takes arguments, so it is called here
        // and the named pools exist once this bean is created.
        registerMutiThreadPool.afterPropertiesSet(multiTaskConfig, beanFactory);
        return registerMutiThreadPool;
    }
}
