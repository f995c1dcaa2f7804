/*
 * Spring AOP advice that logs calls to public methods of classes matched by name and package:
 * `*Controller`, `*Service` and `*Api`. For controller calls it first writes a JSON tracking line
 * to "statics_logger" when the MDC "uri" is a key of `DataCache.loggerMap`. It then stores a
 * class|method|args summary in `RequestInfo` and logs a longer line with URL, remote address,
 * headers (credentials masked) and parameters. Service calls get tracking keyed by fully qualified
 * class name and method, plus a short class|method line. API calls store `RequestInfo` but log
 * only for JDK proxy targets. Every advice except the tracking steps is skipped for entries in the
 * ignore set given to the constructor.
 */
package com.drararix.commons.logger.aop;

import com.drararix.commons.core.base.AbstractBase;
import com.drararix.commons.core.cache.DataCache;
import com.drararix.commons.request.RequestInfo;
import com.drararix.commons.user.WebUser;
import com.drararix.commons.util.JsonUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

@Aspect
public class LoggerAspect {

    private static final Logger logger = LoggerFactory.getLogger(LoggerAspect.class);

    /**
     * Separate logger for tracking events; `LoggerAutoConfiguration` uses a logger of the same
     * name as the values of `DataCache.loggerMap`.
     */
    private static final Logger statics_log = LoggerFactory.getLogger("statics_logger");

    /**
     * Separates top-level fields of a log line, so a line reads like "|Class|method|...".
     */
    private static final char FIELD_SEPARATOR = '|';
    /**
     * Separates header entries inside the single headers field, so they do not break the field
     * count.
     */
    private static final char KV_SEPARATOR = '`';
    /**
     * Written in place of a field that has no value, so every line keeps the same number of
     * fields.
     */
    private static final String FIELD_PLACEHOLDER = "-";

    /**
     * Maximum length of the joined argument JSON before it is cut in `getMethodInfo`; 3000 when
     * the property is absent.
     */
    @Value("${commons.log.args.standard-length:3000}")
    private Integer argStandardLength;

    /**
     * Entries of the form SimpleClassName#methodName; the package is not part of the key, and
     * overloaded methods share one key.
     */
    private Set<String> ignoreClassMethods;

    public LoggerAspect(Set<String> ignoreClassMethods) {
        this.ignoreClassMethods = ignoreClassMethods;
    }

    /**
     * 定义PointCut 切入点
     * controller包下面的所有public方法
     */
    @Pointcut("execution(public * com.drararix..controller..*Controller.*(..))")
    public void controllerAspect() {
    }

    /**
     * 定义PointCut 切入点
     * service包下面的所有public方法
     */
    @Pointcut("execution(public * com.drararix..service..*Service.*(..))")
    public void serviceAspect() {
    }

    /**
     * 定义PointCut 切入点
     * api包下面的所有public方法
     */
    @Pointcut("execution(public * com.drararix..api..*Api.*(..))")
    public void clientAspect() {
    }

    /**
     * 打印请求功能路径起半部分信息
     *
     * @param joinPoint
     */
    @Before("controllerAspect()")
    public void doBefore(JoinPoint joinPoint) {
        //统计埋点
        if (MapUtils.isNotEmpty(DataCache.loggerMap)) {
            // The URI is read from the MDC, not from the servlet request; if nothing put "uri"
            // into the MDC for this thread, no tracking line is written.
            String url = MDC.get("uri");
            if (!StringUtils.isEmpty(url) && DataCache.loggerMap.containsKey(url)) {
                if (statics_log.isInfoEnabled()) {
                    // Built by concatenation, so a missing cid prints as a bare null, e.g.
                    // {"micro":"/order/list","cid":null}.
                    statics_log.info("{\"micro\":\"" + url + "\",\"cid\":" + getCid(joinPoint) + "}");
                }
            }
        }


        //检测是否需要记入日志
        if (checkIgnoreClassMethods(joinPoint)) {
            // Ignoring happens after the tracking step above, so ignored methods can still produce
            // tracking lines.
            logger.debug("logger, ignore recored log");
            return;
        }

        // `RequestInfo` receives only the short class|method|args summary; the header and URL
        // detail goes to the log line below.
        RequestInfo.set(buildRequestInfo(joinPoint));

        if (logger.isInfoEnabled()) {
            logger.info(buildHeaderAndRequestInfo(joinPoint));
        }
    }

    /**
     * Prefers the logged-in user's cid; otherwise uses the first non-null argument that extends
     * `AbstractBase`; returns null when neither exists.
     */
    private Long getCid(JoinPoint joinPoint) {
        if (null != WebUser.getCurrentUser()) {
            return WebUser.getCurrentUser().getCid();
        }

        Object[] args = joinPoint.getArgs();

        if (null != args) {
            for (Object object : args) {
                if (null != object && object instanceof AbstractBase) {
                    AbstractBase base = (AbstractBase) object;
                    return base.getCid();
                }
            }
        }

        return null;
    }

