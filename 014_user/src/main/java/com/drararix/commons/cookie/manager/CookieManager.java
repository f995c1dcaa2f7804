package com.drararix.commons.cookie.manager;

import com.drararix.commons.cookie.CookieKeyEnum;
import com.drararix.commons.cookie.CookieNameEnum;
import com.drararix.commons.util.EncodeUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the request's cookies and writes changes to the response; a value set here is read back
 * by later gets of the same request. Setting "" clears the cookie. Values travel URL-encoded (UTF-8),
 * since a servlet container refuses spaces, commas or non-ASCII text in a cookie value.
 */
public class CookieManager {

    private final HttpServletResponse response;

    private final Map<String, String> values = new HashMap<>();

    private String domain;

    private String path = "/";

    public CookieManager(HttpServletRequest request, HttpServletResponse response) {
        this.response = response;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                values.put(cookie.getName(), EncodeUtils.decode(cookie.getValue()));
            }
        }
    }

    public String get(CookieKeyEnum key) {
        return get(key.getCookieName());
    }

    public String get(CookieNameEnum key) {
        return get(key.getCookieName());
    }

    public void set(CookieKeyEnum key, String value) {
        set(key.getCookieName(), value);
    }

    public void set(CookieNameEnum key, String value) {
        set(key.getCookieName(), value);
    }

    private String get(String name) {
        return values.get(name);
    }

    private void set(String name, String value) {
        String v = value == null ? "" : value;
        values.put(name, v);
        Cookie cookie = new Cookie(name, EncodeUtils.encode(v));
        cookie.setPath(path);
        if (domain != null) {
            cookie.setDomain(domain);
        }
        if (v.isEmpty()) {
            cookie.setMaxAge(0);
        }
        response.addCookie(cookie);
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
