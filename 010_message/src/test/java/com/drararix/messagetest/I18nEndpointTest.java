/*
 * Starts the application on a random port with the i18nServiceEndPoint actuator endpoint exposed
 * over the web. It then checks over HTTP that a bundle name returns code 0 with the bundle's
 * messages under data, and that unknown, wildcard or dotted names each fail.
 */
package com.drararix.messagetest;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "management.endpoints.web.exposure.include=i18nServiceEndPoint")
class I18nEndpointTest {

    @Autowired TestRestTemplate http;

    @SuppressWarnings("unchecked")
    private Map<String, Object> get(String name) {
        // The reply is read as a raw Map, so JSON numbers come back as Integer and booleans as
        // Boolean, which the isEqualTo(0) and isEqualTo(false) checks rely on.
        return http.getForObject("/actuator/i18nServiceEndPoint/" + name, Map.class);
    }

    @Test
    void endpointServesBundleAndRejectsBadOrUnknownNames() {
        Map<String, Object> bundle = get("commons_zh_CN");
        assertThat(bundle.get("code")).isEqualTo(0);
        assertThat((Map<String, String>) bundle.get("data")).containsEntry("cc_license_failed", "许可证校验失败");
        assertThat(get("commons_en_US").get("data").toString()).contains("cc_validate_error=Parameter validation failed");
        // An unknown locale, a wildcard and a leading ".." must each give success false and msg
        // "not find data"; as(bad) puts the failing name in the assertion message.
        for (String bad : new String[]{"commons_fr_FR", "commons_*", "..commons_zh_CN"}) {
            Map<String, Object> error = get(bad);
            assertThat(error.get("success")).as(bad).isEqualTo(false);
            assertThat(error.get("msg")).as(bad).isEqualTo("not find data");
        }
    }
}
