/*
 * Maps a rule type code to the Notification subclass that evaluates it, passing the code on so
 * each rule can branch on it. Unknown codes throw IllegalArgumentException.
 */
package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Notification;

public final class RuleFactory {
    public static Notification create(int type) {
        Notification rule;
        switch (type) {
            case 1:
            case 2:
            case 3:
                rule = new AmountRule(type);
                break;
            // These four codes all compare the balance with one fixed target value.
            case 4:
            case 5:
            case 8:
            case 9:
                rule = new TargetRule(type);
                break;
            case 6:
                rule = new RangeRule(type);
                break;
            case 7:
                rule = new ThresholdRule(type);
                break;
            case 10:
                rule = new NotReceivedRule(type);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return rule;
    }
}
