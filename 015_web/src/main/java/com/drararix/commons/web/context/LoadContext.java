/*
 * Sets per-thread context from an AbstractBase, a WtHeader or Kafka message headers, and each path
 * picks a Locale for LocaleContextHolder. The WtHeader and Kafka paths also put a trace id into
 * the SLF4J MDC under "traceId". The "WithUser" variants also build a WebUser from the
 * AbstractBase and make it the current user. The static defaultLanguage is the fallback locale on
 * every path, so setDefaultLanguage must run before any load call. loadHeader works the other way,
 * copying the current servlet request's headers into outgoing HttpHeaders.
 */
package com.drararix.commons.web.context;

import cn.hutool.core.collection.ConcurrentHashSet;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.IdUtil;

import com.drararix.commons.core.base.AbstractBase;
import com.drararix.commons.core.header.WtHeader;
import com.drararix.commons.user.WebUser;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpHeaders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class LoadContext {

    /**
     * The name is stored lower-cased because loadHeader compares lower-cased request header names;
     * the set is static, so every instance adds to the same set and repeated adds leave one entry.
     */
    public LoadContext() {
        // 复制请求头时不复制 content-length
        filterName.add(HttpHeaders.CONTENT_LENGTH.toLowerCase());
    }

    private static Logger logger = LoggerFactory.getLogger(LoadContext.class);
    private final static String X_AUTH_USER = "X-Auth-User";
    private final static String TRACE_ID = "traceId";

    /**
     * A language tag parsed by LocaleUtils.toLocale, such as "en_US"; it is shared by all
     * instances and threads.
     */
    public static String defaultLanguage;
    /**
     * Lower-case header names that loadHeader leaves out; it is a concurrent set because it is
     * static and read from many request threads.
     */
    static Set<String> filterName = new ConcurrentHashSet();


    /**
     * Writes the static field, so the last call wins for the whole JVM.
     */
    public void setDefaultLanguage(String defaultLanguage) {
        LoadContext.defaultLanguage = defaultLanguage;
    }

    /**
     * 加载上下文
     *
     * @param abstractBase
     */
    public void loadContext(AbstractBase abstractBase) {
        setContext(abstractBase);
    }

    /**
     * 加载上下文
     *
     * @param abstractBase
     */
    public void loadContextWithUser(AbstractBase abstractBase) {
        setContextWithUser(abstractBase);
    }

    /**
     * 加载kafka消息 链路
     *
     * @param headers
     */
    public void loadContext(Iterable<Header> headers) {
        // A null header list goes to the else branch, which also gives a fresh trace id and the
        // default locale.
        if (headers != null) {
            //消息头里没有链路或用户信息时，用新链路和默认语言，不沿用线程上一条消息的
            MDC.put(TRACE_ID, IdUtil.objectId());
            LocaleContextHolder.setLocale(LocaleUtils.toLocale(defaultLanguage), true);
            // Headers are applied in order, so if a key repeats, its last occurrence wins.
            headers.forEach(h -> {
                if (TRACE_ID.equals(h.key())) {
                    String traceId = "";
                    if (h.value() != null) {
                        // Header values are raw bytes; a null value counts as empty, and a blank
                        // trace id is replaced with a newly generated id.
                        traceId = new String(h.value(), CharsetUtil.CHARSET_UTF_8);
                    }
                    if (StringUtils.isBlank(traceId)) {
                        traceId = IdUtil.objectId();
                    }
                    MDC.put(TRACE_ID, traceId);
                } else if (X_AUTH_USER.equals(h.key())) {
                    Locale locale = null;
                    String userInfo = "";
                    if (h.value() != null) {
                        userInfo = new String(h.value(), CharsetUtil.CHARSET_UTF_8);
                    }
                    if (StringUtils.isNotBlank(userInfo)) {
                        try {
                            // The user header is URL-encoded text of semicolon-separated key=value
                            // pairs; for example "language=en_US;x=1" gives the pairs
                            // language/en_US and x/1, and the language pair sets Locale en_US.
                            userInfo = URLDecoder.decode(userInfo, "UTF-8");
                            String[] arr = userInfo.split(";");
                            for (String s : arr) {
                                String[] innerArr = s.split("=");
                                // A pair with no '=' or an empty value splits to length 1 and is
                                // skipped; for a value that contains '=', only the text before the
                                // second '=' is used.
                                if ("language".equals(innerArr[0]) && innerArr.length > 1) {
                                    locale = LocaleUtils.toLocale(innerArr[1]);
                                }
                                if ("timeZone".equals(innerArr[0])) {

                                }
                            }
                        } catch (Exception e) {
                            logger.error(ExceptionUtils.getStackTrace(e));
                        }
                    }
                    if (locale == null) {
                        //未传语言时使用默认语言
                        locale = LocaleUtils.toLocale(defaultLanguage);
                    }
                    // The true flag makes the locale inheritable by child threads, unlike the
                    // locale set in setContext.
                    LocaleContextHolder.setLocale(locale, true);
                }
            });
        } else {
            //设置链路信息
            MDC.put(TRACE_ID, IdUtil.objectId());
            LocaleContextHolder.setLocale(LocaleUtils.toLocale(defaultLanguage), true);
        }
    }


    /**
     * wtHeader must be non-null; the locale comes from its AbstractBase as in setContext, then the
     * header's trace id, or a new one, goes into the MDC.
     */
    public void loadContext(WtHeader wtHeader) {
        AbstractBase abstractBase = wtHeader.getAbstractBase();
        setContext(abstractBase);
        Optional<String> optional = wtHeader.getTraceId();
        if (optional.isPresent()) {
            MDC.put(TRACE_ID, optional.get());
        } else {
            MDC.put(TRACE_ID, IdUtil.objectId());
        }

    }


    /**
     * Same as loadContext(WtHeader), but also registers a WebUser built from the header's
     * AbstractBase.
     */
    public void loadContextWithUser(WtHeader wtHeader) {
        AbstractBase abstractBase = wtHeader.getAbstractBase();
        setContextWithUser(abstractBase);
        Optional<String> optional = wtHeader.getTraceId();
        if (optional.isPresent()) {
            MDC.put(TRACE_ID, optional.get());
        } else {
            MDC.put(TRACE_ID, IdUtil.objectId());
        }

    }

    public void loadHeader(HttpHeaders head) {
        // Outside a servlet request thread there are no request attributes, and nothing is copied.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            logger.info("request attributes is null!");
        } else {

            HttpServletRequest request = attributes.getRequest();
            Enumeration<String> names = request.getHeaderNames();
            if (names != null) {
                while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    // Names are compared lower-cased, so Content-Length in any letter case is
                    // skipped once a LoadContext has been constructed.
                    if (filterName.contains(name.toLowerCase())) {
                        continue;
                    }
                    // getHeader returns only the first value of a repeated header, so later values
                    // are not copied.
                    String value = request.getHeader(name);
                    head.add(name, value);
                }
            }
        }
    }


    /**
     * Uses the operator's language when it is non-blank, otherwise defaultLanguage, which also
     * covers a null abstractBase; the locale is not inheritable and no trace id is touched.
     */
    private void setContext(AbstractBase abstractBase) {
        Locale locale = null;
        if (abstractBase != null) {
            if (StringUtils.isNotBlank(abstractBase.getOperatorLanguage())) {
                locale = LocaleUtils.toLocale(abstractBase.getOperatorLanguage());
            } else {

                locale = LocaleUtils.toLocale(defaultLanguage);
            }
        } else {
            locale = LocaleUtils.toLocale(defaultLanguage);
        }
        LocaleContextHolder.setLocale(locale);

    }

    private void setContextWithUser(AbstractBase abstractBase) {
        Locale locale = null;
        if (abstractBase != null) {
            // The user is built only for a non-null abstractBase; with null, no current user is
            // set here.
            WebUser webUser = new WebUser();
            webUser.setUid(abstractBase.getOperatorUid());
            webUser.setLanguage(abstractBase.getOperatorLanguage());
            webUser.setEid(abstractBase.getOperatorEid());
            webUser.setCid(abstractBase.getCid());
            webUser.setName(abstractBase.getOperator());
            webUser.setTimeZone(abstractBase.getOperatorTimeZone());
            WebUser.setCurrentUser(webUser);
            if (StringUtils.isNotBlank(abstractBase.getOperatorLanguage())) {
                locale = LocaleUtils.toLocale(abstractBase.getOperatorLanguage());
            } else {
                locale = LocaleUtils.toLocale(defaultLanguage);
            }
        } else {
            locale = LocaleUtils.toLocale(defaultLanguage);
        }
        LocaleContextHolder.setLocale(locale);

    }


}
