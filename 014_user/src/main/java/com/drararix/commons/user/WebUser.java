/*
 * Describes one request's caller: the uid/cid/eid identity plus client device, partner, SDK,
 * locale, network and token details, kept per thread in a static ThreadLocal. getCurrentUser
 * returns null until setCurrentUser runs on that thread, and resetWebUser removes the entry again.
 * Many setters are package-private, so only code in this package can fill the device, version and
 * partner fields. isLogin and isLoginFully grade how complete the identity is, and getInfo turns
 * the set fields into one semicolon-separated key=value string.
 */
package com.drararix.commons.user;

import com.drararix.commons.user.cons.ClientTypeEnum;
import com.drararix.commons.user.cons.Partners;
import com.drararix.commons.user.cons.PartnersApp;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.NamedInheritableThreadLocal;
import org.springframework.core.NamedThreadLocal;

public class WebUser implements User {

    private static final long serialVersionUID = 1614900642960014349L;

    /**
     * userHolder is a plain NamedThreadLocal, so threads spawned from a request thread do not see
     * its user; the name only appears in the holder's toString.
     */
    private static final ThreadLocal<WebUser> userHolder = new NamedThreadLocal<WebUser>("WebUser");
    private static final ThreadLocal<WebUser> inheritableUserHolder = new NamedInheritableThreadLocal<WebUser>("WebUser");

    //user id
    private Long uid;
    //用户手机号
    private String phone;

    private Long cid;
    private Integer eid;

    private String code;
    private String loginType;
    //唯一标识
    private String uuid;
    /**
     * 员工name
     */
    private String name;
    private String version;
    private long lastAccess;

    private String clientUUID;
    private String clientType;
    private String clientModel;
    private String clientName;
    private String clientVersion;
    private String clientOS;
    private String clientAppStore;

    /**
     * partnersApp is written only by setClientPartners, which derives it from clientPartners.
     */
    private Partners clientPartners;
    private PartnersApp partnersApp;

    private String appMode;
    private String sdkCode;
    private String sdkVersion;

    //是否是移动端浏览器请求
    private boolean fromMobileBrowser;

    private String ip;
    private String ua;

    private String language;
    private String timeZone;
    private String operator;
    private String token;

    /**
     * 头像
     */
    private String avatar;

    /**
     * 工号
     */
    private String jobNo;

    //员工vid
    private String vid;

    //客户类型companyType
    private String companyType;

    private String corpId;

    private String routeTag;
    /**
     * 本地线程
     */
    public static WebUser getCurrentUser() {
        // There is no initial value, so this yields null on any thread where no user was set or
        // after resetWebUser.
        return userHolder.get();
    }

    /**
     * Passing null stores null, after which getCurrentUser returns null.
     */
    public static void setCurrentUser(WebUser webUser) {
        userHolder.set(webUser);
    }

    /**
     * Removing the entry matters on pooled threads, where the next request would otherwise read
     * the previous caller.
     */
    public static void resetWebUser() {
        userHolder.remove();
    }

    public String getRouteTag() {
        return routeTag;
    }

