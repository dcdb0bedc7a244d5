/*
 * Stand-in for the DES helper of the ai.ipu basic package, handing on to javax.crypto
 * (DES/ECB/PKCS5Padding). The key is made from the first 8 bytes of the key text in UTF-8, so the
 * text must hold at least 8 bytes; the cipher text is Base64.
 */
package com.ai.ipu.basic.cipher;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {

    private static final String ALGORITHM = "DES";

    public static Key getKey(String key) throws Exception {
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)));
    }

    public static String encryptString(Key key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptString(Key key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
