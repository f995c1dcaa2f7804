/*
 * Builds a per-request WebUser from request headers and from cookies held by a CookieManager. It
 * also writes or blanks the cookies that later requests read back. On app paths, createWebUser
 * copies each client header it finds into its cookie, and falls back to that cookie when the
 * header is missing, so the last value sent persists. Identity fields such as uid, cid, eid and
 * name come only from cookies, which doLoginSuccess, selectCompany and loginOut write. The built
 * user is registered through WebUser.setCurrentUser, and setSEMCookie separately records source
 * parameters.
 */
package com.drararix.commons.user;

import com.drararix.commons.cookie.CookieKeyEnum;
import com.drararix.commons.cookie.CookieNameEnum;
import com.drararix.commons.cookie.manager.CookieManager;
import com.drararix.commons.lang.Argument;
import com.drararix.commons.user.cons.Partners;
import com.drararix.commons.util.EncodeUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebUserBuilder {
    /**
     * Written to the version cookie by doLoginSuccess on every login; createWebUser reads that
     * cookie back into WebUser.version.
     */
    public static final String CURRENT_VERSION = "1";

    private static Logger logger = LoggerFactory.getLogger("WebUserBuilder");

    /**
     * Header names read by createWebUser. Language and timezone fall back to cookies on every
     * path, the route tag never does, and the rest fall back only on app paths, except model and
     * flavor.
     */
    private static final String CLIENT_TYPE = "Client-Type";
    private static final String CLIENT_UUID = "Client-UUID";
    private static final String CLIENT_MODEL = "Client-Model";
    private static final String CLIENT_NAME = "Client-Name";
    private static final String CLIENT_OS = "Client-OS";
    private static final String CLIENT_VERSION = "Client-Version";
    private static final String CLIENT_FLAVOR = "Client-Flavor";
    private static final String CLIENT_PARTNERS = "Client-Partners";
    private static final String CLIENT_LANGUAGE = "Client-Language";
    private static final String CLIENT_TIMEZONE = "Client-Timezone";
    private static final String APP_MODE = "App-Mode";
    private static final String SDK_VERSION = "SDK-Version";
    private static final String SDK_CODE = "SDK-Code";
    private static final String ROUTE_TAG = "X-Route-Tag";
    /**
     * 如下URL不打印API INFO
     */
    private static final String[] IGNORES = {"/ok.htm", "/realandDevice.htm", "/hs.htm", "/wsAction.htm"};
    /**
     * Prefix rules; a URI that equals an IGNORES entry or starts with one of these gets no new
     * uuid cookie and no api-infos debug line.
     */
    private static final String[] IGNORES_START = {"/machine/"};

    /**
     * Exact-match URIs for which setSEMCookie records nothing.
     */
    private static final String[] IGNORES_SEM = {"/app/legwork/upload.htm", "/app/employee/profileUpload.htm",
            "/app/workflow/upload.htm",};

    public static final String CLEAR_COOKIE_POLICY_KEY = "cleanCookiePolicy";
    /**
     * Filled once by the static block below: "all" maps to false and "domains" to a list holding
     * one CookiePolicy for two cookie names.
     */
    public static final Map<String, Object> CLEAR_COOKIE_POLICY = new HashMap<>();
    static {
        CLEAR_COOKIE_POLICY.put("all", false);
        List<CookiePolicy> list = new ArrayList<>();
        list.add(new CookiePolicy(".app.example", new String[] {"isv", "isv_la"}, null));
        CLEAR_COOKIE_POLICY.put("domains", list);
    }
    private static final String CURRENT_USER = "$current_user";

    /**
     * Precondition: headers and cookieManager must be non-null, since both are dereferenced
     * unconditionally; a null requestURI is treated as a non-app, non-ignored request.
     */
    public static WebUser createWebUser(String requestURI, String ip, Map<String, String> headers,
                                        CookieManager cookieManager) {
        WebUser webUser = new WebUser();
        webUser.setIp(ip);

        // The headers map is looked up by exact key, so the lowercase spelling is tried when the
        // canonical one is blank.
        String ua = headers.get("User-Agent");
        if (Argument.isBlank(ua)) {
            ua = headers.get("user-agent");
        }
        webUser.setUa(ua);
        if (logger.isDebugEnabled()) {
            logger.debug("createWebUser ua:{}", ua);
        }

        String clientType = headers.get(CLIENT_TYPE);
        String clientUUID = headers.get(CLIENT_UUID);
        String clientModel = headers.get(CLIENT_MODEL);
        String clientName = headers.get(CLIENT_NAME);
        String clientOS = headers.get(CLIENT_OS);
        String clientVersion = headers.get(CLIENT_VERSION);
        String clientAppStore = headers.get(CLIENT_FLAVOR);
        String clientPartners = headers.get(CLIENT_PARTNERS);
        String appMode = headers.get(APP_MODE);
        String sdkVersion = headers.get(SDK_VERSION);
        String sdkCode = headers.get(SDK_CODE);
        String routeTag = headers.get(ROUTE_TAG);
        // The name is decoded before it is stored, so the cn cookie and WebUser hold the decoded
        // form.
        if (StringUtils.isNotEmpty(clientName)) {
            clientName = EncodeUtils.decode(clientName);
        }

        // Only URIs under /app/, /appsdk/ or /y/ get cookie-backed client fields.
        boolean isApp = requestURI != null && (requestURI.startsWith("/app/") || requestURI.startsWith("/appsdk/") || requestURI.startsWith("/y/"));
        // For each field below, a non-empty header wins and is saved to its cookie; otherwise the
        // cookie is read. Example: a request with Client-Type "ios" stores ct=ios, and a later
        // request without that header still yields "ios".
        if (isApp) {
            if (StringUtils.isEmpty(clientType)) {
                clientType = cookieManager.get(CookieKeyEnum.ct);
                webUser.setClientType(clientType);
            } else {
                cookieManager.set(CookieKeyEnum.ct, clientType);
                webUser.setClientType(clientType);
            }

            if (StringUtils.isEmpty(clientUUID)) {
                clientUUID = cookieManager.get(CookieKeyEnum.cu);
                webUser.setClientUUID(clientUUID);
            } else {
                cookieManager.set(CookieKeyEnum.cu, clientUUID);
                webUser.setClientUUID(clientUUID);
            }

            // Model and app store come only from the header and are never stored in a cookie.
            webUser.setClientModel(clientModel);

            if (StringUtils.isEmpty(clientName)) {
                clientName = cookieManager.get(CookieKeyEnum.cn);
                webUser.setClientName(clientName);
            } else {
                cookieManager.set(CookieKeyEnum.cn, clientName);
                webUser.setClientName(clientName);
            }

            if (StringUtils.isEmpty(clientVersion)) {
                clientVersion = cookieManager.get(CookieKeyEnum.cv);
                webUser.setClientVersion(clientVersion);
            } else {
                cookieManager.set(CookieKeyEnum.cv, clientVersion);
                webUser.setClientVersion(clientVersion);
            }

            if (StringUtils.isEmpty(clientOS)) {
                clientOS = cookieManager.get(CookieKeyEnum.co);
                webUser.setClientOS(clientOS);
            } else {
                cookieManager.set(CookieKeyEnum.co, clientOS);
                webUser.setClientOS(clientOS);
            }

            webUser.setClientAppStore(clientAppStore);

            // The raw partners string is stored in the cookie, while WebUser gets the Partners
            // value from _initPartners, which is null when nothing matches.
            if (StringUtils.isEmpty(clientPartners)) {
                clientPartners = cookieManager.get(CookieKeyEnum.cp);
                webUser.setClientPartners(_initPartners(clientPartners));
            } else {
                cookieManager.set(CookieKeyEnum.cp, clientPartners);
                webUser.setClientPartners(_initPartners(clientPartners));
            }

            if (StringUtils.isEmpty(sdkCode)) {
                sdkCode = cookieManager.get(CookieKeyEnum.sc);
                webUser.setSdkCode(sdkCode);
            } else {
                cookieManager.set(CookieKeyEnum.sc, sdkCode);
                webUser.setSdkCode(sdkCode);
            }

            if (StringUtils.isEmpty(sdkVersion)) {
                sdkVersion = cookieManager.get(CookieKeyEnum.sv);
                webUser.setSdkVersion(sdkVersion);
            } else {
                cookieManager.set(CookieKeyEnum.sv, sdkVersion);
                webUser.setSdkVersion(sdkVersion);
            }

            if (StringUtils.isEmpty(appMode)) {
                appMode = cookieManager.get(CookieKeyEnum.am);
                webUser.setAppMode(appMode);
            } else {
                cookieManager.set(CookieKeyEnum.am, appMode);
                webUser.setAppMode(appMode);
            }
        } else {
            webUser.setClientType(clientType);
            webUser.setClientUUID(clientUUID);
            webUser.setClientModel(clientModel);
            webUser.setClientName(clientName);
            webUser.setClientVersion(clientVersion);
            webUser.setClientOS(clientOS);
            webUser.setClientAppStore(clientAppStore);
            webUser.setAppMode(appMode);
            webUser.setSdkCode(sdkCode);
            webUser.setSdkVersion(sdkVersion);
        }

        // Only a non-blank tag is set, so WebUser keeps its own default otherwise.
        if (StringUtils.isNotBlank(routeTag)) {
            webUser.setRouteTag(routeTag);
        }

        // _long yields null for a missing cookie and 0 for text that does not parse. After
        // loginOut the cookie is "", which parses as 0, so a logged-out user gets a null uid.
        Long uid = _long(cookieManager, CookieKeyEnum.uid);
        webUser.setUid(uid != null && uid > 0 ? uid : null);

        String phone = _string(cookieManager, CookieKeyEnum.phone);
        webUser.setPhone(phone);

        Long cid = _long(cookieManager, CookieKeyEnum.cid);
        webUser.setCurrentCommpanyId(cid != null && cid > 0 ? cid : null);

        // Read by cookie name rather than key, and without the empty-string normalisation of
        // _string, so this can be null.
        String code = cookieManager.get(CookieNameEnum.company_code);
        webUser.setCode(code);

        // _int returns 0 for a missing or non-numeric cookie, and any value of 0 or below is
        // stored as null.
        int eid = _int(cookieManager, CookieKeyEnum.eid);
        webUser.setEid(eid <= 0 ? null : eid);
        // _string turns a missing cookie into "", so version, login type, name and operator are
        // never null.
        String version = _string(cookieManager, CookieKeyEnum.version);
        webUser.setVersion(version);
        String loginType = _string(cookieManager, CookieKeyEnum.login_type);
        webUser.setLoginType(loginType);
        String name = _string(cookieManager, CookieKeyEnum.name);
        webUser.setName(name);

        String operator = _string(cookieManager, CookieKeyEnum.operator);
        webUser.setOperator(operator);

        // Unlike the client fields, language is header-or-cookie on every path, with the header
        // saved back to the cookie.
        String clientLanguage = headers.get(CLIENT_LANGUAGE);
        if (StringUtils.isEmpty(clientLanguage)) {
            clientLanguage = cookieManager.get(CookieNameEnum.lang_code);
        } else {
            cookieManager.set(CookieNameEnum.lang_code, clientLanguage);
        }
        webUser.setLanguage(clientLanguage);

        // Company type, token and corp id are set only when their cookie is non-empty.
        String companyType= cookieManager.get(CookieNameEnum.u2_comtype);
        if(StringUtils.isNotEmpty(companyType)){
            webUser.setCompanyType(companyType);
        }
        String token = cookieManager.get(CookieNameEnum.u2_token);
        if(StringUtils.isNotEmpty(token)){
            webUser.setToken(token);
        }
        String corpId = cookieManager.get(CookieNameEnum.u2_corp_id);
        if(StringUtils.isNotEmpty(corpId)){
            webUser.setCorpId(corpId);
        }

        // Timezone follows the same header-then-cookie rule as language.
        String clientTimezone = headers.get(CLIENT_TIMEZONE);
        if (StringUtils.isEmpty(clientTimezone)) {
            clientTimezone = cookieManager.get(CookieNameEnum.time_zone);
        } else {
            cookieManager.set(CookieNameEnum.time_zone, clientTimezone);
        }
        webUser.setTimeZone(clientTimezone);

        // 移动端
        webUser.setFromMobileBrowser(isFromMobile(ua));

        // uuid
        String uuid = _string(cookieManager, CookieKeyEnum.uuid);
        // Computed once and reused both for uuid creation and for the debug log.
        boolean ignore = isIgnore(requestURI);
        // The uuid cookie is created only once, when it is missing. On ignored URIs none is made,
        // so WebUser gets "" from _string.
        if (StringUtils.isEmpty(uuid) && !ignore) {
            uuid = createUUID();
            cookieManager.set(CookieKeyEnum.uuid, uuid);
        }
        webUser.setUuid(uuid);

        // last access
        Long lastAccessTime = _long(cookieManager, CookieKeyEnum.last_access);
        // A missing cookie, or one that does not parse, gives 0.
        webUser.setLastAccess(lastAccessTime != null ? lastAccessTime.longValue() : 0);

        // The method returns what WebUser's current-user holder gives back after this call, rather
        // than the local variable.
        WebUser.setCurrentUser(webUser);

        if (!ignore) {
            // The buffer is built whether or not debug is enabled; uid and cid may print as null,
            // and eid prints 0 when unset.
            StringBuilder sb = new StringBuilder(200);
            sb.append("api-infos : u=").append(uid).append(" cid=").append(cid).append(" eid=").append(eid);
            sb.append(" login=").append(loginType);
            sb.append(" t=").append(clientType).append(" m=").append(clientModel);
            sb.append(" n=").append(clientName).append(" cuuid=").append(clientUUID);
            sb.append(" os=").append(clientOS).append(" version=").append(clientVersion);
            sb.append(" as=").append(clientAppStore);
            sb.append(" cp=").append(clientPartners);
            sb.append(" appMode=").append(webUser.getAppMode());
            sb.append(" uuid=").append(uuid);
            if (logger.isDebugEnabled()) {
                logger.debug(sb.toString());
            }
        }

        return WebUser.getCurrentUser();
    }

    /**
     * Returns whatever Partners.getEnum gives, which is null when the string matches no constant.
     */
    private static Partners _initPartners(String partners) {
        Partners p = Partners.getEnum(partners);
        if (p != null)
            return p;
        return null;
    }

    /**
     * Matches IGNORES exactly and IGNORES_START by prefix. For example "/machine/x" is ignored,
     * "/ok.htm" is ignored, and "/ok.htm/" is not.
     */
    private static boolean isIgnore(String url) {
        if (url == null)
            return false;
        for (String s : IGNORES) {
            if (s.equals(url))
                return true;
        }
        for (String s : IGNORES_START) {
            if (url.startsWith(s))
                return true;
        }
        return false;
    }

    /**
     * Produces 32 characters: a 14-digit local timestamp, a hyphen, then the first 17 hex digits
     * of a random UUID with its dashes removed. Example shape: 20240101120000-0a1b2c3d4e5f60718.
     */
    private static String createUUID() {
        LocalDateTime ldt = LocalDateTime.now();
        String s = ldt.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String uuid = UUID.randomUUID().toString();
        uuid = StringUtils.replace(uuid, "-", "");
        return s + "-" + uuid.substring(0, 17);
    }

    /**
     * Prints one generated value and its length, 32 by the format above.
     */
    public static void main(String[] args) {
        String createUUID = createUUID();
        System.out.println(createUUID);
        System.out.println(createUUID.length());
    }

    /**
     * Blanks the four bops cookies first, then writes them; the id and timestamp are stored as
     * decimal text.
     */
    public static void loginBopsSuccess(CookieManager cookieManager, Integer accountId, String accountName, String partners) {
        loginBopsOut(cookieManager);
        cookieManager.set(CookieKeyEnum.bops_account_id, "" + accountId);
        cookieManager.set(CookieKeyEnum.bops_account_name, accountName);
        cookieManager.set(CookieKeyEnum.bops_account_partner, partners);
        cookieManager.set(CookieKeyEnum.bops_last_access, "" + System.currentTimeMillis());
    }

    /**
     * Blanks cookies by writing "" through _loginOut, which readers treat as absent or zero.
     */
    public static void loginBopsOut(CookieManager cookieManager) {
        _loginOut(cookieManager, CookieKeyEnum.bops_account_id, CookieKeyEnum.bops_account_name,
                CookieKeyEnum.bops_account_partner, CookieKeyEnum.bops_last_access);
    }

    /**
     * A normal login stores no bops account; the fake_login_bops_account_id cookie receives the
     * text of a null Integer.
     */
    public static void loginSuccess(CookieManager cookieManager, Long uid, String phone, String name,
                                    LoginType loginType) {
        doLoginSuccess(cookieManager, uid, phone, name, loginType,null);
    }

    /**
     * Same path as loginSuccess, but it records which bops account performed the login.
     */
    public static void loginFakeSuccess(CookieManager cookieManager, Long uid, String phone, String name,
                                        LoginType loginType,Integer bopsAccountId) {
        doLoginSuccess(cookieManager, uid, phone, name, loginType,bopsAccountId);
    }

    /**
     * loginOut runs first, so the previous cid, eid and company code are blanked before the new
     * identity is written. The company is chosen later through selectCompany. loginType must be
     * non-null because name() is called on it.
     */
    private static void doLoginSuccess(CookieManager cookieManager, Long uid, String phone, String name,
                                       LoginType loginType,Integer bopsAccountId) {
        loginOut(cookieManager);
        cookieManager.set(CookieKeyEnum.uid, "" + uid);
        cookieManager.set(CookieKeyEnum.phone, phone);
        cookieManager.set(CookieKeyEnum.name, name);
        cookieManager.set(CookieKeyEnum.login_type, loginType.name());
        cookieManager.set(CookieKeyEnum.last_access, "" + System.currentTimeMillis());
        cookieManager.set(CookieKeyEnum.version, CURRENT_VERSION);
        cookieManager.set(CookieKeyEnum.fake_login_bops_account_id, "" + bopsAccountId);
        _emptyIsvCookie(cookieManager);
    }

    /**
     * Writes the company id, employee id and code, overwrites the name cookie with userName, and
     * blanks the i_ cookies.
     */
    public static void selectCompany(CookieManager cookieManager, Long cid, Integer eid, String userName,String code) {
        cookieManager.set(CookieKeyEnum.cid, "" + cid);
        cookieManager.set(CookieKeyEnum.eid, "" + eid);
        cookieManager.set(CookieKeyEnum.name, userName);
        cookieManager.set(CookieNameEnum.company_code, code);
        _emptyIsvCookie(cookieManager);
    }

    /**
     * Blanks identity and company cookies and the company code. The uuid cookie, client-info
     * cookies and bops cookies are left untouched.
     */
    public static void loginOut(CookieManager cookieManager) {
        _loginOut(cookieManager, CookieKeyEnum.uid, CookieKeyEnum.phone, CookieKeyEnum.login_type,
                CookieKeyEnum.cid, CookieKeyEnum.eid, CookieKeyEnum.last_access,
                CookieKeyEnum.name, CookieKeyEnum.fake_login_bops_account_id);
        cookieManager.set(CookieNameEnum.company_code,"");
        _emptyIsvCookie(cookieManager);
    }

    /**
     * Each key is set to "" rather than removed; createWebUser then reads "" as null for uid and
     * cid, and as "" for strings.
     */
    private static void _loginOut(CookieManager cookieManager, CookieKeyEnum... keys) {
        for (CookieKeyEnum k : keys) {
            cookieManager.set(k, "");
        }
    }

    /**
     * Called on login, company selection and logout, so the i_cid, i_eid and i_la cookies never
     * carry over between those steps.
     */
    private static void _emptyIsvCookie(CookieManager cookieManager) {
        cookieManager.set(CookieKeyEnum.i_cid, "");
        cookieManager.set(CookieKeyEnum.i_eid, "");
        cookieManager.set(CookieKeyEnum.i_la, "");
    }

    /**
     * Both sw and sa must be non-empty for anything to be written; a match records the two values
     * plus the current time in milliseconds.
     */
    public static void setSEMCookie(HttpServletRequest request, CookieManager cookieManager) {
        if (isIgnoreSEM(request.getRequestURI())) {
            return;
        }
        String sw = request.getParameter("sw");
        String sa = request.getParameter("sa");
        if (StringUtils.isEmpty(sw) || StringUtils.isEmpty(sa)) {
            return;
        }
        cookieManager.set(CookieKeyEnum.src_web, sw);
        cookieManager.set(CookieKeyEnum.src_act, sa);
        cookieManager.set(CookieKeyEnum.src_time, "" + System.currentTimeMillis());
    }

    /**
     * Exact string comparison only; a null URI matches nothing and returns false.
     */
    private static boolean isIgnoreSEM(String url) {
        for (String s : IGNORES_SEM) {
            if (s.equals(url))
                return true;
        }
        return false;
    }

    /**
     * Normalises a missing cookie to "" so callers never see null.
     */
    private static String _string(CookieManager cookieManager, CookieKeyEnum cookieKeyEnum) {
        String value = cookieManager.get(cookieKeyEnum);
        return value == null ? "" : value;
    }

    /**
     * NumberUtils.toInt returns the default 0 for null, empty or non-numeric text.
     */
    private static int _int(CookieManager cookieManager, CookieKeyEnum cookieKeyEnum) {
        String value = cookieManager.get(cookieKeyEnum);
        return NumberUtils.toInt(value, 0);
    }

    /**
     * Distinguishes a missing cookie (null) from one that does not parse (0, NumberUtils'
     * default).
     */
    private static Long _long(CookieManager cookieManager, CookieKeyEnum key) {
        String value = cookieManager.get(key);
        return value != null ? NumberUtils.toLong(value) : null;
    }

    /**
     * Lowercases the UA and requires "iphone" or "android" at an index above 0, so a UA that
     * begins with either word returns false.
     */
    private static boolean isFromMobile(String ua) {
        if (StringUtils.isEmpty(ua))
            return false;
        ua = ua.toLowerCase();
        if ((ua.indexOf("iphone") > 0) || ua.indexOf("android") > 0) {
            return true;
        }
        return false;
    }

}
