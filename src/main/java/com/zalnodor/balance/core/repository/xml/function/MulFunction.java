/*
 * Multiplies the parsed input by the parsed first parameter and returns the product through
 * toText, or null if either does not parse; e.g. "2.5" with "mul,4" gives 10.
 */
package com.zalnodor.balance.core.repository.xml.function;

import java.math.BigDecimal;

/**
 * "mul,N": the value times N.
 */
public final class MulFunction extends XmlFunction {

    public MulFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        BigDecimal value = toNumber(input);
        BigDecimal operand = toNumber(param(1));
        return value != null && operand != null ? toText(value.multiply(operand)) : null;
    }
}
