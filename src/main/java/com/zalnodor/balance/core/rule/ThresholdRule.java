/*
 * Rule of type 7 that fires when the balance moves from above a threshold to at or below it.
 */
package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.model.Notification;

public final class ThresholdRule extends Notification {
    ThresholdRule(int type) {
        super(type);
    }

    @Override
    public final boolean matches(Balance newBalance) {
        try {
            double threshold = getNumericValue();
            // With a threshold of 100, last 120 and new 100 match, but last 100 and new 80 do not,
            // because the last balance was not above the threshold.
            boolean isMatched = getLastBalance().getValue() > threshold && newBalance.getValue() <= threshold;

            return isMatched;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
