/*
 * Adapter that passes content and key unchanged to Sm4EncryptUtils; EncryptSupport supplies the
 * built-in BUILDIN-KEY_SM4 key rather than a per-cid one.
 */
package encrypt.service.impl;

import encrypt.service.IEncrypt;
import encrypt.utils.Sm4EncryptUtils;

/**
 * 类功能描述：SM4加密
 */
public class SM4Encrypt implements IEncrypt {

    @Override
    public String encrypt(String content, String key) {
        return Sm4EncryptUtils.encrypt(content, key);
    }


    @Override
    public String decrypt(String content, String key) {
        return Sm4EncryptUtils.decrypt(content, key);
    }
}
