/*
 * Adapter that passes content and key unchanged to AesEncryptUtils; it also serves the
 * business-type methods that default to AES.
 */
package encrypt.service.impl;

import encrypt.service.IEncrypt;
import encrypt.utils.AesEncryptUtils;

public class AesEncrypt implements IEncrypt {
    @Override
    public String encrypt(String content, String key) {
        return AesEncryptUtils.encrypt(content, key);
    }

    @Override
    public String decrypt(String content, String key) {
        return AesEncryptUtils.decrypt(content, key);
    }
}
