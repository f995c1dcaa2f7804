package com.drararix.commons.crypto.encrypt;

/**
 * Config and nonce are passed on every call. Decrypt takes what encrypt produced with the same
 * config and nonce.
 */
public interface IEncrypt {
    /**
     * 加密
     *
     * @param encryptConfig 加解密配置
     * @param nonce         随机数
     * @param val           加解密数据
     * @return 加解密后数据
     * @throws Exception
     */
    String encrypt(EncryptConfig encryptConfig, String nonce, String val) throws Exception;

    /**
     * 解密
     *
     * @param encryptConfig 加解密配置
     * @param nonce         随机数
     * @param val           加解密数据
     * @return 加解密后数据
     * @throws Exception
     */
    String decrypt(EncryptConfig encryptConfig, String nonce, String val) throws Exception;
}
