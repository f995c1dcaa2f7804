/*
 * Adapter that passes content and key unchanged to the string form of ConfuseEncryptUtils;
 * EncryptSupport calls the BigDecimal form directly.
 */
package encrypt.service.impl;

import encrypt.service.IEncrypt;
import encrypt.utils.ConfuseEncryptUtils;

public class ConfuseEncrypt implements IEncrypt {
    @Override
    public String encrypt(String content, String key) {
        return ConfuseEncryptUtils.encrypt(content, key);
    }

    @Override
    public String decrypt(String content, String key) {
        return ConfuseEncryptUtils.decrypt(content, key);
    }
}
