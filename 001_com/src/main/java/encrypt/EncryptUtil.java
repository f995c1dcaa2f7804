/*
 * Static entry points that turn a numeric cid into text and pass each call to EncryptSupport,
 * which picks the key and the algorithm. Callers name the algorithm with EncryptTypeEnum, and
 * EncryptSupport and EncryptFactory match on its value string. The business-type methods check for
 * empty input first, so blank input yields an empty string without any key lookup.
 */
package encrypt;

import com.drararix.commons.util.StringUtil;

import encrypt.cons.EncryptTypeEnum;
import encrypt.domain.DecryptBatchDTO;
import encrypt.domain.EncryptBatchDTO;
import encrypt.service.impl.EncryptSupport;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptUtil {

  /**
   * String.valueOf on a Long picks the Object overload, so a null cid becomes the text "null" and
   * is looked up as that cid.
   */
  public static String encrypt(Long cid, String data, EncryptTypeEnum type) {
    return EncryptSupport.encrypt(String.valueOf(cid), data, type.getValue());
  }

  public static BigDecimal confuseEncrypt(Long cid, BigDecimal data) {
    return EncryptSupport.confuseEncrypt(String.valueOf(cid), data);
  }

  public static BigDecimal confuseDecrypt(Long cid, BigDecimal data) {
    return EncryptSupport.confuseDecrypt(String.valueOf(cid), data);
  }

  public static EncryptBatchDTO encryptBatch(Long cid, List<String> datas,
      EncryptTypeEnum type) {
    return EncryptSupport.encryptBatch(String.valueOf(cid), datas, type.getValue());
  }

  public static String decrypt(Long cid, String data, EncryptTypeEnum type) {
    return EncryptSupport.decrypt(String.valueOf(cid), data, type.getValue());
  }

  public static DecryptBatchDTO decryptBatch(Long cid, List<String> datas,
      EncryptTypeEnum type) {
    return EncryptSupport.decryptBatch(String.valueOf(cid), datas, type.getValue());
  }

  /**
   * Uses no key or cid and returns the SHA-256 digest of the text as 64 lower-case hex characters.
   */
  public static String sha256Encrypt(String data){
    return DigestUtils.sha256Hex(data);
  }

  /**
   * 根据业务类型，获取内置密钥
   * @param businessType
   * @return
   */
  public static String getSecretKeyByBizType(String businessType) {
    // Blank input returns before EncryptResource is asked, since a lookup miss there reloads every
    // built-in key over the network.
    if (StringUtil.isEmpty(businessType)) {
      return "";
    }
    return EncryptSupport.getSecretKey(businessType);
  }

  /**
   * 根据业务类型，获取内置密钥中的公钥
   * @param businessType
   * @return
   */
  public static String getPublicKeyByBizType(String businessType) {
    if (StringUtil.isEmpty(businessType)) {
      return "";
    }
    String keyStr = EncryptSupport.getSecretKey(businessType);
    // The stored value may hold two parts joined by "&"; with no "&" in it, the whole string comes
    // back as the result.
    if (StringUtil.isEmpty(keyStr)) {
      return "";
    }
    //拆分公私钥密钥串，第[0]个为公钥
    return keyStr.split("&")[0];
  }

  /**
   * 根据业务类型加密
   * @param businessTypeCode
   * @param data
   */
  public static String bizTypeEncrypt(String businessTypeCode, String data) {
    // Blank input gives an empty string here, but EncryptSupport returns null when no key exists
    // for the business type, so callers must handle both.
    if (StringUtil.isEmpty(businessTypeCode) || StringUtil.isEmpty(data)) {
      return "";
    }
    return EncryptSupport.bizTypeEncrypt(businessTypeCode, data);
  }

  /**
   * 根据业务类型加密
   * @param businessTypeCode
   * @param data
   */
  public static String bizTypeEncrypt(String businessTypeCode, String data, String type) {
    if (StringUtil.isEmpty(businessTypeCode) || StringUtil.isEmpty(data) || StringUtil.isEmpty(type)) {
      return "";
    }
    return EncryptSupport.bizTypeEncrypt(businessTypeCode, data, type);
  }

  /**
   * 根据业务类型解密
   * @param businessTypeCode
   * @param data
   */
  public static String bizTypeDecrypt(String businessTypeCode, String data) {
    if (StringUtil.isEmpty(businessTypeCode) || StringUtil.isEmpty(data)) {
      return "";
    }
    return EncryptSupport.bizTypeDecrypt(businessTypeCode, data);
  }

  /**
   * 根据业务类型解密
   * @param businessTypeCode
   * @param data
   */
  public static String bizTypeDecrypt(String businessTypeCode, String data, String type) {
    if (StringUtil.isEmpty(businessTypeCode) || StringUtil.isEmpty(data) || StringUtil.isEmpty(type)) {
      return "";
    }
    return EncryptSupport.bizTypeDecrypt(businessTypeCode, data, type);
  }
}
