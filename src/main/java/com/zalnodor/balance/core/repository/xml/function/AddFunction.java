/*
 * Parses both the input and the first parameter as numbers and returns their sum through toText.
 * If either does not parse the result is null; e.g. "10.5" with "add,2" gives the sum 12.5.
 */
package com.zalnodor.balance.core.repository.xml.function;

import java.math.BigDecimal;

/**
 * "add,N": the value plus N.
 */
public final class AddFunction extends XmlFunction {

    public AddFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        BigDecimal value = toNumber(input);
        BigDecimal operand = toNumber(param(1));
        return value != null && operand != null ? toText(value.add(operand)) : null;
    }
}
