package com.drararix.logdemo;

import com.drararix.commons.logger.interceptor.LoggerInterceptor;

import java.util.Arrays;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/** A small application that takes commons-logger in through spring.factories and declares a LoggerInterceptor. */
@SpringBootApplication
public class LogDemoApplication {

    @Bean
    public LoggerInterceptor loggerInterceptor() {
        LoggerInterceptor loggerInterceptor = new LoggerInterceptor();
        loggerInterceptor.setUrl(Arrays.asList("/**"));
        loggerInterceptor.setOrder(0);
        return loggerInterceptor;
    }
}
