/*
 * Rule that compares the new balance with a target from the rule value. Type 4 fires below the
 * target, 5 above it, 8 on equality and 9 on inequality, and 8 and 9 compare the value text
 * directly for balances of type 1.
 */
package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Balance;

public final class TargetRule extends AmountRule {

    TargetRule(int type) {
        super(type);
    }

    @Override
    public final boolean matches(Balance newBalance) {
        try {
            boolean isMatched;
            // A non-numeric value makes the amount compares return false; the text compares of
            // 8 and 9 don't parse it.
            boolean textCompare = (getType() == 8 || getType() == 9) && newBalance.getType() == 1;
            // With a text compare the target stays 0 and is never read.
            double target = textCompare ? 0 : getNumericValue();

            switch (getType()) {
                case 4:
                    // With a target of 50, a balance of 40 matches type 4, and exactly 50 matches
                    // neither 4 nor 5.
                    isMatched = target > newBalance.getValue();
                    break;
                case 5:
                    isMatched = target < newBalance.getValue();
                    break;
                case 8:
                    // Numeric balances of type 0 use exact double equality, and a balance type
                    // other than 0 or 1 gives no match.
                    if (newBalance.getType()==0)
                        isMatched = target == newBalance.getValue();
                    else if (newBalance.getType()==1)
                        isMatched = newBalance.getValueString().equals(getValue());
                    else isMatched = false;
                    break;
                case 9:
                    // This inverts type 8 only for balance types 0 and 1, and other balance types
                    // still give no match rather than a match.
                    if (newBalance.getType()==0)
                        isMatched = target != newBalance.getValue();
                    else if (newBalance.getType()==1)
                        isMatched = !newBalance.getValueString().equals(getValue());
                    else isMatched = false;
                    break;
                default:
                    isMatched = false;
            }
            if (isMatched)
                difference = newBalance.getValue() - getLastBalance().getValue();

            return isMatched;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
