/*
 * Notification rule that compares the new balance with the last stored balance. Type 3 fires on a
 * rise, 2 on a drop and 1 on any change, and a match records the signed change that describe
 * prints.
 */
package com.zalnodor.balance.core.rule;

import android.content.Context;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.model.Notification;
import com.zalnodor.balance.view.AmountFormat;

public class AmountRule extends Notification {

    /**
     * Signed change from the last balance to the new one, such as last 100 and new 85 giving -15.
     * It is written only when matches returns true, so a failed check keeps the previous value,
     * and subclasses in this package write it the same way.
     */
    double difference;

    AmountRule(int type) {
        super(type);
    }

    @Override
    public boolean matches(Balance newBalance) {
        try {
            boolean isMatched;

            switch (getType()) {
                case 3:
                    isMatched = getLastBalance().getValue() < newBalance.getValue();
                    break;
                case 1:
                    // Exact double equality, so any nonzero change matches, however small.
                    isMatched = !(getLastBalance().getValue() == newBalance.getValue());
                    break;
                case 2:
                    isMatched = getLastBalance().getValue() > newBalance.getValue();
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

    @Override
    public final String describe(Context ctx, Account account, Balance newValue) {
        // Reads difference from the last matching call, so call matches before describe. The text
        // is the account name, the formatted new balance and, in parentheses, the difference in
        // the balance's format followed by its units.
        return account.getName() + ": " + AmountFormat.formatBalance(newValue) + " (" + AmountFormat.formatAmount(difference, newValue.getFormat()) + " " + newValue.getUnits() + ")";
    }
}
