/*
 * Registers the i18n read endpoint as a Spring bean so Spring Boot Actuator can discover it.
 */
package com.drararix.commons.message.autoconfiguration;

import com.drararix.commons.message.endpoint.I18nServiceEndPoint;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MessageAutoConfiguration {

    @Bean
    public I18nServiceEndPoint i18nServiceEndPoint(){
        return new I18nServiceEndPoint();
    }

}
