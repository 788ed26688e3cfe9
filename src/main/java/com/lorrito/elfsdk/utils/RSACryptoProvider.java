package com.lorrito.elfsdk.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Opens data made with a private key, under its public key (PKCS#1 padding).
 */
public class RSACryptoProvider {
    /**
     * @throws javax.crypto.BadPaddingException when the data was not made with the key's private half
     */
    public static byte[] decryptWithPublicKey(byte[] data, String base64PublicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
