/*
 * Subtracts param 1 from the script value; toNumber parses both, and either failing to parse gives
 * null.
 */
package com.zalnodor.balance.core.repository.xml.function;

import java.math.BigDecimal;

/**
 * "sub,N": the value minus N.
 */
public final class SubFunction extends XmlFunction {

    public SubFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        BigDecimal value = toNumber(input);
        BigDecimal operand = toNumber(param(1));
        // Example: value "1 234,50" with "sub,34.5" gives 1200.00, which toText prints as "1200".
        return value != null && operand != null ? toText(value.subtract(operand)) : null;
    }
}
