/*
 * Delegates to the shared extreme helper with false to select the smallest value; that helper does
 * the parsing and the comparing.
 */
package com.zalnodor.balance.core.repository.xml.function;

/**
 * "min,N1,N2...": the smallest of the value (every element of an array) and the Ns.
 */
public final class MinFunction extends XmlFunction {

    public MinFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        return extreme(input, false);
    }
}