    @Before("serviceAspect()")
    public void doBeforeWithService(JoinPoint joinPoint) {
        //统计埋点
        if (MapUtils.isNotEmpty(DataCache.loggerMap)) {

            // Tracking keys for services use the canonical (fully qualified) class name, e.g.
            // "com.example.OrderService#save". The ignore check uses the simple name instead.
            String clzName = joinPoint.getTarget().getClass().getCanonicalName();
            String methodName = joinPoint.getSignature().getName();
            String fullName = clzName + "#" + methodName;
            if (DataCache.loggerMap.containsKey(fullName)) {
                if (statics_log.isInfoEnabled()) {
                    WebUser webUser = WebUser.getCurrentUser();
                    Long cid = null;
                    if (null != webUser) {
                        cid = webUser.getCid();
                    }
                    // Unlike `getCid`, the cid here comes only from the current user, never from
                    // method arguments.
                    statics_log.info("{\"service\":\"" + fullName + "\",\"cid\":" + cid + "}");
                }
            }

        }

        //检测是否需要记入日志
        if (checkIgnoreClassMethods(joinPoint)) {
            logger.debug("logger, ignore recored log");
            return;
        }

        if (logger.isInfoEnabled()) {
            logger.info(buildSimpleLog(joinPoint));
        }
    }

    /**
     * Produces "|SimpleClassName|methodName" with no arguments; used for service calls and failure
     * lines.
     */
    private String buildSimpleLog(JoinPoint joinPoint) {
        return new StringBuffer().append(FIELD_SEPARATOR)
                .append(joinPoint.getTarget().getClass().getSimpleName())
                .append(FIELD_SEPARATOR)
                .append(joinPoint.getSignature().getName()).toString();
    }

    /**
     * Produces "|Class|method|args"; the args part is an empty string when serialization in
     * `getMethodInfo` fails.
     */
    private String buildRequestInfo(JoinPoint joinPoint) {
        StringBuilder sb = new StringBuilder();
        sb.append(FIELD_SEPARATOR)
                .append(joinPoint.getTarget().getClass().getSimpleName())
                .append(FIELD_SEPARATOR)
                .append(joinPoint.getSignature().getName());
        sb.append(FIELD_SEPARATOR).
                append(getMethodInfo(joinPoint));

        return sb.toString();
    }

    /**
     * Logs only the class and method at info level, not the exception; after-throwing advice does
     * not change the exception the caller receives.
     */
    @AfterThrowing(pointcut = "serviceAspect()", throwing = "e")
    public void doAfterThrowing(JoinPoint joinPoint, Throwable e) {
        //检测是否需要记入日志
        if (checkIgnoreClassMethods(joinPoint)) {
            logger.debug("logger, ignore recored log");
            return;
        }

        if (logger.isInfoEnabled()) {
            logger.info("doAfterThrowing:{}", buildSimpleLog(joinPoint));
        }
    }

    @Before("clientAspect()")
    public void doBeforeWithClient(JoinPoint joinPoint) {
        //检测是否需要记入日志
        if (checkIgnoreClassMethods(joinPoint)) {
            logger.debug("logger, ignore recored log");
            return;
        }

        String requestInfo = buildRequestInfo(joinPoint);
        RequestInfo.set(requestInfo);

        // `RequestInfo` is set for every non-ignored API call, but the line is logged only when
        // the target is a `java.lang.reflect.Proxy` instance.
        if (joinPoint.getTarget() instanceof Proxy && logger.isInfoEnabled()) {
            logger.info(requestInfo);
        }
    }

    @AfterThrowing(pointcut = "clientAspect()", throwing = "e")
    public void doAfterThrowingWithClient(JoinPoint joinPoint, Throwable e) {
        //检测是否需要记入日志
        if (checkIgnoreClassMethods(joinPoint)) {
            logger.debug("logger, ignore recored log");
            return;
        }

        if (joinPoint.getTarget() instanceof Proxy && logger.isInfoEnabled()) {
            logger.info("doAfterThrowingWithClient:{}", buildSimpleLog(joinPoint));
        }
    }

    /**
     * 获取请求方法的参数信息
     *
     * @param joinPoint
     * @return
     */
    private String getMethodInfo(JoinPoint joinPoint) {
        // Stays "" if serialization throws, so callers always get a string to append.
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            final Object[] args = joinPoint.getArgs();
            if (null != args) {
                for (Object object : args) {
                    // Skips null, multipart file and servlet request/response arguments; the rest
                    // are serialized to JSON and joined with commas.
                    if (null != object &&
                            !(object instanceof MultipartFile)
                            && !(object instanceof ServletRequest)
                            && !(object instanceof ServletResponse)) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(JsonUtil.toJson(object));
                    }
                }
            }

