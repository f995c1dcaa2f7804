package com.drararix.commons.cookie;

/**
 * Cookies of the login and client state; the cookie is named as the constant.
 */
public enum CookieKeyEnum {
    ct, cu, cn, cv, co, cp, sc, sv, am,
    uid, phone, cid, eid, version, login_type, name, operator, uuid, last_access,
    bops_account_id, bops_account_name, bops_account_partner, bops_last_access, fake_login_bops_account_id,
    i_cid, i_eid, i_la,
    src_web, src_act, src_time;

    public String getCookieName() {
        return name();
    }
}
