/*
 * Delegates to the shared hmac helper in XmlFunction, naming the HmacMD5 algorithm; only that name
 * differs from the SHA-1 variant.
 */
package com.zalnodor.balance.core.repository.xml.function;

/**
 * "HmacMD5,KEY": the HMAC-MD5 of the value under KEY, in lower-case hex.
 */
public final class HmacMd5Function extends XmlFunction {

    public HmacMd5Function(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        return hmac("HmacMD5", input);
    }
}
