/*
 * Sets up the per-request logging context in MDC and logs the start and end of each request. The
 * context holds a trace id taken from the header or newly generated, plus uri, app name, calling
 * service, span and cid/eid. In finally it clears MDC and several thread-bound holders, so a
 * pooled thread carries nothing into its next request. URIs listed in filters skip the logging and
 * cleanup and go straight down the chain. Setters must be called before requests arrive, since
 * doFilter reads the fields without locking.
 */
package com.drararix.commons.web.filter;

import cn.hutool.core.util.IdUtil;

import com.drararix.commons.request.RequestInfo;
import com.drararix.commons.user.WebUser;
import com.drararix.commons.util.RequestContext;
import com.drararix.commons.util.StringUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestContextHolder;

public class ClearFilter implements Filter {

    private final static Logger logger = LoggerFactory.getLogger("req_log");
    private final static String TRACE_ID = "traceId";
    private final static String REQUEST_URI = "uri";
    private final static String SERVER_NAME = "service_name";
    private final static String HOSTNAME = "hostname";
    private final static String P_SERVER_NAME = "p_service_name";
    private final static String TRACE_CID = "trace_cid";
    private final static String TRACE_EID = "trace_eid";
    private final static String SPAN_ID = "span_id";
    private String appName;
    /**
     * Matched exactly against getRequestURI with no patterns; the empty default bypasses nothing.
     */
    private Set<String> filters = new HashSet<>();
    /**
     * Threshold in milliseconds; at the default 0 every request logs the full end line, since any
     * duration is at least 0.
     */
    private long standardDuration;

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain)
            throws IOException, ServletException {
        // Clears values left on this thread by an earlier request before any are set.
        MDC.clear();
        final HttpServletRequest httpServletRequest = (HttpServletRequest) req;
        if (!filters.contains(httpServletRequest.getRequestURI())) {
            long start = System.currentTimeMillis();
            try {
                // 有 traceId 用上一层传过来的，否则新生成
                String traceId = httpServletRequest.getHeader(TRACE_ID);
                if (StringUtils.isBlank(traceId)) {
                    // A blank or missing header gets a new id from hutool, so downstream calls can
                    // reuse it through the same header.
                    MDC.put(TRACE_ID, IdUtil.objectId());
                } else {
                    MDC.put(TRACE_ID, traceId);
                }
                MDC.put(REQUEST_URI, httpServletRequest.getRequestURI());
                MDC.put(SERVER_NAME, appName);
                MDC.put(P_SERVER_NAME, httpServletRequest.getHeader(P_SERVER_NAME));
                // The span id is the current time in milliseconds and is never read from a header.
                MDC.put(SPAN_ID, String.valueOf(System.currentTimeMillis()));
                String cid = httpServletRequest.getHeader(TRACE_CID);
                String eid = httpServletRequest.getHeader(TRACE_EID);
                // The MDC keys cid and eid differ from the trace_cid and trace_eid header names
                // they come from.
                MDC.put("cid", cid);
                MDC.put("eid", eid);
                logger.info("request start,ip:{}, url:{}", httpServletRequest.getRemoteAddr(), httpServletRequest.getRequestURL());
                chain.doFilter(req, resp);
            } catch (Exception e) {
                logger.error(ExceptionUtils.getStackTrace(e));
                // Java's precise rethrow lets e be thrown here as the IOException,
                // ServletException or unchecked exception it really is.
                throw e;
            } finally {
                // E.g. with standardDuration 500, a 120 ms request logs only "request end." and a
                // 600 ms one logs ip, url and 600ms.
                long du = System.currentTimeMillis() - start;
                if (du >= standardDuration) {
                    logger.info("request end,ip:{}, url:{}, duration: {}ms", httpServletRequest.getRemoteAddr(),
                            httpServletRequest.getRequestURL(), du);
                } else {
                    logger.info("request end.");
                }
                // Runs even when the chain throws; RequestInfo is set to an empty string rather
                // than null.
                MDC.clear();
                RequestContextHolder.resetRequestAttributes();
                WebUser.resetWebUser();
                LocaleContextHolder.resetLocaleContext();
                RequestInfo.set("");
                RequestContext.clear();
            }
        } else {
            // Bypassed URIs still had MDC cleared above but get no logging or cleanup afterwards.
            chain.doFilter(req, resp);
        }
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setFilters(Set<String> filters) {
        this.filters = filters;
    }

    public void setStandardDuration(long standardDuration) {
        this.standardDuration = standardDuration;
    }

    /**
     * URL-decodes X-Auth-User and splits on ; and =, e.g. "a=1;b=;=x" gives a to 1 and b to "",
     * skipping the blank key; on a decode error the map built so far is returned.
     */
    private HashMap<String, String> getInfosFromHeader(HttpServletRequest httpServletRequest) {
        String userInfo = httpServletRequest.getHeader("X-Auth-User");
        HashMap<String, String> infoMap = new HashMap<>();
        if (StringUtil.isNotBlank(userInfo)) {
            try {
                userInfo = URLDecoder.decode(userInfo, "UTF-8");
                String[] arr = userInfo.split(";");
                for (String s : arr) {
                    String[] innerArr = s.split("=");
                    if (StringUtil.isNotBlank(innerArr[0])) {
                        infoMap.put(innerArr[0], innerArr.length > 1 && StringUtil.isNotBlank(innerArr[1]) ? innerArr[1] : "");
                    }
                }
            } catch (Exception e) {
                logger.error(ExceptionUtils.getStackTrace(e));
            }
        }
        return infoMap;
    }
}
