package com.drararix.commons.crypto;

public interface IEncryptAble {

    /**
     * Encrypts the given value and returns the result as a string.
     */
    String encrypt(String encryptVal);


    /**
     * 解密
     *
     * @param decryptVal
     *            解密数据
     * @return 解密后数据
     */
    String decrypt(String decryptVal);
}
