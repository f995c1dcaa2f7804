/*
 * Before each matching controller method runs, this aspect rebuilds the current WebUser and
 * AoneWebUser for the call, and the @Order(-1) gives it an early place among other aspects. It
 * takes the user from gateway headers: X-Auth-User is URL-decoded and split into
 * semicolon-separated key=value pairs. If there is no request, or the header is blank, it builds
 * the user from the first AbstractBase argument instead. When the header is present, it also
 * copies the parsed cid and operator fields back into that argument. The webUserDisabled flag only
 * stops the current user from being set.
 */
package com.drararix.commons.parseuser.aop;

import com.drararix.commons.core.base.AbstractBase;
import com.drararix.commons.user.AoneWebUser;
import com.drararix.commons.user.WebUser;
import com.drararix.commons.util.StringUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @Description: 用于解析从网关过来的webUser用户信息
 */
@Order(-1)
@Aspect
public class ParseUserAspect {
    private static final Logger logger = LoggerFactory.getLogger(ParseUserAspect.class);
    /**
     * This header name also serves as the request attribute key that marks a request as already
     * seen from the gateway.
     */
    private static final String REQUEST_SOURCE = "X-Source";
    private static final String ROUTE_TAG = "X-Route-Tag";
    @Value("${spring.application.name")
    private String applicationName;
    /**
     * When true, no current WebUser is set, but AbstractBase arguments are still filled from
     * X-Auth-User.
     */
    @Value("${common.webUser.disabled:false}")
    private boolean webUserDisabled;

    /**
     * Matches public methods of classes whose simple name ends in "Controller", inside any
     * controller package under com.drararix.
     */
    @Pointcut("execution(public * com.drararix..controller..*Controller.*(..))")
    public void controllerAspect() {

    }

