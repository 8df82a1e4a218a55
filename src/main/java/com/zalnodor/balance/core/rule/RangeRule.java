/*
 * Rule of type 6 that fires when the new balance lies strictly between two bounds read from the
 * rule value. It keeps AmountRule's difference bookkeeping and message.
 */
package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Balance;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RangeRule extends AmountRule {
    public RangeRule(int type) {
        super(type);
    }

    @Override
    public final boolean matches(Balance newBalance) {
        String range = getValue();
        if (range != null) {
            // the value holds the two bounds, each with an optional sign and decimal part, such
            // as "-5.5-10"; a minus right after a digit separates them
            Matcher numbers = Pattern.compile("(?<![\\d.])-?\\d+(\\.\\d+)?").matcher(range);
            List<Double> values = new ArrayList<Double>();
            while (numbers.find()) {
                try {
                    values.add(Double.parseDouble(numbers.group()));
                } catch (NumberFormatException e) {
                }
            }
            // A value with a single number, or none, never matches, and numbers after the second
            // are ignored.
            if (values.size() < 2)
                return false;
            // Bounds are exclusive and ordered, so for "-5.5-10" a balance of 0 matches but -5.5
            // or 10 does not, and a first bound above the second matches nothing.
            boolean isMatched = values.get(0) < newBalance.getValue() && newBalance.getValue() < values.get(1);
            if (isMatched)
                difference = newBalance.getValue() - getLastBalance().getValue();
            return isMatched;
        }
        return false;
    }
}
