package com.drararix.commons.crypto.encrypt;

import lombok.Data;

/**
 * 加解密配置: the algorithm and its key.
 */
@Data
public class EncryptConfig {

    private EncryptEnum type;

    private String key;
}
