package com.ericsson.android.eda.edalib.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the IMSI sent with the remote activation request (getimsi). Scheme: AES/CBC/PKCS5Padding
 * under a 128-bit key derived with PBKDF2WithHmacSHA1 (10000 iterations) from the fixed app
 * passphrase and salt below; the output is the 16-byte random IV followed by the cipher text of the
 * UTF-8 IMSI. It only hides the IMSI in transit.
 */
public class Encryption {

    private static final char[] PASSPHRASE = "eda-imsi-transport".toCharArray();
    private static final byte[] SALT = "eda-imsi-salt".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 128;

    private Encryption() {
    }

    public static byte[] encryptImsi(String imsi) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(PASSPHRASE, SALT, ITERATIONS, KEY_BITS)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Without parameters init draws a random IV, which is sent in front of the cipher text.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(imsi.getBytes(StandardCharsets.UTF_8));
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }
}
