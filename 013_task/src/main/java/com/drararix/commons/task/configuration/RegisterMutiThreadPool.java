/*
 * Registers one CustomizeThreadPool singleton in the bean factory for each configured entry,
 * naming each bean after the entry's trimmed name plus "ThreadPool".
 */
package com.drararix.commons.task.configuration;

import com.drararix.commons.task.executor.CustomizeThreadPool;
import com.drararix.commons.util.JsonUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class RegisterMutiThreadPool {
    private static final Logger log = LoggerFactory.getLogger(RegisterMutiThreadPool.class);

    public void afterPropertiesSet(MultiTaskConfig multiTaskConfig, ConfigurableListableBeanFactory beanFactory) {
        List<CustomizeTaskConfig> multiple = multiTaskConfig.multiple;
        log.info("RegisterMutiThreadPool multiple data:"+ JsonUtil.toJson(multiTaskConfig));

        multiple.stream().forEach(e-> {
            CustomizeThreadPool pool = new CustomizeThreadPool(e, e.getName());
            // For example, the name " report " gives the bean "reportThreadPool", while the pool
            // receives the untrimmed name. A null name throws NullPointerException, and a name
            // already registered makes registerSingleton throw IllegalStateException.
            beanFactory.registerSingleton(e.getName().trim()+"ThreadPool",pool);
            log.info("init threadpool : " + e.getName().trim()+"ThreadPool");
        });

    }

}
