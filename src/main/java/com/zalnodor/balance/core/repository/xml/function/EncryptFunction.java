/*
 * Encrypts the input text with AES, using the UTF-8 bytes of the first parameter as the key. It
 * returns Base64 without line breaks, or null for missing input, a missing key or any cipher
 * failure.
 */
package com.zalnodor.balance.core.repository.xml.function;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * "encrypt,KEY": the value encrypted with AES (ECB, PKCS5 padding) under KEY (16, 24 or 32
 * characters), in Base64.
 */
public final class EncryptFunction extends XmlFunction {

    public EncryptFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        String text = asText(input);
        if (text == null || params.length < 2) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key must be 16, 24 or 32 bytes, otherwise init throws and the function returns
            // null; a multi-byte character counts as several bytes.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(param(1).getBytes(StandardCharsets.UTF_8), "AES"));
            // NO_WRAP keeps the output on one line so it can be placed into a request.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
