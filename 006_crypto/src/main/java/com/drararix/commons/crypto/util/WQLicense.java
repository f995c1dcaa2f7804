/*
 * Answers whether a company's license is unexpired and covers a requested user count, using a
 * static per-company cache filled from a remote service. The isCheck methods read cidLicense, and
 * on a miss or a failed check they call init. init posts the company id to licenseUrl and pulls
 * out secretText. Unless that text matches the cached record, it decrypts it with parseSecretText
 * and stores the result. parseSecretText splits the decoded text into three parts, recovers a salt
 * by RSA public-key decryption, DES-decrypts the license with that salt and parses its fields.
 * licenseUrl and timeout are injected through Spring @Value.
 */
package com.drararix.commons.crypto.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.drararix.commons.crypto.Base64;
import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.util.StringUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class WQLicense {

    private static Logger logger = LoggerFactory.getLogger("lice");

    /**
     * Defaults to empty. With an empty URL, init logs and returns null, so every check that needs
     * a fetch fails.
     */
    @Value("${commons.license.url:}")
    private String licenseUrl;

    /**
     * Milliseconds, passed to the HTTP request timeout.
     */
    @Value("${commons.license.timeout:60000}")
    private int timeout;

    /**
     * Keyed by company id. Each value holds userCnt (Integer), expireDt (LocalDate), cid (Long)
     * and result, the original secret text that init compares to detect an unchanged license. It
     * is static, so all instances share it.
     */
    private static Map<Long, Map<String, Object>> cidLicense = new ConcurrentHashMap<Long, Map<String, Object>>();

    /**
     * @Description 对比授权有效期
     */
    private boolean compareExpireDt(Map<String, Object> licenseInfo) {
        // The expiry must be strictly after today, so a license ending today counts as expired. A
        // missing date also fails.
        LocalDate expireDt = (LocalDate) licenseInfo.get("expireDt");

        if (null != expireDt && expireDt.isAfter(LocalDate.now())) {
            return true;
        }

        return false;
    }

    private boolean compareCount(Map<String, Object> licenseInfo, int cnt) {
        int userCnt = (int) licenseInfo.get("userCnt");
        // Example: userCnt 50 passes cnt 50 and fails cnt 51.
        if (userCnt >= cnt) {
            return true;
        }

        return false;
    }

    /**
     * First requires an unexpired license. If the cached count is too small, it refreshes once
     * through init and repeats both checks. A null cnt throws on unboxing in compareCount.
     */
    public boolean isCheck(Long cid, Integer cnt) {
        if (!isCheck(cid)) {
            return false;
        }

        Map<String, Object> licenseInfo = cidLicense.get(cid);
        if (null != licenseInfo && compareCount(licenseInfo, cnt)) {
            return true;
        }
        // The server may have issued a license with a higher count since it was cached.
        init(cid);
        if (!isCheck(cid)) {
            return false;
        }
        licenseInfo = cidLicense.get(cid);
        if (null != licenseInfo && compareCount(licenseInfo, cnt)) {
            return true;
        }

        return false;
    }

    /**
     * 校验授权是否在有效期内，缓存过期时重新获取
     *
     * @param cid 公司id
     */
    public boolean isCheck(Long cid) {
        // A null cid fails at once and no request is sent.
        if (null == cid) {
            logger.error("cid is null " + cid);
            return false;
        }

        Map<String, Object> licenseInfo = cidLicense.get(cid);
        if (null == licenseInfo) {
            // Cache miss: fetch and decrypt before checking the expiry.
            licenseInfo = init(cid);
            if (null == licenseInfo) {
                logger.error("can not get license info " + cid);
                return false;
            }
        }

        if (compareExpireDt(licenseInfo)) {
            return true;
        }

        // The cached record has expired, so it is fetched again in case the server holds a renewed
        // license.
        licenseInfo = init(cid);
        if (null == licenseInfo) {
            logger.error("can not get license info " + cid);
            return false;
        }

        if (compareExpireDt(licenseInfo)) {
            return true;
        }

        return false;
    }

    /**
     * Removing the entry forces the next check to fetch from the server.
     */
    public Object clear(Long cid) {
        return cidLicense.remove(cid);
    }

    public Object getAll() {
        // Returns the shared cache map itself, so callers see later changes to it.
        return cidLicense;
    }

    /**
     * @Description 返回授权信息实体类
     */
    public Map<String, String> licenseInfo(String secretText) {
        // Decrypts without touching the cache and returns the fields as strings, with the expiry
        // formatted as yyyy-MM-dd.
        if (null == secretText) {
            return null;
        }

        Map<String, Object> map = parseSecretText(secretText);
        if (null == map) {
            return null;
        }

        logger.info(JsonUtil.toJson(map));
        Map<String, String> licenseInfo = new HashMap<>();
        licenseInfo.put("userCnt", map.get("userCnt").toString());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        licenseInfo.put("expireDt", formatter.format((LocalDate) map.get("expireDt")));
        licenseInfo.put("cid", map.get("cid").toString());

        return licenseInfo;
    }

    /**
     * 解析密文得到授权信息
     *
     * @param secretText 密文
     * @return 返回授权信息map
     */
    private Map<String, Object> parseSecretText(String secretText) {

        try {
            // Any failure here is logged and turned into null, including bad Base64, fewer than
            // three parts, a failed decryption or unparsable fields.
            Map<String, Object> licenseInfo = new HashMap<>();

            // 对密文进行base64的解码
            String data = new String(Base64.decode(secretText), "UTF-8");

            // 由worktrans分隔成3部分，1）授权的DES加密以后的密文；2）盐的RSA加密以后的密文；3）公钥;
            String decryptText = data.split("drararix")[0];
            // The decoded text is split on the literal separator into encrypted license,
            // RSA-encrypted salt and public key. Fewer parts throw ArrayIndexOutOfBoundsException,
            // which the catch turns into null.
            String decryptSalt = data.split("drararix")[1];
            String publicKey = data.split("drararix")[2];
            // 使用RSA+公钥解密得到盐
            String salt = RSA.decryptByPublicKey(decryptSalt, publicKey);
            // 使用DES+盐将数据解密得到license
            String licenseStr = new String(DES.decrypt(Base64.decode(decryptText), salt), "UTF-8");
            logger.info("decrypt license: " + licenseStr);
            // 对解密后的license按逗号切分
            String[] licenseStrArr = licenseStr.split(",");
            // The field order in the license is company id, yyyy-MM-dd expiry, then user count.
            long companyId = Long.parseLong(licenseStrArr[0]);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            licenseInfo.put("userCnt", Integer.parseInt(licenseStrArr[2]));
            licenseInfo.put("expireDt", LocalDate.parse(licenseStrArr[1], formatter));
            licenseInfo.put("cid", companyId);
            // The original secret text is kept so init can skip decrypting again when the server
            // returns the same text.
            licenseInfo.put("result", secretText);

            return licenseInfo;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * @Description 返回授权信息map
     */
    public Map<String, Object> init(Long cid) {
        // 增加同步保障
        synchronized (cid) {
            // The body is built by string concatenation as {"paramCid": cid}. A success response
            // must carry code 0 and a data object with secretText.
            if (StringUtil.isEmpty(licenseUrl)) {
                logger.error("licenseUrl is null" + licenseUrl);
                return null;
            }
            try {
                logger.info("license licenseUrl: " + licenseUrl + " cid:" + cid + " timeout:" + timeout);
                HttpRequest request = HttpRequest.post(licenseUrl);
                request.body("{\"paramCid\": " + cid + "}");
                request.header("Content-Type", "application/json");
                request.timeout(timeout);
                HttpResponse response = request.execute();
                String body = response.body();
                logger.info("license licenseUrl: " + licenseUrl + " cid:" + cid + " result:" + body);

                Map map = JsonUtil.toMap(body);
                String result = null;
                // A missing or non-zero code leaves result null, so init returns null and the
                // cache is not changed.
                if (null != map.get("code") && 0 == (Integer) map.get("code")) {
                    Object data = map.get("data");
                    if (null != data) {
                        result = (String) ((Map) data).get("secretText");
                    }
                }

                Map<String, Object> oldLicenseInfo = cidLicense.get(cid);
                if (StringUtil.isNotBlank(result)) {
                    // Same secret text as the cached record: the cached map is returned without
                    // decrypting again.
                    if (null != oldLicenseInfo && result.equals(oldLicenseInfo.get("result"))) {
                        return oldLicenseInfo;
                    }

                    Map<String, Object> licenseInfo = parseSecretText(result);
                    if (null == licenseInfo) {
                        return null;
                    }

                    long companyId = (long) licenseInfo.get("cid");
                    // A license issued for another company is rejected, and the cache is not
                    // changed.
                    if (companyId != cid.longValue()) {
                        logger.info("cid is differ : " + companyId + " " + cid);
                        return null;
                    }

                    logger.debug("put licenseInfo");
                    // This is the only place that writes to the cache.
                    cidLicense.put(cid, licenseInfo);
                    return licenseInfo;
                }
                // With no secret text, init falls through to return null, and any old entry stays
                // cached.
                logger.debug("not found");
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        }
        return null;
    }

    /**
     * Fetches the secret text for a fixed company id with the same request and response handling
     * as init, without decrypting or caching it.
     */
    public static void main(String[] args) throws Exception {
        HttpRequest request = HttpRequest.post("http://license-server.example:10115/license/query");
        request.body("{\"paramCid\": 60000004}");
        request.header("Content-Type", "application/json");

        HttpResponse response = request.execute();
        String result = response.body();
        Map map = JsonUtil.toMap(result);
        if (null != map.get("code") && 0 == (Integer) map.get("code")) {
            Object data = map.get("data");
            if (null != data) {
                result = (String) ((Map) data).get("secretText");
            }
        }

        int i = 0;
    }
}
