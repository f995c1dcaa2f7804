/*
 * Registers a BigTextClient bean, built from the imported BigTextProperties bean, only when such a
 * properties bean exists. Because the client is returned as a Spring bean, its @Autowired fields
 * are injected after this constructor call.
 */
package com.drararix.commons.bigtext.autoconfiguration;

import com.drararix.commons.bigtext.client.BigTextClient;
import com.drararix.commons.bigtext.properties.BigTextProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(BigTextProperties.class)
public class BigTextAutoConfiguration {

    @Autowired
    private BigTextProperties bigTextProperties;

    @Bean
    @ConditionalOnBean(BigTextProperties.class)
    public BigTextClient bigTextClient() {
        return new BigTextClient(bigTextProperties);
    }

}
