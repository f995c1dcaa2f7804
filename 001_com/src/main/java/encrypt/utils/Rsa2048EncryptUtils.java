/*
 * Encrypts text with an RSA public key and decrypts it with the matching private key, using OAEP
 * padding with SHA-256 and MGF1. Keys arrive as Base64 strings, X.509 for the public key and
 * PKCS#8 for the private one, and are parsed again on every call. encrypt returns null for blank
 * input or failure, while decrypt returns an empty string in both cases.
 */
package encrypt.utils;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.drararix.commons.lang.Argument;
import com.drararix.commons.util.StringUtil;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rsa 使用工具类
 **/
public class Rsa2048EncryptUtils {

  private static Logger logger = LoggerFactory.getLogger(Rsa2048EncryptUtils.class);

  public static final String ALGORITHM = "RSA";
  public static final String CHARSET = "UTF-8";
  //  encrypt model padding
  private static final String CYPHER = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";


  /**
   * encrypt
   *
   * @param content 待加密内容
   * @param publicKey base64 编码的 rsa2048 x509 公钥
   * @return 加密后内容
   */
  public static String encrypt(String content, String publicKey) {
    if (Argument.isBlank(content) || Argument.isBlank(publicKey)) {
      return null;
    }
    String encryptedBase64 = null;
    try {
      KeyFactory keyFac = KeyFactory.getInstance(ALGORITHM);
      KeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey.trim()));
      Key key = keyFac.generatePublic(keySpec);
      //  get cipher
      Cipher cipher = Cipher.getInstance(CYPHER);
      cipher.init(Cipher.ENCRYPT_MODE, key);

      // OAEP with SHA-256 caps the plaintext at the modulus length minus 66 bytes, which is 190
      // bytes for a 2048-bit key; longer UTF-8 content throws here and the method returns null.
      byte[] encryptedBytes = cipher.doFinal(content.getBytes(CHARSET));
      encryptedBase64 = new String(Base64.encodeBase64(encryptedBytes), CHARSET);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    // Carriage returns and line feeds are stripped so the Base64 result is a single line.
    return encryptedBase64 == null ? null : encryptedBase64.replaceAll("(\\r|\\n)", "");
  }


  /**
   * decrypt
   *
   * @param content base64 编码的加密密文
   * @param privateKey base64 编码的 pkcs8 私钥
   * @return 解密后明文
   */
  public static String decrypt(String content, String privateKey) {
    if (StringUtil.isBlank(content) || StringUtil.isBlank(privateKey)) {
      return "";
    }
    String decryptedString = "";
    try {
      KeyFactory keyFac = KeyFactory.getInstance(ALGORITHM);
      KeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey.trim()));
      Key key = keyFac.generatePrivate(keySpec);
      //  get cipher
      Cipher cipher = Cipher.getInstance(CYPHER);
      cipher.init(Cipher.DECRYPT_MODE, key);

      // The ciphertext is decoded without the trim that is applied to the key.
      byte[] encryptedBytes = Base64.decodeBase64(content);
      byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
      decryptedString = new String(decryptedBytes, CHARSET);
    } catch (Exception ex) {
      logger.error(ExceptionUtil.stacktraceToString(ex), ex);
    }
    return decryptedString;
  }

}
