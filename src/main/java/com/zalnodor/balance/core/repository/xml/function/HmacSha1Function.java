/*
 * Delegates to the shared hmac helper in XmlFunction, naming the HmacSHA1 algorithm; only that
 * name differs from the MD5 variant.
 */
package com.zalnodor.balance.core.repository.xml.function;

/**
 * "HmacSHA1,KEY": the HMAC-SHA1 of the value under KEY, in lower-case hex.
 */
public final class HmacSha1Function extends XmlFunction {

    public HmacSha1Function(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        return hmac("HmacSHA1", input);
    }
}
