/*
 * Decrypts Base64 text with an RSA public key that is given as Base64 X.509 text.
 * decryptByPublicKey asks getPublicKey for a cipher, and getPublicKey first strips line breaks and
 * spaces with formatString. getMaxResultDecrypt then decodes the data and feeds it to that cipher
 * in 128-byte blocks, joining each block's output in order. A failure at any step is rethrown as a
 * RuntimeException that wraps the cause.
 */
package com.drararix.commons.crypto.util;

import com.drararix.commons.crypto.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA安全编码组件
 *
 */
public class RSA {

    private static final Logger LOGGER = LoggerFactory.getLogger(RSA.class);
    /**
     * 加密算法RSA
     */
    private static final String KEY_ALGORITHM = "RSA";

    /**
     * 解密时分段进行
     *
     * @param data   加密数据
     * @param cipher 解密密钥
     *
     * @return 解密后的字节
     */
    private static byte[] getMaxResultDecrypt(String data, Cipher cipher) {
        // The whole input is Base64-decoded up front. Each doFinal call then decrypts one block on
        // its own and resets the cipher for the next block.
        try {
            byte[] inputArray = Base64.decode(data);
            int inputLength = inputArray.length;
            // 每段最大解密字节数
            int maxEncryptBlock = 128;
            int offSet = 0;
            byte[] cache;
            byte[] resultBytes = new byte[]{};
            // Example: 300 input bytes are decrypted as blocks of 128, 128 and 44, with offSet
            // moving 0, 128, 256, 300. Empty input skips the loop and returns an empty array. 128
            // bytes is the ciphertext size of a 1024-bit RSA key.
            while (inputLength - offSet > 0) {
                if (inputLength - offSet > maxEncryptBlock) {
                    cache = cipher.doFinal(inputArray, offSet, maxEncryptBlock);
                    offSet += maxEncryptBlock;
                } else {
                    cache = cipher.doFinal(inputArray, offSet, inputLength - offSet);
                    offSet = inputLength;
                }

                // The result grows by the block's length, and the block is copied into the new
                // tail.
                resultBytes = Arrays.copyOf(resultBytes, resultBytes.length + cache.length);
                System.arraycopy(cache, 0, resultBytes, resultBytes.length - cache.length, cache.length);
            }

            return resultBytes;
        } catch (Exception e) {
            throw new RuntimeException("解密数据处理异常", e);
        }
    }

    /**
     * Removes CR, LF and spaces so a key pasted across several lines decodes as one Base64 string.
     * Null in gives null out.
     */
    public static String formatString(String source) {
        if (source == null)
            return null;

        // 处理换行等问题
        source = source.replace("\r", "");
        source = source.replace("\n", "");
        source = source.trim();
        source = source.replace(" ", "");

        return source;
    }

    /**
     * 转换公钥
     *
     * @param mode 加密类型
     * @param pk   公钥
     *
     * @return 按指定模式初始化的Cipher
     */
    public static Cipher getPublicKey(int mode, String pk) {
        // The factory's algorithm name goes to Cipher.getInstance, so the provider's default mode
        // and padding apply. mode is a Cipher constant such as DECRYPT_MODE.
        try {
            // 处理换行
            String key = formatString(pk);

            // 获取公钥
            byte[] buffer = Base64.decode(key);
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(buffer);
            // 加密算法
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            // 转换公钥
            PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
            // 按指定模式初始化
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            cipher.init(mode, publicKey);

            return cipher;
        } catch (Exception e) {
            // 转换公钥异常
            throw new RuntimeException("转换公钥异常====>>", e);
        }
    }

    /**
     * 使用公钥进行解密
     *
     * @param data 解密的数据
     * @param pk 公钥
     *
     * @return 解密后的字符串
     */
    public static String decryptByPublicKey(String data, String pk) {
        try {
            byte[] resultBytes = getMaxResultDecrypt(data, getPublicKey(Cipher.DECRYPT_MODE, pk));

            // Bytes become text in the platform default charset.
            return new String(resultBytes);
        } catch (Exception e) {
            throw new RuntimeException("解密失败", e);
        }
    }

}
