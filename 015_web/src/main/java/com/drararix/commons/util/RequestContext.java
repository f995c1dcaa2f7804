package com.drararix.commons.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The request the current thread serves, set by CookieInterceptor and cleared by ClearFilter.
 */
public class RequestContext {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static void setHttpServletRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static HttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }

    public static void clear() {
        REQUEST.remove();
    }
}
