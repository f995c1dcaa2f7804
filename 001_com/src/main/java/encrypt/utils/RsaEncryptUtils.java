/*
 * Encrypts text with an RSA public key and decrypts it with the matching private key, using PKCS#1
 * v1.5 padding in a single block. Keys arrive as Base64 strings, X.509 form for the public key and
 * PKCS#8 form for the private one. Blank input gives null from encrypt and "" from decrypt. Any
 * failure is logged and gives "", which callers cannot tell from an empty result.
 */
package encrypt.utils;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.drararix.commons.lang.Argument;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rsa 使用工具类: base64 x509 公钥加密, base64 pkcs8 私钥解密
 **/
public class RsaEncryptUtils {

  private static final Logger logger = LoggerFactory.getLogger(RsaEncryptUtils.class);

  public static final String ALGORITHM = "RSA";
  public static final String CHARSET = "UTF-8";
  private static final String CYPHER = "RSA/ECB/PKCS1Padding";

  public static String encrypt(String content, String publicKey) {
    if (Argument.isBlank(content) || Argument.isBlank(publicKey)) {
      return null;
    }
    String encryptedBase64 = "";
    try {
      // Surrounding whitespace is trimmed off the key before the Base64 decode, then X.509 parsing
      // of the public key follows.
      Key key = KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey.trim())));
      Cipher cipher = Cipher.getInstance(CYPHER);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // The whole UTF-8 plaintext must fit in one block: key size in bytes minus 11, so 245 bytes
      // for a 2048-bit key; longer input fails and gives "".
      encryptedBase64 = new String(Base64.encodeBase64(cipher.doFinal(content.getBytes(CHARSET))), CHARSET);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    return encryptedBase64;
  }

  public static String decrypt(String content, String privateKey) {
    if (Argument.isBlank(content) || Argument.isBlank(privateKey)) {
      return "";
    }
    String decryptedString = "";
    try {
      // Private keys must be PKCS#8; a PKCS#1 key fails parsing and gives "".
      Key key = KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey.trim())));
      Cipher cipher = Cipher.getInstance(CYPHER);
      cipher.init(Cipher.DECRYPT_MODE, key);
      // The ciphertext is Base64 decoded and decrypted in one block, and the bytes are read back
      // as UTF-8.
      decryptedString = new String(cipher.doFinal(Base64.decodeBase64(content)), CHARSET);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    return decryptedString;
  }
}
