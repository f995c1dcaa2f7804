/*
 * Encrypts and decrypts UTF-8 text with DES in ECB mode and PKCS5 padding, with ciphertext carried
 * as Base64. Both public methods share encryptOrDecrypt, which builds the key and cipher anew on
 * each call, so no state is held between calls. Blank input returns early: null from encrypt and
 * "" from decrypt. Any failure, such as a wrong key or damaged ciphertext, is logged with its
 * stack trace and gives "", so callers see "" both for failure and for empty output.
 */
package encrypt.utils;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.drararix.commons.lang.Argument;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * des 使用工具类, the key's first 8 bytes are the DES key
 */
public class DesEncryptUtils {

  private static final Logger logger = LoggerFactory.getLogger(DesEncryptUtils.class);

  public static final String ALGORITHM = "DES";
  public static final String CHARSET = "UTF-8";
  public static final String ENCRYPT_MODEL_PADDING = "DES/ECB/PKCS5Padding";

  public static String encrypt(String content, String key) {
    if (Argument.isBlank(content) || Argument.isBlank(key)) {
      return null;
    }
    String result = "";
    try {
      // Plaintext is UTF-8 encoded before encrypting, and the cipher bytes are Base64 encoded so
      // the result is printable.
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
      // The Base64 decode happens first; the decrypted bytes are read back as UTF-8, matching
      // encrypt.
      result = new String(encryptOrDecrypt(Cipher.DECRYPT_MODE, Base64.decodeBase64(content), key), CHARSET);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    return result;
  }

  private static byte[] encryptOrDecrypt(int mode, byte[] content, String key) throws Exception {
    // DESKeySpec uses the first 8 bytes of the UTF-8 key and throws for keys shorter than 8 bytes,
    // which callers see as "".
    SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(key.getBytes(CHARSET)));
    Cipher cipher = Cipher.getInstance(ENCRYPT_MODEL_PADDING);
    cipher.init(mode, secretKey);
    return cipher.doFinal(content);
  }
}
