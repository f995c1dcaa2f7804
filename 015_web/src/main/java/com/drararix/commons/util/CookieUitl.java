package com.drararix.commons.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUitl {

    /**
     * The value of the request's cookie with this name, URL-decoded as CookieManager writes it;
     * null when there is none.
     */
    public static String getValueByName(String name, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return EncodeUtils.decode(cookie.getValue());
                }
            }
        }
        return null;
    }
}
