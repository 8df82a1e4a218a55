package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Notification;

public final class RuleFactory {
    /**
     * The code is passed on because AmountRule and TargetRule switch on it. Unknown codes throw
     * IllegalArgumentException.
     */
    public static Notification create(int type) {
        Notification base;
        switch (type) {
            case 1:
            case 2:
            case 3:
                base = new AmountRule(type);
                break;
            case 4:
            case 5:
            case 8:
            case 9:
                base = new TargetRule(type);
                break;
            case 6:
                base = new RangeRule(type);
                break;
            case 7:
                base = new ThresholdRule(type);
                break;
            case 10:
                base = new NotReceivedRule(type);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return base;
    }
}