    @Before("controllerAspect()")
    public void doBefore(JoinPoint joinPoint) {
        ServletRequestAttributes attributes = null;
        boolean isFromGateway = false;
        //模版参数请求
        AbstractBase abstractBase = null;
        Object[] paramsArray = joinPoint.getArgs();
        // Only the first AbstractBase argument is used; any later ones are left untouched.
        for (Object o : paramsArray) {
            if (o instanceof AbstractBase) {
                abstractBase = (AbstractBase) o;
                break;
            }
        }
        //重置
        WebUser.resetWebUser();
        AoneWebUser.init();
        // The result is null when no request is bound to the thread, for example when a controller
        // is called directly rather than through the web layer.
        attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("request attributes is null!");
            }
            //根据参数中的信息构建webUser
            if (abstractBase != null && abstractBase.getCid() != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("abstractBase cid not null, {}", abstractBase.getCid());
                }
                WebUser webUser = new WebUser();
                webUser.setOperator(abstractBase.getOperator());
                webUser.setTimeZone(abstractBase.getOperatorTimeZone());
                webUser.setCid(abstractBase.getCid());
                webUser.setEid(abstractBase.getOperatorEid());
                webUser.setLanguage(abstractBase.getOperatorLanguage());
                webUser.setUid(abstractBase.getOperatorUid());
                if (!webUserDisabled) {
                    WebUser.setCurrentUser(webUser);
                }
            }
            // Without a request there are no headers, so AoneWebUser stays as init left it.
            return;
        }
        HttpServletRequest request = attributes.getRequest();
        String source = request.getHeader(REQUEST_SOURCE);
        //来自网关的请求只在首次经过时标记为网关来源
        if (StringUtils.isNotBlank(source) && source.equals("gateway")) {
            Object obj = request.getAttribute(REQUEST_SOURCE);
            if(obj == null) {
                isFromGateway = true;
                request.setAttribute(REQUEST_SOURCE, 1);
            }
        }

        String aoneCid = request.getHeader("X-AONE-CID");
        String aoneBid = request.getHeader("X-AONE-BID");
        String aoneName = request.getHeader("X-AONE-NAME");
        AoneWebUser aoneWebUser = AoneWebUser.getCurrentAoneUser();
        // The bid is set even when the header is absent, which leaves it null.
        aoneWebUser.setBid(aoneBid);
        if (StringUtils.isNotBlank(aoneCid)) {
            // An unparsable cid is ignored, so the cid keeps whatever value init gave it.
            try {
                aoneWebUser.setCid(Long.parseLong(aoneCid));
            } catch (Exception e) {
                //ignore
            }
        }
        // A missing header makes decode throw, and the catch then stores the raw value, which is
        // null. A value that cannot be decoded is also stored raw.
        try {
            aoneWebUser.setName(URLDecoder.decode(aoneName, "UTF-8"));
        } catch (Exception e) {
            aoneWebUser.setName(aoneName);
        }

        //routeTag
        String routeTag = request.getHeader(ROUTE_TAG);

        String userInfo = request.getHeader("X-Auth-User");
        if (StringUtil.isNotBlank(userInfo)) {
            try {
                // If decoding fails, the error is logged and the raw header text is still parsed
                // below.
                userInfo = URLDecoder.decode(userInfo, "UTF-8");
                if (logger.isDebugEnabled()) {
                    //不在日志中输出token
                    logger.debug("userInfo: {}", userInfo.replaceAll("token=[^;]*", "token=***"));
                }
            } catch (Exception e) {
                logger.error(ExceptionUtils.getStackTrace(e));
            }
            // For example, "cid=12;uid=34;language=en" gives cid 12L, uid 34L and language "en".
            String[] arr = userInfo.split(";");
            WebUser webUser = new WebUser();
            for (String s : arr) {
                // The limit of 2 keeps any later '=' inside the value, so "token=a=b" gives "a=b".
                // Items with no '=' are skipped, and unknown keys are ignored.
                String[] innerArr = s.split("=", 2);
                if (innerArr.length >= 2) {
                    if ("cid".equals(innerArr[0])) {
                        // A blank value gives null. A non-numeric cid, uid or eid throws
                        // NumberFormatException, which is not caught in this method.
                        webUser.setCid(StringUtil.isNotBlank(innerArr[1]) ? Long.valueOf(innerArr[1]) : null);
                    } else if ("uid".equals(innerArr[0])) {
                        webUser.setUid(StringUtil.isNotBlank(innerArr[1]) ? Long.valueOf(innerArr[1]) : null);
                    } else if ("eid".equals(innerArr[0])) {
                        webUser.setEid(StringUtil.isNotBlank(innerArr[1]) ? Integer.valueOf(innerArr[1]) : null);
                    } else if ("language".equals(innerArr[0])) {
                        webUser.setLanguage(innerArr[1]);
                    } else if ("timeZone".equals(innerArr[0])) {
                        webUser.setTimeZone(StringUtils.trim(innerArr[1]));
                    } else if ("operator".equals(innerArr[0])) {
                        webUser.setOperator(StringUtils.trim(innerArr[1]));
                    } else if ("name".equals(innerArr[0])) {
                        webUser.setName(StringUtils.trim(innerArr[1]));
                    } else if ("avatar".equals(innerArr[0])) {
                        webUser.setAvatar(StringUtils.trim(innerArr[1]));
                    } else if ("jobNo".equals(innerArr[0])) {
                        webUser.setJobNo(StringUtils.trim(innerArr[1]));
                    } else if ("ip".equals(innerArr[0])) {
                        webUser.setIp(StringUtils.trim(innerArr[1]));
                    } else if ("vid".equals(innerArr[0])) {
                        webUser.setVid(StringUtils.trim(innerArr[1]));
                    } else if ("companyType".equals(innerArr[0])) {
                        webUser.setCompanyType(StringUtils.trim(innerArr[1]));
                    } else if ("clientType".equals(innerArr[0])) {
                        webUser.setClientType(StringUtils.trim(innerArr[1]));
                    } else if ("token".equals(innerArr[0])) {
                        webUser.setToken(StringUtils.trim(innerArr[1]));
                    } else if ("corpId".equals(innerArr[0])) {
                        webUser.setCorpId(StringUtils.trim(innerArr[1]));
                    } else if ("routeTag".equals(innerArr[0])) {
                        webUser.setRouteTag(StringUtils.trim(innerArr[1]));
                    } else if("fromMobileBrowser".equals(innerArr[0])){
                        // Any value other than "true", ignoring case, gives false.
                        webUser.setFromMobileBrowser(Boolean.parseBoolean(StringUtils.trim(innerArr[1])));
                    }
                }
            }
            //set to threadlocal
            if (!webUserDisabled) {
                // A non-blank X-Route-Tag header replaces any routeTag key parsed from
                // X-Auth-User.
                if (StringUtils.isNotBlank(routeTag)) {
                    webUser.setRouteTag(routeTag);
                }
                WebUser.setCurrentUser(webUser);
            }
            //为abstractBase参数设置操作人等信息
            if (abstractBase != null) {
                //如果来自网关
                if(isFromGateway) {
                    // Gateway calls always take the header's cid, even when it is null, replacing
                    // whatever the caller sent.
                    abstractBase.setCid(webUser.getCid());
                } else {
                    //非网关调用且参数中cid为空时，用webUser的cid补充
                    if (abstractBase.getCid() == null) {
                        logger.info("abstractBase cid is null, set cid from webUser");
                        abstractBase.setCid(webUser.getCid());
                    }
                }
                // These fields are overwritten from the header user on every path, even with null
                // values.
                abstractBase.setOperatorEid(webUser.getEid());
                abstractBase.setOperatorUid(webUser.getUid());
                abstractBase.setOperatorLanguage(webUser.getLanguage());
                abstractBase.setOperatorTimeZone(webUser.getTimeZone());
                abstractBase.setOperator(webUser.getOperator());
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("parse header is null");
            }
            //根据参数中的信息构建webUser
            if (abstractBase != null && abstractBase.getCid() != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("abstractBase cid not null, {}", abstractBase.getCid());
                }
                WebUser webUser = new WebUser();
                webUser.setOperator(abstractBase.getOperator());
                webUser.setTimeZone(abstractBase.getOperatorTimeZone());
                webUser.setCid(abstractBase.getCid());
                webUser.setEid(abstractBase.getOperatorEid());
                webUser.setLanguage(abstractBase.getOperatorLanguage());
                webUser.setUid(abstractBase.getOperatorUid());
                if (!webUserDisabled) {
                    if (StringUtils.isNotBlank(routeTag)) {
                        webUser.setRouteTag(routeTag);
                    }
                    WebUser.setCurrentUser(webUser);
                }
            } else {
                // With no usable argument, a non-blank route tag still yields a current user that
                // holds only the route tag.
                if(!webUserDisabled && StringUtils.isNotBlank(routeTag)){
                    WebUser webUser = new WebUser();
                    webUser.setRouteTag(routeTag);
                    WebUser.setCurrentUser(webUser);
                }
            }
        }
    }
}
