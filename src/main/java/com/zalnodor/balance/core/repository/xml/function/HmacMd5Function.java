package com.zalnodor.balance.core.repository.xml.function;

import com.zalnodor.balance.core.util.HashUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * "HmacMD5,KEY": the HMAC-MD5 of the value under KEY, in lower-case hex.
 */
public final class HmacMd5Function extends XmlFunction {

    public HmacMd5Function(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        String text = asText(input);
        if (text == null || params.length < 2) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(param(1).getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return HashUtils.toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
