/*
 * Callbacks from AccountProvider: one when an update finishes, one for each committed sub-account.
 */
package com.zalnodor.balance.core.account;

import com.zalnodor.balance.core.model.Account;

public interface AccountListener {
    void onAccountUpdated(AccountProvider provider);

    void onAccountChanged(Account pendingAccount);
}
