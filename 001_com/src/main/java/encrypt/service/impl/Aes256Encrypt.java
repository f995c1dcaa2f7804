/*
 * Adapter that passes content and key unchanged to Aes256EncryptUtils; EncryptSupport hands it the
 * key stored in the cid's AES slot.
 */
package encrypt.service.impl;

import encrypt.service.IEncrypt;
import encrypt.utils.Aes256EncryptUtils;

public class Aes256Encrypt implements IEncrypt {
    @Override
    public String encrypt(String content, String key) {
        return Aes256EncryptUtils.encrypt(content, key);
    }

    @Override
    public String decrypt(String content, String key) {
        return Aes256EncryptUtils.decrypt(content, key);
    }
}
