/*
 * Adapter that passes content and key unchanged to DesEncryptUtils; EncryptSupport supplies the
 * key at index 2 of the cid's key array.
 */
package encrypt.service.impl;

import encrypt.service.IEncrypt;
import encrypt.utils.DesEncryptUtils;

public class DesEncrypt implements IEncrypt   {
    @Override
    public String encrypt(String content, String key) {
        return DesEncryptUtils.encrypt(content, key);
    }

    @Override
    public String decrypt(String content, String key) {
        return DesEncryptUtils.decrypt(content, key);
    }
}
