/*
 * Rule of type 10 that fires when the new balance arrives with status 2 while the last one had
 * another status. Its message adds a localized label to the account name and balance.
 */
package com.zalnodor.balance.core.rule;

import android.content.Context;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.model.Notification;
import com.zalnodor.balance.view.AmountFormat;
import com.zalnodor.balancepro.R;

public final class NotReceivedRule extends Notification {
    NotReceivedRule(int type) {
        super(type);
    }

    @Override
    public final boolean matches(Balance newBalance) {
        try {
            // The result is discarded and the call matters only if it throws
            // NumberFormatException, which the catch turns into no match.
            getNumericValue();
            // Only the change into status 2 counts, so a second status-2 balance in a row does not
            // fire again.
            boolean isMatched = getType() == 10 && getLastBalance().getStatus() != 2 &&
                    newBalance.getStatus() == 2;
            return isMatched;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public final String describe(Context ctx, Account account, Balance newValue) {
        return account.getName() + ": " + AmountFormat.formatBalance(newValue) + " (" + ctx.getString(R.string.notification_type_not_received) + ")";
    }
}
