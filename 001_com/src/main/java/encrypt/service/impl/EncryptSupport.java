/*
 * Resolves a key and an IEncrypt implementation for each request, then runs it. Per-cid key arrays
 * come from the remote url, posted with paramCid and cached in EncryptResource. Built-in keys,
 * used for RSA2048, SM4 and the business-type methods, come from the same url under
 * BUILDIN_CIDCODE. For per-cid types, EncryptTypeEnum's order picks the array slot. setUrl must
 * run before any key is fetched, because url is read on every cache miss.
 */
package encrypt.service.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.drararix.commons.util.StringUtil;

import encrypt.cache.EncryptResource;
import encrypt.cons.EncryptTypeEnum;
import encrypt.domain.DecryptBatchDTO;
import encrypt.domain.EncryptBatchDTO;
import encrypt.service.EncryptFactory;
import encrypt.service.IEncrypt;
import encrypt.utils.ConfuseEncryptUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptSupport {

    public static final Logger log = LoggerFactory.getLogger(EncryptSupport.class);
    /**
     * Shared by every thread and read on each remote fetch; within this class only setUrl assigns
     * it.
     */
    public static String url;

    /**
     * buildincode
     */
    private final static String BUILDIN_CIDCODE = "BT999999999";

    /**
     * RSA2048, 以 & 拼接后存于业务群BT999999999
     * & key1:rsa公钥
     * & key2:rsa私钥(rsa私钥会与rsa公钥拼接在一起存储)
     */
    public static final String RSA2048_KEYCODE = "BUILDIN-KEY_RSA2048";
    /**
     * SM4, 存于业务群BT999999999
     * key1:sm4密钥
     */
    public static final String SM4_KEYCODE = "BUILDIN-KEY_SM4";

    /**
     * RSA2048 and SM4 return before getKeys, so these types need no per-cid keys; a missing
     * built-in key is logged and turns into an empty string.
     */
    public static String encrypt(String cid, String data,String type) {
        if(type.equalsIgnoreCase(EncryptTypeEnum.RSA2048.getValue())){
            String key = EncryptResource.getBTEncryptItem(RSA2048_KEYCODE);
            if(ObjectUtil.isNull(key)){
                log.error("RSA2048 key is missing!");
                return "";
            }
            return EncryptFactory.getEncrypt(type).encrypt(data,key);
        }
        if(type.equalsIgnoreCase(EncryptTypeEnum.SM4.getValue())){
            String key = EncryptResource.getBTEncryptItem(SM4_KEYCODE);
            if(ObjectUtil.isNull(key)){
                log.error("SM4 key is missing!");
                return "";
            }
            return EncryptFactory.getEncrypt(type).encrypt(data,key);
        }
        // Other types index the cid's array by order: "des" gives keys[2] and "confuse" gives
        // keys[4].
        String[] keys = getKeys(cid);
        // AES256 has its own order but reuses the AES slot, keys[1].
        if(type.equalsIgnoreCase(EncryptTypeEnum.AES256.getValue())){
            String key = keys[EncryptTypeEnum.AES.getOrder()];
            return EncryptFactory.getEncrypt(type).encrypt(data, key);
        }else{
            return EncryptFactory.getEncrypt(type).encrypt(data, keys[EncryptTypeEnum.getOrder(type)]);
        }

    }

    public static BigDecimal confuseEncrypt(String cid, BigDecimal data) {
        String[] keys = getKeys(cid);
        // Works on the number directly through ConfuseEncryptUtils, with the key at keys[4], the
        // CONFUSE order.
        return ConfuseEncryptUtils.confuseEncrypt(data, keys[EncryptTypeEnum.CONFUSE.getOrder()]);
    }

    public static BigDecimal confuseDecrypt(String cid, BigDecimal data) {
        String[] keys = getKeys(cid);
        return ConfuseEncryptUtils.confuseDecrypt(data, keys[EncryptTypeEnum.CONFUSE.getOrder()]);
    }

    /**
     * Reads the cache first; on a miss it posts paramCid to url and parses the reply as a JSON
     * array of key strings.
     */
    public static String[] getKeys(String cid) {
        String[] secret = EncryptResource.getEncryptItem(cid);
        if (secret != null) {
            return secret;
        }
        Map param = new HashMap();
        param.put("paramCid", cid);
        String response = HttpUtil.post(url, param);
        log.info("get the key cid:"+cid);
        JSONArray jsonArray = JSONUtil.parseArray(response);
        String[] keys = jsonArray.toArray(new String[0]);
        // If another thread cached this cid first, putIfAbsent keeps that array, yet this call
        // still returns the one it just fetched.
        EncryptResource.addEncryptItem(cid,keys);
        return keys;
    }

    /**
     * Fetches the built-in entries without caching them itself; EncryptResource parses each entry
     * and keeps the result.
     */
    public static String[] getBizTypeKeys() {
        Map param = new HashMap();
        param.put("paramCid", BUILDIN_CIDCODE);
        String response = HttpUtil.post(url, param);
        JSONArray jsonArray = JSONUtil.parseArray(response);
        return jsonArray.toArray(new String[0]);
    }

    public static EncryptBatchDTO encryptBatch(String cid, List<String> datas,
        String type) {
        // A HashMap keyed by input, so a repeated input is encrypted again but stored once, and
        // the map keeps no input order.
        Map<String, String> encryptMap = new HashMap<>(datas.size());
        // Unlike encrypt, this fetches the cid keys before checking the type, so even RSA2048 and
        // SM4 batches go through getKeys for the cid.
        String[] keys = getKeys(cid);
        String key="";
        IEncrypt encrypt = EncryptFactory.getEncrypt(type);
        if(type.equalsIgnoreCase(EncryptTypeEnum.RSA2048.getValue())){
            String tmpKey = EncryptResource.getBTEncryptItem(RSA2048_KEYCODE);
            if(ObjectUtil.isNull(tmpKey)){
                log.error("RSA2048 key is missing!");
                // A missing built-in key makes the whole batch return null, whereas single encrypt
                // returns an empty string.
                return null;
            }
            key = tmpKey;
        } else if(type.equalsIgnoreCase(EncryptTypeEnum.SM4.getValue())){
            String tmpKey = EncryptResource.getBTEncryptItem(SM4_KEYCODE);
            if(ObjectUtil.isNull(tmpKey)){
                log.error("SM4 key is missing!");
                return null;
            }
            key = tmpKey;
        }else {
            if (type.equalsIgnoreCase(EncryptTypeEnum.AES256.getValue())) {
                key = keys[EncryptTypeEnum.AES.getOrder()];
            }else{
                key = keys[EncryptTypeEnum.getOrder(type)];
            }
        }
        // One key and one implementation serve every element, so the slot above is chosen once per
        // batch.
        for (String data : datas) {
            encryptMap.put(data, encrypt.encrypt(data,key));
        }
        return new EncryptBatchDTO(encryptMap);
    }

    public static String decrypt(String cid, String data, String type) {
        // Mirrors encrypt with the same key choice per type, so a value encrypted there decrypts
        // here with the same cid and type.
        if(type.equalsIgnoreCase(EncryptTypeEnum.RSA2048.getValue())){
            String key = EncryptResource.getBTEncryptItem(RSA2048_KEYCODE);
            if(ObjectUtil.isNull(key)){
                log.error("RSA2048 key is missing!");
                return "";
            }
            return EncryptFactory.getEncrypt(type).decrypt(data,key);
        }
        if(type.equalsIgnoreCase(EncryptTypeEnum.SM4.getValue())){
            String key = EncryptResource.getBTEncryptItem(SM4_KEYCODE);
            if(ObjectUtil.isNull(key)){
                log.error("SM4 key is missing!");
                return "";
            }
            return EncryptFactory.getEncrypt(type).decrypt(data,key);
        }
        String[] keys = getKeys(cid);
        if(type.equalsIgnoreCase(EncryptTypeEnum.AES256.getValue())){
            String key = keys[EncryptTypeEnum.AES.getOrder()];
            return EncryptFactory.getEncrypt(type).decrypt(data, key);
        }else{
            return EncryptFactory.getEncrypt(type).decrypt(data, keys[EncryptTypeEnum.getOrder(type)]);
        }
    }

    public static DecryptBatchDTO decryptBatch(String cid, List<String> datas,
        String type) {
        Map<String, String> decryptMap = new HashMap<>(datas.size());
        // Same key selection as encryptBatch: the cid keys are fetched first, and a missing
        // built-in key returns null.
        String[] keys = getKeys(cid);
        String key="";
        IEncrypt encrypt = EncryptFactory.getEncrypt(type);
        if(type.equalsIgnoreCase(EncryptTypeEnum.RSA2048.getValue())){
            String tmpKey = EncryptResource.getBTEncryptItem(RSA2048_KEYCODE);
            if(ObjectUtil.isNull(tmpKey)){
                log.error("RSA2048 key is missing!");
                return null;
            }
            key = tmpKey;
        } else if(type.equalsIgnoreCase(EncryptTypeEnum.SM4.getValue())){
            String tmpKey = EncryptResource.getBTEncryptItem(SM4_KEYCODE);
            if(ObjectUtil.isNull(tmpKey)){
                log.error("SM4 key is missing!");
                return null;
            }
            key = tmpKey;
        }else {
            if (type.equalsIgnoreCase(EncryptTypeEnum.AES256.getValue())) {
                key = keys[EncryptTypeEnum.AES.getOrder()];
            }else{
                key = keys[EncryptTypeEnum.getOrder(type)];
            }
        }
        for (String data : datas) {
            // Each ciphertext maps to its plaintext, and duplicates collapse to one entry.
            decryptMap.put(data, encrypt.decrypt(data,key));
        }
        return new DecryptBatchDTO(decryptMap);
    }

    public static String getUrl() {
        return url;
    }

    /**
     * Sets the endpoint that getKeys and getBizTypeKeys post to; it must be set before the first
     * cache miss.
     */
    public static void setUrl(String url) {
        EncryptSupport.url = url;
    }

    /**
     * 获取内置密钥
     * @param businessType
     * @return
     */
    public static String getSecretKey(String businessType) {
        // Returns the raw stored entry, which for RSA2048 still holds both keys joined by "&".
        return EncryptResource.getBTEncryptItem(businessType);
    }

    /**
     * 根据业务类型加密,选用默认的aes加密，如需选择加密方式，请使用{@link #bizTypeEncrypt(String, String, String)} 方法
     * @param businessType
     * @param data
     */
    public static String bizTypeEncrypt(String businessType, String data) {
        // Always uses AES with the business type's built-in key; a missing or empty key gives
        // null, not an empty string.
        String key = EncryptResource.getBTEncryptItem(businessType);
        String type = EncryptTypeEnum.AES.getValue();
        String result = null;
        if (!StringUtil.isEmpty(key)) {
            result = EncryptFactory.getEncrypt(type).encrypt(data, key);
        }
        return result;
    }

    /**
     * 根据业务类型加密 {@link EncryptTypeEnum} 为枚举的加密方式
     * @param businessType
     * @param data
     * @param type EncryptTypeEnum.getValue()
     */
    public static String bizTypeEncrypt(String businessType, String data, String type) {
        // Same as the two-argument form but with the caller's type string, which EncryptFactory
        // matches ignoring case.
        String key = EncryptResource.getBTEncryptItem(businessType);
        String result = null;
        if (!StringUtil.isEmpty(key)) {
            result = EncryptFactory.getEncrypt(type).encrypt(data, key);
        }
        return result;
    }

    /**
     * 根据业务类型解密
     * @param businessType
     * @param data
     */
    public static String bizTypeDecrypt(String businessType, String data) {
        // Decrypts with AES and the business type's built-in key; the result is null when no key
        // is found.
        String key = EncryptResource.getBTEncryptItem(businessType);
        String type = EncryptTypeEnum.AES.getValue();
        String result = null;
        if (!StringUtil.isEmpty(key)) {
            result = EncryptFactory.getEncrypt(type).decrypt(data, key);
        }
        return result;
    }

    /**
     * 根据业务类型解密
     * @param businessType
     * @param data
     */
    public static String bizTypeDecrypt(String businessType, String data, String type) {
        // Decrypts with the caller's type and the business type's built-in key; the result is null
        // when no key is found.
        String key = EncryptResource.getBTEncryptItem(businessType);
        String result = null;
        if (!StringUtil.isEmpty(key)) {
            result = EncryptFactory.getEncrypt(type).decrypt(data, key);
        }
        return result;
    }
}
