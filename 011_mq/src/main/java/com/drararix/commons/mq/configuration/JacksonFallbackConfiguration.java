/*
 * Supplies a fallback ObjectMapper bean only when the application context defines none, returning
 * the mapper from the JacksonConfig singleton's objectMapper() rather than building its own.
 */
package com.drararix.commons.mq.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drararix.commons.config.JacksonConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnMissingBean(ObjectMapper.class)
public class JacksonFallbackConfiguration {

    @Bean
    public ObjectMapper rocketMQMessageObjectMapper() {
        return JacksonConfig.getInstance().objectMapper();
    }
}
