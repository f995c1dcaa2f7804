/*
 * Common contract: turn content into its encrypted or decrypted text using the given key string.
 */
package encrypt.service;

public interface IEncrypt {

    String encrypt(String content,String key);

    String decrypt(String content,String key);
}
