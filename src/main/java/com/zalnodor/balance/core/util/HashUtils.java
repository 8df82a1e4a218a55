/*
 * Hashing and hex helpers: md5 digests a text and formats it with toHex, which the script
 * functions also use to print derived keys, ciphertexts and MACs.
 */
package com.zalnodor.balance.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    /**
     * The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is rethrown unchecked
            // and callers need no try.
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first; the 0xF mask drops the sign
            // extension, so the byte -1 (0xFF) prints as "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
