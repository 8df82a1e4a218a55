/*
 * Encrypts the stored account passwords and decrypts them: both directions build an AES cipher
 * through cipher(mode), whose key is derived the same way on every call, so a value encrypted in
 * one run decrypts in any later one. encrypt turns failures into IllegalStateException, while
 * decrypt falls back to the stored text.
 */
package com.zalnodor.balance.core.security;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the account passwords kept in the database (AES, Base64 text) and decrypts them on
 * reading. A null stays null.
 */
public final class ActivationValidator {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String plain) {
        if (plain == null) return null;
        try {
            // NO_WRAP keeps the Base64 on one line, and decrypt decodes it with the same flag.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A value that doesn't decrypt (stored before encryption) is returned as it is.
     */
    public static String decrypt(String stored) {
        if (stored == null) return null;
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(stored, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            // Any failure, whether bad Base64 or a padding error, lands here, so text that was
            // never encrypted comes back unchanged.
            return stored;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        // The key is the SHA-256 digest of a fixed text, recomputed on each call; only its first
        // 16 bytes are used, which gives a 128-bit AES key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("com.zalnodor.balancepro".getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return cipher;
    }
}
