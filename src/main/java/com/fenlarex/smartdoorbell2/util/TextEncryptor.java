/*
 * Encrypts and decrypts text with a single key fixed at construction, so an instance can be reused
 * for many strings. Every failure, including a bad key length, corrupt input or the wrong
 * password, surfaces as a RuntimeException.
 */
package com.fenlarex.smartdoorbell2.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// Password-based AES: the key (keyLength bits) is derived from password and salt; the output is
// Base64 text of a random IV followed by the cipher text.
public class TextEncryptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;
    private final SecretKeySpec key;

    public TextEncryptor(String password, int keyLength, String salt) {
        try {
            // PBKDF2 with 1000 iterations. keyLength is in bits and must be an AES size such as
            // 128 or 256, or the first encrypt or decrypt fails.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(UTF8), 1000, keyLength);
            byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for each call makes the same text encrypt to different outputs each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
            // The layout is IV then cipher text. For "hi", 2 bytes are padded to 16, so the output
            // is 32 bytes, which is 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input shorter than 16 bytes makes the IV constructor throw IllegalArgumentException,
            // which is caught along with bad Base64.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
    }
}
