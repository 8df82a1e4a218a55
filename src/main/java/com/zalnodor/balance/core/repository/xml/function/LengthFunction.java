/*
 * Counts array elements or characters and returns the count as text; e.g. ["a", "b"] gives "2",
 * "abc" gives "3" and null gives null.
 */
package com.zalnodor.balance.core.repository.xml.function;

/**
 * "length": the number of elements of an array value, or of characters of a text.
 */
public final class LengthFunction extends XmlFunction {

    public LengthFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        if (input instanceof String[]) {
            return String.valueOf(((String[]) input).length);
        }
        return input != null ? String.valueOf(input.toString().length()) : null;
    }
}
