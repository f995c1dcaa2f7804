/*
 * Holds an interceptor's registration settings as plain properties: included path patterns,
 * excluded patterns and order. The HandlerInterceptor callbacks are left to subclasses or to the
 * interface defaults.
 */
package com.drararix.commons.interceptor;

import java.util.List;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * An interceptor WebConfig registers on the paths in url, minus excludeUrl; lower order runs
 * earlier.
 */
public abstract class BaseInterceptor implements HandlerInterceptor {

    private List<String> url;

    private List<String> excludeUrl;

    /**
     * Integer rather than int, so an unset order stays null.
     */
    private Integer order;

    public List<String> getUrl() {
        return url;
    }

    public void setUrl(List<String> url) {
        this.url = url;
    }

    public List<String> getExcludeUrl() {
        return excludeUrl;
    }

    public void setExcludeUrl(List<String> excludeUrl) {
        this.excludeUrl = excludeUrl;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
