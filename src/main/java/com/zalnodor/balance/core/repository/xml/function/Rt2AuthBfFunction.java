/*
 * Encrypts a script value with Blowfish under the key in param 1 and prints the ciphertext as
 * lower-case hex; a null value, a missing key or any cipher failure gives null.
 */
package com.zalnodor.balance.core.repository.xml.function;

import com.zalnodor.balance.core.util.HashUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * "RT2AuthBf,KEY": the value encrypted with Blowfish (ECB, PKCS5 padding) under KEY, in
 * lower-case hex, as some sites want the password for their login.
 */
public final class Rt2AuthBfFunction extends XmlFunction {

    public Rt2AuthBfFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        String text = asText(input);
        if (text == null || params.length < 2) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            // The key is the UTF-8 bytes of the trimmed param; a length Blowfish refuses throws
            // and ends as null below.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(param(1).getBytes(StandardCharsets.UTF_8), "Blowfish"));
            // PKCS5 padding fills whole 8-byte blocks, so a 10-byte value gives 16 bytes, that is
            // 32 hex digits.
            return HashUtils.toHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
