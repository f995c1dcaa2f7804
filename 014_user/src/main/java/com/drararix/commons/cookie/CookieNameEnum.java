package com.drararix.commons.cookie;

/**
 * Cookies shared with other applications; the cookie is named as the constant.
 */
public enum CookieNameEnum {
    company_code, lang_code, time_zone, u2_comtype, u2_token, u2_corp_id;

    public String getCookieName() {
        return name();
    }
}
