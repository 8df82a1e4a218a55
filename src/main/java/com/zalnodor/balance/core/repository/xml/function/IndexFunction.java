/*
 * Turns the input into an array, where a single text is one element and null is empty, and picks
 * one element.
 */
package com.zalnodor.balance.core.repository.xml.function;

/**
 * "index,N": element N (from 1) of the value; a plain text is its own element 1.
 */
public final class IndexFunction extends XmlFunction {

    public IndexFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        String[] items = input instanceof String[] ? (String[]) input
                : input != null ? new String[]{input.toString()} : new String[0];
        try {
            // Any bad index becomes null: "index,2" on ["a", "b"] gives "b", while 0, 3 or a
            // non-number give null.
            return items[Integer.parseInt(param(1)) - 1];
        } catch (RuntimeException e) {
            return null;
        }
    }
}
