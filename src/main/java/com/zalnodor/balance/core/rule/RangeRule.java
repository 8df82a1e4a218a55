package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Balance;

import java.util.ArrayList;
import java.util.List;

public final class RangeRule extends AmountRule {
    public RangeRule(int type) {
        super(type);
    }

    @Override
    public final boolean matches(Balance newBalance) {
        String range = getValue();
        if (range != null) {
            // the value holds the two bounds separated by non-digits
            String numbers[] = getValue().split("\\D+");
            List<Double> values = new ArrayList<Double>();
            for (String number : numbers) {
                try {
                    values.add(Double.parseDouble(number));
                } catch (NumberFormatException e) {
                }
            }
            if (values.size() < 2)
                return false;
            // Both bounds are exclusive and taken in written order.
            boolean ret = values.get(0) < newBalance.getAmount() && newBalance.getAmount() < values.get(1);
            if (ret)
                difference = newBalance.getAmount() - getLastBalance().getAmount();
            return ret;
        }
        return false;
    }
}
