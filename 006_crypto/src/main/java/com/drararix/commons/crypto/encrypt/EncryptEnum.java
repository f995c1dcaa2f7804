package com.drararix.commons.crypto.encrypt;

/**
 * 加密算法
 */
public enum EncryptEnum {

    /**
     * AES对称加密
     */
    AES,

}
