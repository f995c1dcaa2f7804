/*
 * Moves per-thread context from a request thread to a pool worker. The clone methods run on the
 * submitting thread and build copies of the request attributes, locale context and WebUser.
 * setThreadContext sets these copies on the worker, and clearThreadContext resets every holder
 * after the task. Request copying is tied to Tomcat's connector classes and reaches the wrapped
 * request through reflection. printData only logs what the worker currently holds, and it does
 * nothing unless debug logging is on.
 */
package com.drararix.commons.task.executor;

import cn.hutool.core.util.ReflectUtil;

import com.drararix.commons.user.WebUser;

import java.util.Enumeration;
import java.util.Map;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.RequestFacade;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.i18n.SimpleLocaleContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 功能描述：线程数据转移方法 <br>
 */
public class ThreadTransfer {

    private static final Logger log = LoggerFactory.getLogger(ThreadTransfer.class);


    /**
     * 将请求头和请求域属性复制到新的请求对象中，供子线程使用
     */
    public static RequestAttributes cloneRequestAttributes(RequestAttributes requestAttributes) {
        // Stays null, and null is returned, when the source is not a Tomcat Request behind a
        // RequestFacade or when a step throws before it is assigned.
        ServletRequestAttributes attributes = null;
        if (null == requestAttributes)
            return null;
        try {
            // The new Request is built without a connector and only holds the copied headers and
            // attributes.
            Request request = new Request(null);
            request.getSession(true);
            org.apache.coyote.Request coyoteRequest = new org.apache.coyote.Request();
            ((ServletRequestAttributes) requestAttributes).getRequest().getHeaderNames();
            RequestFacade sourceRequest = (RequestFacade) ((ServletRequestAttributes) requestAttributes).getRequest();
            // RequestFacade keeps the connector Request in a non-public field named request, so it
            // is read here by reflection.
            Object sourceTRequest = ReflectUtil.getFieldValue(sourceRequest, "request");
            if (null != sourceTRequest && sourceTRequest instanceof Request) {
                // duplicate copies every header name and value into the new MimeHeaders, so the
                // worker's request reads its own header set instead of the source request's.
                coyoteRequest.getMimeHeaders().duplicate(((Request) sourceTRequest).getCoyoteRequest().getMimeHeaders());
                request.setCoyoteRequest(coyoteRequest);
                RequestFacade requestFacade = new RequestFacade(request);
                attributes = new ServletRequestAttributes(requestFacade, null);
                // Request-scope attributes are copied by name, but each value is the same object
                // as in the source request, not a copy.
                if (requestAttributes.getAttributeNames(RequestAttributes.SCOPE_REQUEST).length > 0) {
                    for (String name : requestAttributes.getAttributeNames(RequestAttributes.SCOPE_REQUEST)) {
                        attributes.setAttribute(name, requestAttributes.getAttribute(name, RequestAttributes.SCOPE_REQUEST), RequestAttributes.SCOPE_REQUEST);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged rather than thrown, so submitting a task never fails here;
            // attributes is returned as far as it was built.
            log.error(e.getMessage(), e);
        }
        return attributes;
    }


    /**
     * Serializes and then deserializes the user to make a deep copy, which fails if anything
     * WebUser references cannot be serialized; null stays null.
     */
    public static WebUser cloneWebUser(WebUser webUser) {
        if (null != webUser) {
            return SerializationUtils.clone(webUser);
        }
        return null;
    }

    /**
     * 浅克隆
     */
    public static LocaleContext cloneLocalContext(LocaleContext localeContext) {
        // Only the Locale is carried over: any time zone or other data in a richer LocaleContext
        // is dropped, and the Locale object itself is shared.
        if (null != localeContext) {
            return new SimpleLocaleContext(localeContext.getLocale());
        }
        return null;
    }


    public static void clearThreadContext() {
        // Logging runs before the resets so that it shows the context the finished task ran with.
        printData();
        log.debug("clearThreadContext thread name:" + Thread.currentThread().getName());
        // Called from the finally blocks in CustomizeThreadPool, so every holder is reset after
        // both normal and failed tasks.
        RequestContextHolder.resetRequestAttributes();
        LocaleContextHolder.resetLocaleContext();
        MDC.clear();
        WebUser.resetWebUser();
    }


    public static void printData() {
        if (log.isDebugEnabled()) {
            log.debug("printData:");
            try {
                RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
                if (null != requestAttributes) {
                    // Reads the headers of whatever request is bound now; on a worker this is the
                    // copy built by cloneRequestAttributes.
                    Enumeration<String> heads = ((ServletRequestAttributes) requestAttributes).getRequest().getHeaderNames();
                    while (heads.hasMoreElements()) {
                        String head = heads.nextElement();
                        String val = ((ServletRequestAttributes) requestAttributes).getRequest().getHeader(head);
                        log.debug("copy head info: " + head + " value " + val);
                    }
                }

                if (null != WebUser.getCurrentUser()) {
                    log.debug(WebUser.getCurrentUser().toString());
                }

                if (null != LocaleContextHolder.getLocaleContext()) {
                    log.debug(LocaleContextHolder.getLocaleContext().getLocale().toString());
                }

            } catch (Exception e) {
                // Caught here so that a failure while printing, such as a failed cast of a
                // non-servlet RequestAttributes, cannot stop clearThreadContext from resetting the
                // holders.
                log.error(e.getMessage(), e);
            }
        }
    }


    /**
     * Given null, the Spring holders and the MDC are reset rather than left with the previous value.
     */
    public static void setThreadContext(RequestAttributes attributes, Map<String, String> previous, LocaleContext localeContext, WebUser webUser) {
        // Must run on the worker before the task body, because each holder set here is per thread.
        RequestContextHolder.setRequestAttributes(attributes);
        if (previous == null) {
            MDC.clear();
        } else {
            // setContextMap replaces the whole MDC map instead of merging into it, so no keys left
            // on the worker remain.
            MDC.setContextMap(previous);
        }
        LocaleContextHolder.setLocaleContext(localeContext);
        WebUser.setCurrentUser(webUser);
    }
}
