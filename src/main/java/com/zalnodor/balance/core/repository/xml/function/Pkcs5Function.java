/*
 * Derives a key from a script value with PBKDF2: apply takes the value's text as the password and
 * the salt from param 1. Params 2 and 3 optionally set the iteration count and key length. The
 * derived bytes are printed through HashUtils.toHex, and every failure gives null.
 */
package com.zalnodor.balance.core.repository.xml.function;

import com.zalnodor.balance.core.util.HashUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * "PKCS5,SALT,ITERATIONS,BITS": the key PBKDF2 (HMAC-SHA1) derives from the value as password,
 * in lower-case hex (1000 iterations and 256 bits when not given).
 */
public final class Pkcs5Function extends XmlFunction {

    public Pkcs5Function(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        String text = asText(input);
        // Fewer than two params means only the name was given, so there is no salt to derive with.
        if (text == null || params.length < 2) {
            return null;
        }
        try {
            // With "PKCS5,salt,5000" only the iteration count is given, so the key stays 256 bits,
            // which is 32 bytes or 64 hex digits.
            int iterations = params.length > 2 ? Integer.parseInt(param(2)) : 1000;
            int bits = params.length > 3 ? Integer.parseInt(param(3)) : 256;
            PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), param(1).getBytes(StandardCharsets.UTF_8), iterations, bits);
            return HashUtils.toHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            return null;
        }
    }
}
