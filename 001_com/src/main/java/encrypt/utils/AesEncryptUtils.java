/*
 * Encrypts and decrypts UTF-8 text with the provider's default AES transformation, exchanging
 * ciphertext as Base64. getSecretKey derives a 128-bit key by seeding SHA1PRNG with the key
 * string's UTF-8 bytes, so encrypt and decrypt must be given the same string. Blank arguments give
 * null; on failure encrypt returns null but decrypt returns its input unchanged.
 */
package encrypt.utils;

import com.drararix.commons.lang.Argument;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//  aes加解密工具类,包括了加密及解密Base64编码的返回，加解密需要使用相同的密钥才可以加解密
public class AesEncryptUtils {

  private static final Logger logger = LoggerFactory.getLogger(AesEncryptUtils.class);

  public static final String AES = "AES";
  public static final String utf8 = "UTF-8";

  public static String encrypt(String content, String key) {
    if (Argument.isBlank(content) || Argument.isBlank(key)) {
      return null;
    }
    try {
      SecretKey secretKey = getSecretKey(key);
      Cipher c = Cipher.getInstance(AES);
      c.init(Cipher.ENCRYPT_MODE, secretKey);
      byte[] src = content.getBytes(utf8);
      byte[] doFinal = c.doFinal(src);
      byte[] encode = Base64.encodeBase64(doFinal);
      return new String(encode, utf8);
    } catch (Exception e) {
      logger.error("aes decrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      return null;
    }
  }

  public static String decrypt(String content, String key) {
    if (Argument.isBlank(content) || Argument.isBlank(key)) {
      return null;
    }
    try {
      SecretKey secretKey = getSecretKey(key);
      Cipher c = Cipher.getInstance(AES);
      c.init(Cipher.DECRYPT_MODE, secretKey);
      byte[] bytes = content.getBytes(utf8);
      byte[] res = Base64.decodeBase64(bytes);
      res = c.doFinal(res);
      return new String(res, utf8);
    } catch (Exception e) {
      logger.error("aes decrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      // Returning the input means the caller gets the Base64 text back, rather than null, when
      // decryption fails.
      return content;
    }
  }

  private static SecretKey getSecretKey(String key) {
    try {
      // Turns a null key into an empty string; the public methods already reject blank keys before
      // they call this.
      if (StringUtils.isEmpty(key)) {
        key = "";
      }
      KeyGenerator keyGenerator = KeyGenerator.getInstance(AES);
      byte[] bytes = key.getBytes(utf8);
      SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
      secureRandom.setSeed(bytes);
      // key长度为128位
      keyGenerator.init(128, secureRandom);
      return keyGenerator.generateKey();
    } catch (Exception e) {
      logger.error("aes generate key err, msg:{}", ExceptionUtils.getStackTrace(e));
      // A null key makes the caller's init call throw inside its try block, where its catch logs
      // it.
      return null;
    }
  }

}
