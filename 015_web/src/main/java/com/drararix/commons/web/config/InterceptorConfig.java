package com.drararix.commons.web.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * commons.web.interceptor.url: the path patterns CookieInterceptor covers; unset, it is not
 * registered.
 */
@Configuration
@ConfigurationProperties("commons.web.interceptor")
public class InterceptorConfig {

    private List<String> url;

    public List<String> getUrl() {
        return url;
    }

    public void setUrl(List<String> url) {
        this.url = url;
    }
}