    public void setRouteTag(String routeTag) {
        this.routeTag = routeTag;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCompanyType() {
        return companyType;
    }

    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    @Override
    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    @Deprecated
    public String getPhone() {
        return phone;
    }

    void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * getCurrentCommpanyId and getCid read the same cid field, and setCid and setCurrentCommpanyId
     * both write it.
     */
    @Override
    public Long getCurrentCommpanyId() {
        return cid;
    }

    @Override
    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    void setCurrentCommpanyId(Long cid) {
        this.cid = cid;
    }

    /**
     * getCurrentEmpId and getEid both return the single eid field.
     */
    @Override
    public Integer getCurrentEmpId() {
        return eid;
    }

    @Override
    public Integer getEid() {
        return eid;
    }

    public void setEid(Integer eid) {
        this.eid = eid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public boolean isLogin() {
        // A null, zero or negative uid counts as not logged in.
        return uid != null && uid > 0;
    }

    /**
     * Needs a positive uid and cid but accepts eid 0; for example uid=5, cid=10, eid=0 gives true,
     * while cid=0 gives false.
     */
    public boolean isLoginFully() {
        return isLogin() && cid != null && cid > 0 && eid != null && eid >= 0;
    }

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    public String getLoginType() {
        return loginType;
    }

    void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    void setClientUUID(String clientUUID) {
        this.clientUUID = clientUUID;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientModel() {
        return clientModel;
    }

    void setClientModel(String clientModel) {
        this.clientModel = clientModel;
    }

    public String getClientName() {
        return clientName;
    }

    void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * isIPhone and isAndriod pass the raw clientType string to ClientTypeEnum.
     */
    public boolean isIPhone() {
        return ClientTypeEnum.isIPhone(clientType);
    }

    public boolean isAndriod() {
        return ClientTypeEnum.isAndroid(clientType);
    }

    public String getClientVersion() {
        return clientVersion;
    }

    void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientOS() {
        return clientOS;
    }

    void setClientOS(String clientOS) {
        this.clientOS = clientOS;
    }

    public String getClientAppStore() {
        return clientAppStore;
    }

    void setClientAppStore(String clientAppStore) {
        this.clientAppStore = clientAppStore;
    }

    public String getCode() {
        return code;
    }

    void setCode(String code) {
        this.code = code;
    }

    public String getUuid() {
        return uuid;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    void setUa(String ua) {
        this.ua = ua;
    }

    public String getUa() {
        return ua;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    void setClientPartners(Partners clientPartners) {
        // partnersApp is derived here, so setting the two together keeps them in step; no
        // partners means no app.
        this.clientPartners = clientPartners;
        this.partnersApp = clientPartners == null ? null : clientPartners.getApp();
    }

    public Partners getPartners() {
        return clientPartners;
    }

    public PartnersApp getPartnersApp() {
        return partnersApp;
    }

    /**
     * Each partner check compares by reference with one Partners constant, so a null
     * clientPartners makes every check false.
     */
    public boolean isWoqu() {
        return Partners.woqu == clientPartners;
    }

    /**
     * Same result as isYkq.
     */
    public boolean isYunKaoQin() {
        return isYkq();
    }

    public boolean isYkq() {
        return Partners.ykq == clientPartners;
    }

    public boolean isRealand() {
        return Partners.realand == clientPartners;
    }

    public boolean isKuanbang() {
        return Partners.kuanbang == clientPartners;
    }

    public boolean isQixin() {
        return Partners.qixin == clientPartners;
    }

    public boolean isDM() {
        return Partners.dm == clientPartners;
    }

    public boolean isHS() {
        return Partners.hs == clientPartners;
    }

    public boolean isWiteasy() {
        return Partners.witeasy == clientPartners;
    }

    public boolean isZoko() {
        return Partners.zoko == clientPartners;
    }

    public boolean isTimmy() {
        return Partners.timmy == clientPartners;
    }

    public boolean isPrivateCloud() {
        return Partners.pricloud == clientPartners;
    }

    public boolean isYX() {
        return Partners.yx == clientPartners;
    }

    public boolean isQM() {
        return Partners.qm == clientPartners;
    }

    public boolean isFromMobileBrowser() {
        return fromMobileBrowser;
    }

    public void setFromMobileBrowser(boolean fromMobileBrowser) {
        this.fromMobileBrowser = fromMobileBrowser;
    }

    public String getAppMode() {
        return appMode;
    }

    public boolean isSDK() {
        // Case-insensitive substring test: appMode "mySDKMode" gives true, and a null appMode
        // gives false.
        return StringUtils.containsIgnoreCase(appMode, "sdk");
    }

    void setAppMode(String appMode) {
        this.appMode = appMode;
    }

    public String getSdkCode() {
        return sdkCode;
    }

    void setSdkCode(String sdkCode) {
        this.sdkCode = sdkCode;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Wraps the text in an Optional built from whichever fields are set, in a fixed order.
     */
    public Optional<String> getInfo() {
        StringBuilder sb = new StringBuilder();
        // The numeric ids are checked only for null, so 0 or negative values are still printed.
        // The string fields below are skipped when blank, so "" and "  " leave no entry.
        if (getCid() != null) {
            sb.append("cid=").append(getCid());
            sb.append(";");
        }
        if (getUid() != null) {
            sb.append("uid=").append(getUid());
            sb.append(";");
        }
        if (getEid() != null) {
            sb.append("eid=").append(getEid());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getLanguage())) {
            sb.append("language=").append(getLanguage());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getTimeZone())) {
            sb.append("timeZone=").append(getTimeZone());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getOperator())) {
            sb.append("operator=").append(getOperator());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getName())) {
            sb.append("name=").append(getName());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getAvatar())) {
            sb.append("avatar=").append(getAvatar());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getJobNo())) {
            sb.append("jobNo=").append(getJobNo());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getIp())) {
            sb.append("ip=").append(getIp());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getVid())) {
            sb.append("vid=").append(getVid());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getCompanyType())) {
            sb.append("companyType=").append(getCompanyType());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getClientType())) {
            sb.append("clientType=").append(getClientType());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getToken())) {
            sb.append("token=").append(getToken());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(getCorpId())) {
            sb.append("corpId=").append(getCorpId());
            sb.append(";");
        }

        if (StringUtils.isNotBlank(getRouteTag())) {
            sb.append("routeTag=").append(getRouteTag());
            sb.append(";");
        }

        // Appended every time because a primitive boolean has no unset state.
        sb.append("fromMobileBrowser=").append(isFromMobileBrowser());
        sb.append(";");

        // Removes the last ';'; with cid=3, uid=7 and nothing else set, the result is
        // "cid=3;uid=7;fromMobileBrowser=false".
        if (sb.length() > 0) {
            sb = sb.deleteCharAt(sb.length() - 1);
            return Optional.of(sb.toString());
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints the ids, ip, locale and organisation fields, with nulls shown as null. Token,
        // phone, name, avatar and client details are left out, unlike getInfo, which includes the
        // token.
        final StringBuilder sb = new StringBuilder("WebUser{");
        sb.append("uid=").append(uid);
        sb.append(", cid=").append(cid);
        sb.append(", eid=").append(eid);
        sb.append(", ip='").append(ip).append('\'');
        sb.append(", language='").append(language).append('\'');
        sb.append(", timeZone='").append(timeZone).append('\'');
        sb.append(", operator='").append(operator).append('\'');
        sb.append(", jobNo='").append(jobNo).append('\'');
        sb.append(", vid='").append(vid).append('\'');
        sb.append(", companyType='").append(companyType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
