/*
 * Drives WebUserBuilder through a login round trip with a fake browser. nextRequest takes the
 * cookies the previous response set, keeps them in jar and builds the next CookieManager on a
 * fresh mock request and response. The first test builds a user from app headers, logs in and
 * selects a company, then rebuilds the user from cookies alone, and again after logging out. The
 * second test checks that an app path with no partners source yields none. resetUser clears the
 * current user that createWebUser sets, so tests never see each other's user.
 */
package com.drararix.commons.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drararix.commons.cookie.manager.CookieManager;
import com.drararix.commons.user.cons.Partners;
import com.drararix.commons.user.cons.PartnersApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** WebUser from headers and cookies, and the login cookies through CookieManager. */
class WebUserBuilderTest {

    /** What the browser sends next: the last value of each cookie, cleared ones dropped. */
    private final Map<String, Cookie> jar = new LinkedHashMap<>();

    /**
     * Null before the first call; each nextRequest replaces it, so cookies are collected only from
     * the previous step's response.
     */
    private MockHttpServletResponse response;

    @AfterEach
    void resetUser() {
        WebUser.resetWebUser();
    }

    private CookieManager nextRequest() {
        if (response != null) {
            for (Cookie cookie : response.getCookies()) {
                // the wire value must fit RFC 6265, or a servlet container refuses it
                assertTrue(cookie.getValue().matches("[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]*"), cookie.getValue());
                // Max-age 0 is how CookieManager clears a cookie, so the browser model drops it
                // instead of resending an empty value.
                if (cookie.getMaxAge() == 0) {
                    jar.remove(cookie.getName());
                } else {
                    jar.put(cookie.getName(), cookie);
                }
            }
        }
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Left unset while jar is empty, so the first request carries no cookies, like a new
        // browser.
        if (!jar.isEmpty()) {
            request.setCookies(jar.values().toArray(new Cookie[0]));
        }
        response = new MockHttpServletResponse();
        return new CookieManager(request, response);
    }

    @Test
    void webUserFromHeadersThenLoginCookies() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Client-Type", "iphone");
        // The name is sent percent-encoded; the assert below expects it decoded.
        headers.put("Client-Name", "Tom%27s%20iPhone");
        headers.put("Client-Partners", "woqu");
        headers.put("Client-Language", "zh_CN");
        headers.put("Client-Timezone", "Asia/Shanghai");
        headers.put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0)");
        CookieManager cookies = nextRequest();
        WebUser user = WebUserBuilder.createWebUser("/app/home", "10.0.0.8", headers, cookies);
        assertSame(WebUser.getCurrentUser(), user);
        assertTrue(user.isIPhone() && user.isWoqu() && user.isFromMobileBrowser());
        assertEquals(PartnersApp.wq, user.getPartnersApp());
        assertEquals("Tom's iPhone", user.getClientName());
        assertEquals("Mozilla/5.0 (iPhone; CPU iPhone OS 16_0)", user.getUa());
        assertFalse(user.isLogin());
        // The uuid generated here must survive both login and logout, as the later asserts against
        // the saved value require.
        assertEquals(32, user.getUuid().length());
        // The name holds a comma, a space and Chinese text, which the RFC 6265 check in
        // nextRequest shows are encoded before they reach the response.
        WebUserBuilder.loginSuccess(cookies, 7L, "13800000000", "张三, 李四", LoginType.APP);
        WebUserBuilder.selectCompany(cookies, 5L, 9, "张三, 李四", "C001");

        // the next app request sends no headers: the client fields come back from the cookies
        String uuid = user.getUuid();
        user = WebUserBuilder.createWebUser("/app/home", "10.0.0.8", Collections.emptyMap(), nextRequest());
        assertTrue(user.isLoginFully());
        // cid 5 and eid 9 come from selectCompany and uid 7 from loginSuccess. Language, time zone
        // and client type are what the first request's headers left in cookies. fromMobileBrowser
        // is now false, since this request sent no User-Agent.
        assertEquals("cid=5;uid=7;eid=9;language=zh_CN;timeZone=Asia/Shanghai;name=张三, 李四;ip=10.0.0.8;clientType=iphone;fromMobileBrowser=false",
                user.getInfo().get());
        assertEquals("Tom's iPhone", user.getClientName());
        assertSame(Partners.woqu, user.getPartners());
        assertEquals("C001", user.getCode());
        assertEquals("APP", user.getLoginType());
        assertEquals(uuid, user.getUuid());

        // loginOut writes its clearing cookies to a new response, which the following nextRequest
        // folds into jar before the web request is built.
        WebUserBuilder.loginOut(cookies = nextRequest());
        user = WebUserBuilder.createWebUser("/web/home", "10.0.0.8", Collections.emptyMap(), nextRequest());
        assertFalse(user.isLogin());
        assertNull(user.getCid());
        assertNull(user.getEid());
        assertNull(user.getCode());
        assertEquals(uuid, user.getUuid());
    }

    @Test
    void appRequestWithoutPartnersHeaderOrCookieHasNoPartners() {
        // JUnit creates a new test instance per test, so jar is empty here and neither header nor
        // cookie names a partner.
        WebUser user = WebUserBuilder.createWebUser("/appsdk/home", "10.0.0.8", Collections.emptyMap(), nextRequest());
        assertNull(user.getPartners());
        assertNull(user.getPartnersApp());
        assertFalse(user.isWoqu());
    }
}
