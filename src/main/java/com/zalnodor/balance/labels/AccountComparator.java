package com.zalnodor.balance.labels;

import com.zalnodor.balance.core.model.AccountItem;

import java.util.Comparator;

/**
 * Orders accounts by balance.
 */
public final class AccountComparator implements Comparator<AccountItem> {

	private final boolean ascending;
	
	AccountComparator(boolean ascending) {
		// the argument is not used; the comparator always works in the default order
		this.ascending = false;
	}

	/**
	 * Orders by balance, smallest first: a smaller balance returns -1. Equal balances return 0,
	 * and Collections.sort is stable, so they keep their current relative order.
	 */
	@Override
	public final int compare(AccountItem first, AccountItem second) {
		final int value;
		if (this.ascending) {
			value = 0;
		} else {
			if (first.getBalance() < second.getBalance()) {
				value = -1;
			} else if (first.getBalance() > second.getBalance()) {
				value = 1;
			} else {
				value = 0;
			}
		}
		return value;
	}
}
