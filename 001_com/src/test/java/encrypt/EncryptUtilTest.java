/*
 * Tests EncryptUtil against a KeyService stub HTTP server started once for the class: per-cid
 * encryption for each EncryptTypeEnum value, single and batch, plus encryption by business type.
 * startKeyService must point EncryptSupport at the stub before any test runs, because key lookups
 * go to that URL. The stub's port is chosen at start and read back from the server.
 */
package encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drararix.stubs.KeyService;
import com.sun.net.httpserver.HttpServer;

import encrypt.cons.EncryptTypeEnum;
import encrypt.domain.DecryptBatchDTO;
import encrypt.domain.EncryptBatchDTO;
import encrypt.service.impl.EncryptSupport;
import encrypt.utils.Rsa2048EncryptUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Per-cid and business-type encryption, against the KeyService stub. */
class EncryptUtilTest {

    private static HttpServer keyService;

    @BeforeAll
    static void startKeyService() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not collide.
        keyService = KeyService.start(0);
        // A static setter, so the URL holds for the whole class; stopKeyService shuts the server
        // down after the last test.
        EncryptSupport.setUrl("http://127.0.0.1:" + keyService.getAddress().getPort() + KeyService.PATH);
    }

    @AfterAll
    static void stopKeyService() {
        keyService.stop(0);
    }

    @Test
    void perTenantEncryptionRoundTripsForEveryType() {
        Long cid = 1001L;
        for (EncryptTypeEnum type : EncryptTypeEnum.values()) {
            // CONFUSE handles numbers only, so it gets numeric strings and skips the batch checks
            // via the continue below.
            boolean confuse = type == EncryptTypeEnum.CONFUSE;
            List<String> plain = confuse ? Arrays.asList("12.5", "-3") : Arrays.asList("张三 13800000000", "a&b|c");
            String cipher = EncryptUtil.encrypt(cid, plain.get(0), type);
            // The type's value labels each failure message.
            assertTrue(cipher != null && !cipher.isEmpty() && !cipher.equals(plain.get(0)), type.getValue());
            String back = EncryptUtil.decrypt(cid, cipher, type);
            if (confuse) {
                // compareTo ignores scale, so "12.50" coming back for "12.5" still passes.
                assertEquals(0, new BigDecimal(back).compareTo(new BigDecimal(plain.get(0))));
                continue;
            }
            assertEquals(plain.get(0), back, type.getValue());

            EncryptBatchDTO encrypted = EncryptUtil.encryptBatch(cid, plain, type);
            // encryptMap is keyed by plaintext; its values are sent back so decryptMap can be
            // looked up by each ciphertext.
            List<String> ciphers = new ArrayList<>(encrypted.getEncryptMap().values());
            DecryptBatchDTO decrypted = EncryptUtil.decryptBatch(cid, ciphers, type);
            for (String p : plain) {
                assertEquals(p, decrypted.getDecryptMap().get(encrypted.getEncryptMap().get(p)), type.getValue());
            }
        }
        BigDecimal amount = new BigDecimal("8888.88");
        // Confusing must change the amount's value, and decrypting must restore it exactly by
        // compareTo.
        BigDecimal hidden = EncryptUtil.confuseEncrypt(cid, amount);
        assertNotEquals(0, hidden.compareTo(amount));
        assertEquals(0, EncryptUtil.confuseDecrypt(cid, hidden).compareTo(amount));
        // each cid has its own keys
        String other = EncryptUtil.encrypt(2002L, "secret", EncryptTypeEnum.AES);
        // The same plaintext and type must give different ciphertext under cid 2002 than under
        // 1001, while cid 2002 still decrypts its own.
        assertNotEquals(EncryptUtil.encrypt(cid, "secret", EncryptTypeEnum.AES), other);
        assertEquals("secret", EncryptUtil.decrypt(2002L, other, EncryptTypeEnum.AES));
    }

    @Test
    void businessTypeEncryption() {
        String cipher = EncryptUtil.bizTypeEncrypt("BT_SALARY", "10000");
        assertNotEquals("10000", cipher);
        assertEquals("10000", EncryptUtil.bizTypeDecrypt("BT_SALARY", cipher));
        // The SM4 key is 32 characters, the hex length Sm4EncryptUtils expects for a 128-bit key.
        assertEquals(32, EncryptUtil.getSecretKeyByBizType("BUILDIN-KEY_SM4").length());
        String sm4 = EncryptUtil.bizTypeEncrypt("BUILDIN-KEY_SM4", "id-card", EncryptTypeEnum.SM4.getValue());
        assertEquals("id-card", EncryptUtil.bizTypeDecrypt("BUILDIN-KEY_SM4", sm4, EncryptTypeEnum.SM4.getValue()));

        // a client holding only the public key encrypts what the RSA2048 type decrypts
        String publicKey = EncryptUtil.getPublicKeyByBizType(EncryptSupport.RSA2048_KEYCODE);
        // The secret for the RSA2048 code holds the public key before the first "&", and
        // getPublicKeyByBizType returns that part alone.
        assertEquals(EncryptUtil.getSecretKeyByBizType(EncryptSupport.RSA2048_KEYCODE).split("&")[0], publicKey);
        String fromClient = Rsa2048EncryptUtils.encrypt("pin 1234", publicKey);
        // The test decrypts with cid 1001 the text a client encrypted with the business-type
        // public key.
        assertEquals("pin 1234", EncryptUtil.decrypt(1001L, fromClient, EncryptTypeEnum.RSA2048));
        // more than OAEP holds gives no ciphertext, not an empty one
        assertNull(Rsa2048EncryptUtils.encrypt(String.join("", java.util.Collections.nCopies(200, "x")), publicKey));

        // An unknown business type gives null from the key lookup, encrypt and decrypt, but ""
        // from getPublicKeyByBizType.
        assertNull(EncryptUtil.getSecretKeyByBizType("BT_UNKNOWN"));
        assertNull(EncryptUtil.bizTypeEncrypt("BT_UNKNOWN", "10000"));
        assertNull(EncryptUtil.bizTypeDecrypt("BT_UNKNOWN", cipher));
        assertEquals("", EncryptUtil.getPublicKeyByBizType("BT_UNKNOWN"));
    }
}
