package com.zalnodor.balance.core.repository.xml.function;

import java.math.BigDecimal;

/**
 * "max,N1,N2...": the largest of the value (every element of an array) and the Ns.
 */
public final class MaxFunction extends XmlFunction {

    public MaxFunction(String[] params) {
        super(params);
    }

    @Override
    public Object apply(Object input) {
        Object[] values = input instanceof String[] ? (Object[]) input : new Object[]{input};
        BigDecimal result = null;
        for (int i = 0; i < values.length + params.length - 1; i++) {
            BigDecimal number = toNumber(i < values.length ? values[i] : param(i - values.length + 1));
            if (number != null) {
                result = result == null ? number : result.max(number);
            }
        }
        return result != null ? toText(result) : null;
    }
}
