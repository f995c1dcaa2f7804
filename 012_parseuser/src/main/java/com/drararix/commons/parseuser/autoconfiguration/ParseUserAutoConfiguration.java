/*
 * Registers ParseUserAspect as a Spring bean so that its before-advice applies to matching
 * controller methods.
 */
package com.drararix.commons.parseuser.autoconfiguration;

import com.drararix.commons.parseuser.aop.ParseUserAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ParseUserAutoConfiguration {
    @Bean
    public ParseUserAspect parseUserAspect() {
        return new ParseUserAspect();
    }
}
