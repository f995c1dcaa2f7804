/*
 * Reads per-request context: the current locale as a string and a trace ID kept in the SLF4J MDC.
 */
package com.drararix.commons.core.util;

import cn.hutool.core.util.IdUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;

public class EnvUtil {

    /**
     * Gives strings such as "en_US", falling back to "zh_CN" when no locale is found.
     */
    public static String getCurrentLanguage() {
        Locale local = LocaleContextHolder.getLocale();
        if (local == null) {
            return "zh_CN";
        }
        return local.toString();
    }

    /**
     * Reuses the thread's MDC trace ID or creates one when blank, then stores it so later log
     * lines on this thread share it.
     */
    public static String getCurrentTraceId() {
        String traceId = MDC.get("traceId");
        if (StringUtils.isBlank(traceId)) {
            traceId = IdUtil.objectId();
        }
        MDC.put("traceId", traceId);
        return traceId;
    }

}
