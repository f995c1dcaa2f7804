/*
 * Process-wide cache for keys: per-cid key arrays filled by EncryptSupport.getKeys, and built-in
 * keys by business type, filled lazily from EncryptSupport.getBizTypeKeys. Both maps are static,
 * so every caller shares them whether or not it goes through the singleton.
 */
package encrypt.cache;

import com.drararix.commons.util.StringUtil;

import encrypt.service.impl.EncryptSupport;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EncryptResource {

    private EncryptResource(){}
    private static volatile EncryptResource instance =null;/* 单例资源 */
    /** 获取单例 */
    public static EncryptResource getInstance() {
        if (instance == null) {
            synchronized (EncryptResource.class) {
                if (instance == null) {
                    instance = new EncryptResource();
                }
            }
        }
        return instance;
    }

    /* 单例资源 */
    private static final ConcurrentMap<String, String[]> encryptItemMap = new ConcurrentHashMap<>();

    /**
     * 初始化加密key
     * @param cid
     * @param secret
     */
    public static void addEncryptItem(String cid,String[] secret) {
        // putIfAbsent keeps the first array stored for a cid and drops later arrays for the same
        // cid, whereas initEncryptItem overwrites.
        encryptItemMap.putIfAbsent(cid, secret);
    }

    /**
     * 初始化加密key
     * @param map
     */
    public static void initEncryptItem(ConcurrentMap<String,String[]> map) {
        encryptItemMap.putAll(map);
    }

    public static String[] getEncryptItem(String cid) {
        return encryptItemMap.get(cid);
    }



    /* 内置密钥 */
    private static final ConcurrentMap<String, String> btEncryptMap = new ConcurrentHashMap<>();

    /**
     * 获取内置密钥集合
     * @param businessType
     * @return
     */
    public static String getBTEncryptItem(String businessType) {
        String item = btEncryptMap.get(businessType);
        // A miss or an empty map fetches the whole list again, so each lookup of an absent
        // business type costs a remote call.
        if (btEncryptMap.isEmpty() || StringUtil.isEmpty(item)) {
            reloadBTEncryptMap();
            item = btEncryptMap.get(businessType);
        }
        return item;
    }

    /** 重新加载内置密钥，每项格式为 业务类型|密钥 */
    private static void reloadBTEncryptMap() {
        String[] btKeys = EncryptSupport.getBizTypeKeys();
        for (String btKey : btKeys) {
            // The pipe is escaped because split takes a regex; an entry such as
            // "BUILDIN-KEY_SM4|k" stores k under BUILDIN-KEY_SM4.
            String[] split = btKey.split("\\|");
            btEncryptMap.put(split[0],split[1]);
        }
    }
}
