/*
 * Hides a decimal value by multiplying it by one million and by a factor parsed from the key, and
 * restores it by dividing by both. Each direction comes in a String form and a BigDecimal form.
 * Any parse or arithmetic error is logged and gives null.
 */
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
      BigDecimal value = new BigDecimal(content);
      BigDecimal factor = new BigDecimal(key);
      // Example: content 12.5 and key 3 give 12.5 × 1000000 × 3 = 37500000.0.
      BigDecimal confused = value.multiply(CARDINAL_NUMBER).multiply(factor);
      return confused.toString();
    } catch (Exception e) {
      logger.error("confuse encrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      return null;
    }
  }

  //encrypt
  public static BigDecimal confuseEncrypt(BigDecimal content, String key) {
    try {
      BigDecimal factor = new BigDecimal(key);

      return content.multiply(CARDINAL_NUMBER).multiply(factor);
    } catch (Exception e) {
      logger.error("confuse encrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      return null;
    }
  }

  //  decrypt
  public static String decrypt(String content, String key) {
    try {
      BigDecimal confused = new BigDecimal(content);
      BigDecimal factor = new BigDecimal(key);
      // divide has no rounding context, so it throws when a quotient does not terminate or the key
      // is zero. For example, 37500000.0 with key 3 gives 12.5, but 10 with key 3 throws and
      // returns null.
      BigDecimal value = confused.divide(CARDINAL_NUMBER).divide(factor);
      return value.toString();
    } catch (Exception e) {
      logger.error("confuse decrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      return null;
    }
  }

  //decrypt
  public static BigDecimal confuseDecrypt(BigDecimal content, String key) {
    try {
      BigDecimal factor = new BigDecimal(key);

      // Uses the same exact division as decrypt; a null content throws here and gives null.
      return content.divide(CARDINAL_NUMBER).divide(factor);
    } catch (Exception e) {
      logger.error("confuse decrypt err, msg:{}", ExceptionUtils.getStackTrace(e));
      return null;
    }
  }

}
