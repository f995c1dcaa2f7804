/*
 * Splits the per-cid RSA key on "&": encrypt uses the first part and decrypt the second, so the
 * stored string must hold both.
 */
package encrypt.service.impl;

import encrypt.service.IEncrypt;
import encrypt.utils.RsaEncryptUtils;

public class RsaEncrypt implements IEncrypt {

    @Override
    public String encrypt(String content, String key) {
        String[] split = key.split("&");
        return RsaEncryptUtils.encrypt(content, split[0]);
    }

    @Override
    public String decrypt(String content, String key) {
        String[] split = key.split("&");
        //拿第2个，即私钥
        return RsaEncryptUtils.decrypt(content, split[1]);
    }
}
