/*
 * Maps each EncryptTypeEnum value string to one IEncrypt instance, built once in the static block
 * and shared by every caller afterwards.
 */
package encrypt.service;

import encrypt.cons.EncryptTypeEnum;
import encrypt.service.impl.Aes256Encrypt;
import encrypt.service.impl.AesEncrypt;
import encrypt.service.impl.ConfuseEncrypt;
import encrypt.service.impl.DesEncrypt;
import encrypt.service.impl.Rsa2048Encrypt;
import encrypt.service.impl.RsaEncrypt;
import encrypt.service.impl.SM4Encrypt;

import java.util.Map;
import java.util.TreeMap;

public class EncryptFactory {
    /**
     * String.CASE_INSENSITIVE_ORDER makes "AES256" and "aes256" the same key; the map is written
     * only during class initialisation, so later reads see a fixed set of seven entries.
     */
    private static Map<String, IEncrypt> map = new TreeMap<String, IEncrypt>(String.CASE_INSENSITIVE_ORDER);
    static {
        map.put(EncryptTypeEnum.AES.getValue(),new AesEncrypt());
        map.put(EncryptTypeEnum.DES.getValue(),new DesEncrypt());
        map.put(EncryptTypeEnum.RSA.getValue(), new RsaEncrypt());
        map.put(EncryptTypeEnum.CONFUSE.getValue(), new ConfuseEncrypt());
        map.put(EncryptTypeEnum.AES256.getValue(), new Aes256Encrypt());
        map.put(EncryptTypeEnum.RSA2048.getValue(),new Rsa2048Encrypt());
        map.put(EncryptTypeEnum.SM4.getValue(), new SM4Encrypt());
    }
    /**
     * Lookup ignores case, like the equalsIgnoreCase checks in EncryptSupport. An unknown string
     * returns null.
     */
    public static IEncrypt getEncrypt(String type) {
        return map.get(type);
    }
}
