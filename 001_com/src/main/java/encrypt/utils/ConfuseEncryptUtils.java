package encrypt.utils;

import com.drararix.commons.lang.Argument;

import java.math.BigDecimal;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfuseEncryptUtils {


  private static final Logger logger = LoggerFactory.getLogger(ConfuseEncryptUtils.class);

  public final static BigDecimal CARDINAL_NUMBER = new BigDecimal(1000000);

  //  encrypt
  public static String encrypt(String content, String key) {
    if (Argument.isBlank(content) || Argument.isBlank(key)) {
      return null;
    }
    try {
      BigDecimal bignum1 = new BigDecimal(content);
      BigDecimal bignum2 = new BigDecimal(key);
      BigDecimal bignum3 = bignum1.multiply(CARDINAL_NUMBER).multiply(bignum2);
      return bignum3.toString();
    } catch (Exception e) {
      logger.error("confuse encrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      return null;
    }
  }

  //encrypt
  public static BigDecimal confuseEncrypt(BigDecimal content, String key) {
    try {
      BigDecimal num1 = new BigDecimal(key);

      return content.multiply(CARDINAL_NUMBER).multiply(num1);
    } catch (Exception e) {
      logger.error("confuse encrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      return null;
    }
  }

  //  decrypt
  public static String decrypt(String content, String key) {
    try {
      BigDecimal bignum1 = new BigDecimal(content);
      BigDecimal bignum2 = new BigDecimal(key);
      BigDecimal bignum3 = bignum1.divide(CARDINAL_NUMBER).divide(bignum2);
      return bignum3.toString();
    } catch (Exception e) {
      logger.error("confuse decrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      return null;
    }
  }

  //decrypt
  public static BigDecimal confuseDecrypt(BigDecimal content, String key) {
    try {
      BigDecimal num1 = new BigDecimal(key);

      return content.divide(CARDINAL_NUMBER).divide(num1);
    } catch (Exception e) {
      logger.error("confuse decrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      return null;
    }
  }

}
