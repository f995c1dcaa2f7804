/*
 * Boots the crypto test application against a local licence server stub. It checks the hash bean,
 * the @Licenseable gate called directly and over HTTP, the gate with no licence URL, and the
 * licence query methods. The stub starts on a free port, and its URL is registered as
 * commons.license.url before the context is built.
 */
package com.drararix.commons.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.drararix.commons.crypto.CryptoTestApplication.GatedService;
import com.drararix.commons.crypto.CryptoTestApplication.Req;
import com.drararix.commons.crypto.autoconfiguration.CryptoAutoConfiguration;
import com.drararix.commons.crypto.ex.LicenseException;
import com.drararix.commons.crypto.hash.DefaultHash;
import com.drararix.commons.crypto.util.WQLicense;
import com.drararix.stubs.LicenseServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = CryptoTestApplication.class, properties = {"commons.license.timeout=3000", "commons.web.interceptor.url=/**"})
@AutoConfigureMockMvc
class CryptoTest {

    // Static because the @DynamicPropertySource and @AfterAll methods that start and stop it are
    // static. It starts before the context and stops after all tests.
    private static HttpServer licenseServer;

    @Autowired
    private DefaultHash baseHash;
    @Autowired
    private WQLicense license;
    @Autowired
    private GatedService gated;
    @Autowired
    private MockMvc mvc;

    @DynamicPropertySource
    static void licenseUrl(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the server address.
        licenseServer = LicenseServer.start(0);
        registry.add("commons.license.url", () -> "http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/license/query");
    }

    @AfterAll
    static void stop() {
        licenseServer.stop(0);
    }

    /** The baseHash bean hashes passwords repeatably, and match accepts only the right source. */
    @Test
    void passwordHashing() {
        String hashed = baseHash.computeHash("secret1", "alice").toHex();
        assertEquals(hashed, baseHash.computeHash("secret1", "alice").toHex());
        assertNotEquals(hashed, baseHash.computeHash("secret2", "alice").toHex());
        assertNotEquals(hashed, baseHash.computeHash("secret1", "bob").toHex());
        // Equal results without a salt show that this bean does not generate a public salt. 1024
        // is its configured iteration count.
        assertEquals(baseHash.computHash("secret1").toHex(), baseHash.computHash("secret1").toHex());
        assertEquals(1024, baseHash.computHash("secret1").getIterations());

        // match rehashes with the given salt and compares, so a wrong source or a wrong salt both
        // fail.
        assertTrue(baseHash.match("secret1", "alice", hashed));
        assertFalse(baseHash.match("secret2", "alice", hashed));
        assertFalse(baseHash.match("secret1", "bob", hashed));
    }

    /** The licence server stub refuses the cid, so the @Licenseable body never runs; nor without a cid. */
    @Test
    void licenceGateRefuses() {
        // The stub refuses this cid, so the gate throws before the method body runs.
        LicenseException refused = assertThrows(LicenseException.class, () -> gated.work("a", new Req(60000004L)));
        // The exception carries a message key and status code 900. The HTTP test sees the
        // translated text instead.
        assertEquals("cc_license_failed", refused.getMessage());
        assertEquals(900, refused.getStatuscode());
        // A request with no cid and a null request object are both refused.
        assertThrows(LicenseException.class, () -> gated.work("a", new Req(null)));
        assertThrows(LicenseException.class, () -> gated.work("a", null));
        // Zero runs across all three calls shows the body never executed.
        assertEquals(0, gated.runs());
    }

    /** Over HTTP, the web advice answers code 900 with the translated message. */
    @Test
    void licenceGateOverHttp() throws Exception {
        // The Client-Language header picks the English text for the key. The advice turns the
        // refusal into a JSON body with code and msg.
        mvc.perform(get("/gated").param("cid", "60000004").header("Client-Language", "en_US"))
            .andExpect(jsonPath("$.code").value(900))
            .andExpect(jsonPath("$.msg").value("Licence check failed"));
        assertEquals(0, gated.runs());
    }

    /** With commons.license.url unset, the gate refuses without a call. */
    @Test
    void licenceGateWithoutUrl() {
        // A bare context with only AOP and the crypto auto-configuration, so commons.license.url
        // and the stub are absent.
        new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class, CryptoAutoConfiguration.class))
            .withBean(GatedService.class)
            .run(context -> {
                GatedService service = context.getBean(GatedService.class);
                // Refused even though no licence server is configured at all.
                assertThrows(LicenseException.class, () -> service.work("a", new Req(60000004L)));
                assertEquals(0, service.runs());
            });
    }

    /** isCheck refuses (null cid, stub refusal), the cache stays empty, non-licence text gives null. */
    @Test
    void licenceQueries() {
        // isCheck refuses both a null cid and the stub-refused cid, with or without the second
        // argument.
        assertFalse(license.isCheck(null));
        assertFalse(license.isCheck(60000004L));
        assertFalse(license.isCheck(60000004L, 1));
        // After only refusals nothing is cached, so init, getAll and clear find no entry.
        assertNull(license.init(60000004L));
        assertTrue(((Map<?, ?>) license.getAll()).isEmpty());
        assertNull(license.clear(60000004L));

        // licenseInfo gives null for null, for plain text, and for Base64 text that lacks licence
        // separators.
        assertNull(license.licenseInfo(null));
        assertNull(license.licenseInfo("this is not a licence"));
        assertNull(license.licenseInfo(java.util.Base64.getEncoder().encodeToString("no separators here".getBytes())));
    }
}
