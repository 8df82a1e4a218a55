/*
 * Divides the parsed input by the first parameter and returns null instead of throwing when either
 * does not parse or the divisor is zero.
 */
package com.zalnodor.balance.core.repository.xml.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * "div,N": the value divided by N (to ten decimals); null for N = 0.
 */
public final class DivFunction extends XmlFunction {

    public DivFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        BigDecimal value = toNumber(input);
        BigDecimal divisor = toNumber(param(1));
        if (value == null || divisor == null || divisor.signum() == 0) {
            return null;
        }
        // Scale 10 with half-up rounding avoids the exception BigDecimal.divide throws for
        // non-terminating results; e.g. 1 / 3 becomes 0.3333333333 before toText.
        return toText(value.divide(divisor, 10, RoundingMode.HALF_UP));
    }
}
