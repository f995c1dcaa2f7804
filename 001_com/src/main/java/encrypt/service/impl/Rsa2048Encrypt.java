/*
 * Splits the stored "&"-joined key: the first part encrypts and the second decrypts, so one string
 * from BUILDIN-KEY_RSA2048 serves both directions.
 */
package encrypt.service.impl;

import encrypt.service.IEncrypt;
import encrypt.utils.Rsa2048EncryptUtils;

/**
 * 类功能描述：RSA2048加密
 */
public class Rsa2048Encrypt implements IEncrypt {
    @Override
    public String encrypt(String content, String key) {
        String[] split = key.split("&");
        return Rsa2048EncryptUtils.encrypt(content, split[0]);
    }

    @Override
    public String decrypt(String content, String key) {
        String[] split = key.split("&");
        return Rsa2048EncryptUtils.decrypt(content, split[1]);
    }
}
