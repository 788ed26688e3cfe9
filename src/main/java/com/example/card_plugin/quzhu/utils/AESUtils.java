/*
 * Encrypts and decrypts hex-encoded content with AES in ECB mode with PKCS7 padding, taking the
 * key as a hex string. Both methods decode the key and the content through HexString and run a
 * single Cipher doFinal. They differ on failure: encryption catches every exception and returns an
 * empty string, while decryption returns raw bytes and lets exceptions reach the caller.
 */
package com.example.card_plugin.quzhu.utils;

import com.example.card_plugin.quzhu.HexString;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    /**
     * 密钥算法
     */
    private static final String KEY_ALGORITHM = "AES";
    /**
     * 默认加密算法/工作模式/填充方式
     */
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS7Padding";
    /**
     * 编码方式
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * AES加密返回Hex String
     *
     * @param content      Hex格式待加密内容
     * @param keyHexString Hex格式密钥
     * @return Hex String格式密文，失败时返回空字符串
     */
    public static String encryptHex(String content, String keyHexString) {
        String crypt = "";
        try {
            // The decoded key must be 16, 24 or 32 bytes, or init throws and the method returns
            // the empty string.
            SecretKeySpec key = new SecretKeySpec(HexString.toByteArray(keyHexString), KEY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] contentBytes = HexString.toByteArray(content);
            // PKCS7 always adds padding, so 5 input bytes give 16 bytes of ciphertext and a full
            // 16 give 32.
            byte[] doFinal = cipher.doFinal(contentBytes);
            crypt = HexString.bytesToString(doFinal);
        } catch (Exception e) {
            // NOOP
        }
        return crypt;
    }

    /**
     * AES解密Hex格式密文
     *
     * @param content      Hex格式十六进制字符串
     * @param keyHexString Hex格式密钥
     * @return 解密后的字节数组
     * @throws Exception 解密失败时抛出
     */
    public static byte[] decryptHex(String content, String keyHexString) throws Exception {
        SecretKeySpec key = new SecretKeySpec(HexString.toByteArray(keyHexString), KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] contentBytes = HexString.toByteArray(content);
        byte[] doFinal = cipher.doFinal(contentBytes);
        return doFinal;
    }

}
