/*
 * Base of the script value functions: each subclass gets the attribute split at commas, reads its
 * arguments through param and builds its result with the shared helpers. asText reduces a value to
 * one text, toNumber parses that into a BigDecimal and toText prints a result. extreme and hmac
 * hold whole min/max and HMAC computations for subclasses to call, and every path returns null
 * instead of throwing when the input or the arguments don't fit.
 */
package com.zalnodor.balance.core.repository.xml.function;

import com.zalnodor.balance.core.util.HashUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A function of a script element's "function" attribute ("name,param1,param2..."): it turns the
 * element's value into another; null when it can't.
 */
public abstract class XmlFunction {

    /**
     * The attribute split at commas; [0] is the function's name.
     */
    protected final String[] params;

    protected XmlFunction(String[] params) {
        this.params = params;
    }

    public abstract Object apply(Object input);

    protected final String param(int index) {
        // An index past the end gives null rather than throwing, and present params are trimmed,
        // so "sub, 5" reads "5".
        return index < params.length ? params[index].trim() : null;
    }

    /**
     * The value as one text: an array gives its first element.
     */
    static String asText(Object value) {
        if (value instanceof String[]) {
            String[] items = (String[]) value;
            return items.length > 0 ? items[0] : null;
        }
        return value != null ? value.toString() : null;
    }

    /**
     * A number as sites write it ("1 234,50"); null when the text is none.
     */
    static BigDecimal toNumber(Object input) {
        String value = asText(input);
        if (value == null) {
            return null;
        }
        try {
            // Spaces and no-break spaces are removed and the decimal comma becomes a point, so "1
            // 234,50" parses as 1234.50; a text such as "1,234.50" becomes "1.234.50", which fails
            // and gives null.
            return new BigDecimal(value.replaceAll("[\\s\\u00a0]", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String toText(BigDecimal number) {
        // Zero is written as "0" whatever its scale; other numbers lose trailing zeros and print
        // without an exponent, so 12.500 gives "12.5" and 1.2E+3 gives "1200".
        return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
    }

    /**
     * The smallest (or largest) of the value (every element of an array) and the params.
     */
    final Object extreme(Object input, boolean largest) {
        // A single value is wrapped in an array so that one loop handles both cases.
        Object[] values = input instanceof String[] ? (Object[]) input : new Object[]{input};
        BigDecimal result = null;
        // Indexes below values.length read the values and the rest map to params 1 onward, since
        // params[0] is the name. Example: value "7" with "max,3,9" makes 1+3-1=3 steps reading 7,
        // 3 and 9, which gives "9".
        for (int i = 0; i < values.length + params.length - 1; i++) {
            BigDecimal number = toNumber(i < values.length ? values[i] : param(i - values.length + 1));
            // Entries that don't parse are skipped; only when none of them parses is the result
            // null.
            if (number != null) {
                result = result == null ? number : largest ? result.max(number) : result.min(number);
            }
        }
        return result != null ? toText(result) : null;
    }

    /**
     * The HMAC of the value under the key in param 1, in lower-case hex.
     */
    final Object hmac(String algorithm, Object input) {
        String text = asText(input);
        if (text == null || params.length < 2) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance(algorithm);
            // The same algorithm name serves the Mac and its key, and param 1's UTF-8 bytes are
            // the key; an unknown name or a rejected key ends as null below.
            mac.init(new SecretKeySpec(param(1).getBytes(StandardCharsets.UTF_8), algorithm));
            return HashUtils.toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
