package com.zalnodor.balance.core.repository.xml.function;

import java.math.BigDecimal;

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
            return new BigDecimal(value.replaceAll("[\\s\\u00a0]", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String toText(BigDecimal number) {
        return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
    }
}
