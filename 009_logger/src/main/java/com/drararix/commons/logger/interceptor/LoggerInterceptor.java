/*
 * Spring MVC interceptor that fills the SLF4J MDC with per-request tracing fields, logs one line
 * when a request starts and one when it ends, and then clears the MDC. preHandle sets the trace
 * id, URI, service name, host name and fields about the caller. The request attribute requestTime
 * carries the start time across to afterCompletion, which logs the elapsed milliseconds. The MDC
 * is bound to the thread, so values set in preHandle reach afterCompletion only when both run on
 * the same thread.
 */
package com.drararix.commons.logger.interceptor;

import cn.hutool.core.util.IdUtil;

import com.drararix.commons.interceptor.BaseInterceptor;
import com.drararix.commons.logger.config.HostNameConfig;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.servlet.ModelAndView;

@Aspect
public class LoggerInterceptor extends BaseInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(LoggerInterceptor.class);

    private static final String TRACE_ID = "traceId";
    private static final String REQUEST_TIME = "requestTime";

    private static final String REQUEST_URI = "uri";
    private static final String REQUEST_START = "start";
    private static final String REQUEST_DU = "du";

    private static final String SORT_NO = "sort_no";
    private static final String SERVER_NAME = "service_name";
    private static final String HOSTNAME = "hostname";

    private static final String P_REQUEST_URI = "p_uri";
    private static final String P_SERVER_NAME = "p_service_name";
    private static final String P_HOSTNAME = "p_hostname";

    @Value("${spring.application.name}")
    private String applicationName;


    /**
     * controller调用前执行
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Default sequence number, replaced below by the caller's sort_no header whenever the
        // request has any headers.
        MDC.put(SORT_NO, "1");
        request.setAttribute(REQUEST_TIME, System.currentTimeMillis());
        String traceId = request.getHeader(TRACE_ID);
        if (StringUtils.isBlank(traceId)) {
            MDC.put(TRACE_ID, IdUtil.objectId());
            Map<String, String> map = MDC.getCopyOfContextMap();
            MDC.setContextMap(map);
        } else {
            MDC.put(TRACE_ID, traceId);
            Map<String, String> map = MDC.getCopyOfContextMap();
            MDC.setContextMap(map);
        }
        // The start marker is in the MDC only for the opening log line below and is removed right
        // after it.
        MDC.put(REQUEST_START, REQUEST_START);
        MDC.put(REQUEST_URI, request.getRequestURI());
        MDC.put(SERVER_NAME, applicationName);
        MDC.put(HOSTNAME, HostNameConfig.getHostName());

        // The p_ headers name the calling request's uri, service and host. sort_no continues the
        // caller's sequence: a header of 7 gives 7, and a missing or non-numeric one gives 1.
        HttpHeaders headers = new ServletServerHttpRequest(request).getHeaders();
        if (headers != null && headers.size() > 0) {
            MDC.put(P_REQUEST_URI, headers.getFirst(P_REQUEST_URI));
            MDC.put(P_SERVER_NAME, headers.getFirst(P_SERVER_NAME));
            MDC.put(P_HOSTNAME, headers.getFirst(P_HOSTNAME));
            MDC.put(SORT_NO, Integer.toString(NumberUtils.toInt(headers.getFirst(SORT_NO), 1)));
        }
        logger.info("request start, url{}", request.getRequestURL());
        // These fields are dropped so that later lines of this request carry only its own fields.
        MDC.remove(REQUEST_START);
        MDC.remove(P_REQUEST_URI);
        MDC.remove(P_SERVER_NAME);
        MDC.remove(P_HOSTNAME);
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    /**
     * controller调用后执行
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // The start key is reused with the value end so the closing line can be told apart from
        // the opening one.
        MDC.put(REQUEST_START, "end");
        Object startTime = request.getAttribute(REQUEST_TIME);
        if (startTime != null && StringUtils.isNotBlank(startTime.toString())) {
            // Example: a start of 1000 and an end of 1250 give du 250, which goes into the MDC and
            // into the message.
            long start = Long.parseLong(startTime.toString());
            long end = System.currentTimeMillis();
            long du = end - start;
            MDC.put(REQUEST_DU, Long.toString(du));
            logger.info("request end,url:{}, duration: {}ms", request.getRequestURL(), du);
        } else {
            logger.info("request end,url:{}", request.getRequestURL());
        }
        // Clears all keys so the next request on this thread starts with an empty MDC.
        MDC.clear();
    }
}
