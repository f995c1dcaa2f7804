package com.drararix.commons.core.util;

import cn.hutool.core.util.IdUtil;

import com.drararix.commons.core.cons.EnvCons;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;

public class EnvUtil {

    public static String getCurrentLanguage() {
        Locale local = LocaleContextHolder.getLocale();
        if (local == null) {
            // Used when no locale is bound; otherwise Locale.toString, e.g. "en_US".
            return EnvCons.DEFAULT_LANGUANGE;
        }
        return local.toString();
    }

    public static String getCurrentTraceId() {
        String traceId = MDC.get(EnvCons.TRACE_ID);
        if (StringUtils.isBlank(traceId)) {
            // Stored in the thread-bound MDC so later calls and log lines reuse this id.
            traceId = IdUtil.objectId();
        }
        MDC.put(EnvCons.TRACE_ID, traceId);
        return traceId;
    }

}
