/*
 * Encrypts and decrypts UTF-8 text with SM4 in ECB mode and PKCS5 padding through Bouncy Castle,
 * with ciphertext carried as Base64. The key is given as hex and decoded on each call in
 * encryptOrDecrypt, which both public methods share. Blank input gives null from encrypt and ""
 * from decrypt. Failures, such as bad hex, a wrong key length or damaged ciphertext, are logged
 * and give "".
 */
package encrypt.utils;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.drararix.commons.lang.Argument;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sm4 使用工具类, the key is 32 hex characters (128 bits)
 */
public class Sm4EncryptUtils {

  private static final Logger logger = LoggerFactory.getLogger(Sm4EncryptUtils.class);

  public static final String ALGORITHM = "SM4";
  public static final String CHARSET = "UTF-8";
  public static final String ENCRYPT_MODEL_PADDING = "SM4/ECB/PKCS5Padding";
  /**
   * One provider instance is passed straight to Cipher.getInstance, so SM4 works without
   * registering Bouncy Castle in java.security.Security.
   */
  private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

  public static String encrypt(String content, String key) {
    if (Argument.isBlank(content) || Argument.isBlank(key)) {
      return null;
    }
    String result = "";
    try {
      // The plaintext is UTF-8 encoded before encrypting and the cipher bytes are Base64 encoded
      // afterwards, the reverse of decrypt's steps.
      result = new String(Base64.encodeBase64(encryptOrDecrypt(Cipher.ENCRYPT_MODE, content.getBytes(CHARSET), key)), CHARSET);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    return result;
  }

  public static String decrypt(String content, String key) {
    if (Argument.isBlank(content) || Argument.isBlank(key)) {
      return "";
    }
    String result = "";
    try {
      result = new String(encryptOrDecrypt(Cipher.DECRYPT_MODE, Base64.decodeBase64(content), key), CHARSET);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    return result;
  }

  private static byte[] encryptOrDecrypt(int mode, byte[] content, String key) throws Exception {
    Cipher cipher = Cipher.getInstance(ENCRYPT_MODEL_PADDING, PROVIDER);
    // A trimmed key of 32 hex characters decodes to 16 bytes; an odd number of characters or a
    // non-hex digit makes decodeHex throw, which callers see as "".
    cipher.init(mode, new SecretKeySpec(Hex.decodeHex(key.trim().toCharArray()), ALGORITHM));
    return cipher.doFinal(content);
  }
}
