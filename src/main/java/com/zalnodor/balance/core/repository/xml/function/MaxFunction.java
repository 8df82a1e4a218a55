/*
 * Delegates to the shared extreme helper with true to select the largest value; that helper does
 * the parsing and the comparing.
 */
package com.zalnodor.balance.core.repository.xml.function;

/**
 * "max,N1,N2...": the largest of the value (every element of an array) and the Ns.
 */
public final class MaxFunction extends XmlFunction {

    public MaxFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        return extreme(input, true);
    }
}