            // With the default 3000, a 5000-char text becomes its first 3000 chars plus "..."
            // (3003 in total). Because the test is >=, a text of exactly 3000 chars also gets
            // "..." appended. A warning with the MDC trace and span ids marks the cut.
            if (sb.length() >= argStandardLength) {
                result = sb.substring(0, argStandardLength) + "...";
                logger.warn("###aspect:longParams warning###traceid:{},span_id:{},clz:{},method:{}",
                        MDC.get("traceId"),
                        MDC.get("span_id"),
                        joinPoint.getTarget().getClass().getSimpleName(),
                        joinPoint.getSignature().getName());
            } else {
                result = sb.toString();
            }
        } catch (Exception e) {
            logger.error("getMethodInfo() err, msg:{}", ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * Matches on simple class name plus method name, so the same entry covers that method in any
     * package.
     */
    private boolean checkIgnoreClassMethods(JoinPoint joinPoint) {
        boolean isIgnore = false;

        String clzName = joinPoint.getTarget().getClass().getSimpleName();
        String methodName = joinPoint.getSignature().getName();
        if (ignoreClassMethods.contains(clzName + "#" + methodName)) {
            isIgnore = true;
        }

        return isIgnore;
    }


    /**
     * Masks Authorization, Proxy-Authorization and Cookie values, with names compared ignoring
     * case; all other header values are logged verbatim.
     */
    private static String headerValueForLog(String key, String value) {
        if (HttpHeaders.AUTHORIZATION.equalsIgnoreCase(key)
                || HttpHeaders.PROXY_AUTHORIZATION.equalsIgnoreCase(key)
                || HttpHeaders.COOKIE.equalsIgnoreCase(key)) {
            return "******";
        }
        return value;
    }

    /**
     * Layout with a request: |Class|method|URL|ip|headers|params. Without a request bound to the
     * thread: |Class|method|request is null|args.
     */
    private String buildHeaderAndRequestInfo(JoinPoint joinPoint) {
        StringBuilder sb = new StringBuilder();
        sb.append(FIELD_SEPARATOR)
                .append(joinPoint.getTarget().getClass().getSimpleName())
                .append(FIELD_SEPARATOR)
                .append(joinPoint.getSignature().getName());

        //request url
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (null != attributes) {
            HttpServletRequest request = attributes.getRequest();
            Map<String, Object> mcMap = new HashMap<>();
            sb.append(FIELD_SEPARATOR).append(request.getRequestURL().toString());

            //request remote addr
            String ip = request.getRemoteAddr();
            if (StringUtils.hasText(ip)) {
                sb.append(FIELD_SEPARATOR).append(ip);
            } else {
                sb.append(FIELD_SEPARATOR).append(FIELD_PLACEHOLDER);
            }

            //request client headers
            HttpHeaders headers = new ServletServerHttpRequest(request).getHeaders();
            // Each value of a multi-valued header is written as its own key=value pair, e.g.
            // Accept=a`Accept=b; different headers are also joined with the backtick.
            if (headers != null && headers.size() > 0) {
                sb.append(FIELD_SEPARATOR);
                int idx = 0;
                for (Map.Entry<String, List<String>> entrySet : headers.entrySet()) {
                    if (idx > 0) {
                        sb.append(KV_SEPARATOR);
                    }

                    String key = entrySet.getKey();
                    List<String> values = entrySet.getValue();
                    if (values != null && values.size() > 0) {
                        int valSize = values.size();
                        for (int i = 0; i < valSize; i++) {
                            if (i == 0) {
                                sb.append(key).append("=").append(headerValueForLog(key, values.get(i)));
                            } else {
                                sb.append(KV_SEPARATOR).append(key).append("=").append(headerValueForLog(key, values.get(i)));
                            }
                        }
                    }
                    idx++;
                }
            } else {
                sb.append(FIELD_SEPARATOR).append(FIELD_PLACEHOLDER);
            }

            //request params & method params
            String method = request.getMethod();
            // GET logs query parameters, with multiple values joined by commas: ?a=1&a=2 gives
            // {"params":{"a":"1,2"}}. Other methods log the method arguments, which may be
            // truncated.
            if (HttpMethod.GET.toString().equals(method)) {
                Map<String, String[]> paramsMap = request.getParameterMap();
                Map<String, String> pMap = new HashMap<>();
                for (String key : paramsMap.keySet()) {
                    pMap.put(key, String.join(",", paramsMap.get(key)));
                }
                if (pMap.size() > 0) {
                    mcMap.put("params", pMap);
                    sb.append(FIELD_SEPARATOR)
                            .append(JsonUtil.toJson(mcMap));
                } else {
                    sb.append(FIELD_SEPARATOR).append(FIELD_PLACEHOLDER);
                }
            } else {
                sb.append(FIELD_SEPARATOR).append(getMethodInfo(joinPoint));
            }
        } else {
            // Reached when no request attributes are bound to the current thread, so only the
            // method arguments can be logged.
            sb.append(FIELD_SEPARATOR).append("request is null");
            sb.append(FIELD_SEPARATOR).append(getMethodInfo(joinPoint));
        }
        return sb.toString();
    }
}
