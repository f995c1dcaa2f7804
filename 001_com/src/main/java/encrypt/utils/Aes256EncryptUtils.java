/*
 * Encrypts and decrypts UTF-8 text with AES in CFB mode, exchanging ciphertext as Base64. The key
 * string is turned into a 256-bit AES key by seeding a SHA1PRNG generator, and every call uses the
 * same fixed IV. encrypt and decrypt both go through encryptOrDecrypt, so the same key string
 * rebuilds the same key in each direction. Errors are logged rather than thrown.
 */
package encrypt.utils;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.drararix.commons.lang.Argument;
import com.drararix.commons.util.StringUtil;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密和解密是同一个key
 */
public class Aes256EncryptUtils {

  private static final Logger logger = LoggerFactory.getLogger(Aes256EncryptUtils.class);
  public static final String ALGORITHM = "AES";
  public static final String CHARSET = "UTF-8";
  public static final String iv = "ijklmnopabcdefgh";
  public static final int INIT_KEY_SIZE = 256;
  public static final String ENCRYPT_MODEL_PADDING = "AES/CFB/PKCS5Padding";

  /**
   * Blank content or key gives null; if anything below throws, the error is logged and the initial
   * empty string is returned.
   */
  public static String encrypt(String content, String key) {
    if (Argument.isBlank(content) || Argument.isBlank(key)) {
      return null;
    }
    String result = "";
    try {
      result = new String(Base64.encodeBase64(encryptOrDecrypt(Cipher.ENCRYPT_MODE, content
          .getBytes(CHARSET), key)), CHARSET);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    return result;
  }


  /**
   * Unlike encrypt, blank input gives an empty string here, while a failure leaves result null.
   */
  public static String decrypt(String content, String key) {
    if (StringUtil.isBlank(content) || StringUtil.isBlank(key)) {
      return "";
    }
    String result = null;
    try {
      result = new String(encryptOrDecrypt(Cipher.DECRYPT_MODE, org.apache.commons.codec.binary
          .Base64.decodeBase64(content), key), Aes256EncryptUtils.CHARSET);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    return result;
  }


  /**
   * 加密和解密是同一个key,而且可以作为全局变量，因此使用SHA1PRNG使得加密和解密都可以产生同一个kgen
   */
  private static byte[] encryptOrDecrypt(int encryptMode, byte[] byteContent, String key) {
    byte[] result = null;
    try {
      KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);
      // Seeding before any output is drawn makes the generator, and so the key, depend only on the
      // key string; the key bytes come from the platform default charset, not UTF-8.
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
      random.setSeed(key.getBytes());
      kgen.init(INIT_KEY_SIZE, random);
      SecretKey secretKey = kgen.generateKey();
      byte[] enCodeFormat = secretKey.getEncoded();
      SecretKeySpec keySpec = new SecretKeySpec(enCodeFormat, ALGORITHM);
      Cipher cipher = Cipher.getInstance(ENCRYPT_MODEL_PADDING);
      // The IV string is 16 characters, the AES block size that CFB needs, and it never changes,
      // so equal content and key give equal ciphertext.
      cipher.init(encryptMode, keySpec, new IvParameterSpec(iv.getBytes()));
      result = cipher.doFinal(byteContent);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    return result;
  }

  /**
   * Round-trips a sample string through encryptOrDecrypt directly, skipping the blank checks in
   * encrypt and decrypt.
   */
  public static void main(String[] args) throws Exception {
    String key = "QUVTNjAwMDAwMDNBRVM=I333333sWJX3333oJG";
    String content = "hello999";
    String encrypt = new String(Base64.encodeBase64(encryptOrDecrypt(Cipher.ENCRYPT_MODE,
        content.getBytes(CHARSET), key)), CHARSET);
    System.out.println("encrypt:" + encrypt);
    String decrypt = new String(encryptOrDecrypt(Cipher.DECRYPT_MODE,
        org.apache.commons.codec.binary.Base64.decodeBase64(encrypt), key), CHARSET);
    System.out.println("decrypt:" + decrypt);
  }
}
