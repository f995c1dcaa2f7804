/*
 * Spring configuration that registers a SpringContextUtil bean and an Lz4Serialization bean. Each
 * is built with its no-arg constructor, so importing this class puts both into the context.
 */
package com.drararix.commons.core.config;

import com.drararix.commons.core.util.SpringContextUtil;
import com.drararix.commons.serializer.lz4.Lz4Serialization;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CoreAutoConfiguration {
    @Bean
    public SpringContextUtil springContextUtil(){
        return new SpringContextUtil();
    }

    @Bean
    public Lz4Serialization lz4Serialization() {
        return new Lz4Serialization();
    }

}
