/*
 * Resolves each request's locale before its handler runs and stores it on the thread in
 * LocaleContextHolder, where I18nService's locale-less lookups read it. The Client-Language header
 * is used first, then the lang_code cookie, then defaultLanguage. Any parsing failure keeps the
 * locale the thread already holds. The request is also placed in RequestContext, and handling
 * always continues.
 */
package com.drararix.commons.web.interceptor;

import com.drararix.commons.cookie.CookieNameEnum;
import com.drararix.commons.interceptor.BaseInterceptor;
import com.drararix.commons.util.CookieUitl;
import com.drararix.commons.util.RequestContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class CookieInterceptor extends BaseInterceptor {

    private static final Logger log = LoggerFactory.getLogger(CookieInterceptor.class);

    private static final String CLIENT_LANGUAGE = "Client-Language";

    /**
     * Consulted only when the header is blank and the cookie yields no locale.
     */
    private String defaultLanguage;


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        RequestContext.setHttpServletRequest(request);
        Locale locale;
        String clientLanguage = request.getHeader(CLIENT_LANGUAGE);
        if (log.isDebugEnabled()){
            log.debug("request language is {}",clientLanguage);
        }
        try {
            if (StringUtils.isBlank(clientLanguage)) {
                // no header: fall back to the language cookie, then to the configured default
                clientLanguage = CookieUitl.getValueByName(CookieNameEnum.lang_code.getCookieName(), request);
                // A missing cookie gives null, which LocaleUtils maps to a null locale and so to
                // the default below; a badly formed value throws IllegalArgumentException and
                // reaches the catch instead.
                locale = LocaleUtils.toLocale(clientLanguage);
                if (locale == null) {
                    locale = LocaleUtils.toLocale(defaultLanguage);
                }
            } else {
                // A value such as "en_US" becomes Locale("en", "US").
                locale = LocaleUtils.toLocale(clientLanguage);
            }
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            locale = LocaleContextHolder.getLocale();
        }
        // The true flag makes the locale inheritable by child threads; if both cookie and default
        // are absent the locale is null and the holder is reset instead.
        LocaleContextHolder.setLocale(locale,true);

        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }
}
