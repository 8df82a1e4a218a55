/*
 * Reorders the accounts of one group and stores the new order through the content resolver.
 * moveAccount first calls getItems, which reads the group's accounts sorted by
 * account_order_index. getItems reports the list, and the moved account's position, through an
 * OrderCallback that writes the selectedIndex and accounts fields. moveAccount then rearranges
 * that list in place for the given MoveAction code and passes it to saveOrder, which numbers the
 * rows by list position.
 */
package com.zalnodor.balance.labels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.model.AccountItem;
import com.zalnodor.balance.io.CursorUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class AccountOrder {
	/**
	 * Position in accounts of the account being moved; getItems sets it only when a row's id
	 * matches the requested one.
	 */
	private int selectedIndex;
	private List<AccountItem> accounts;

	public static final class MoveAction {
		public static final int MOVE_TO_TOP = 1;
		public static final int MOVE_TO_BOTTOM = 2;
		public static final int MOVE_UP = 3;
		public static final int MOVE_DOWN = 4;
		public static final int SORT = 5;
		/**
		 * Backing array for values(), which hands out a clone so callers cannot change it.
		 */
		private static final int[] VALUES = {MOVE_TO_TOP, MOVE_TO_BOTTOM, MOVE_UP, MOVE_DOWN, SORT};

		public static int[] values() {
			return VALUES.clone();
		}

		protected MoveAction() {
		}
	}

	/**
	 * Lets getItems fill the instance's fields without returning two values.
	 */
	private interface OrderCallback {
		void setSelectedIndex(int index);

		void setAccounts(List<AccountItem> items);
	}

	/**
	 * Rewrites account_order_index as the 1-based list position, e.g. [A, B, C] stores 1, 2, 3;
	 * one ContentValues is reused, and each put replaces the previous index.
	 */
	private static void saveOrder(Context context, Iterable<AccountItem> items) {
		final ContentValues values = new ContentValues();
		int index = 1;
		for (AccountItem item : items) {
			values.put("account_order_index", index++);
			Cursor cursor = context.getContentResolver().query(
					BalanceContract.Accounts.contentUri,
					new String[]{"_id"},
					"_id= ?",
					new String[]{String.valueOf(item.getId())}, null);
			try {
				// The update runs only when a row with that id is present.
				if (cursor != null && cursor.moveToFirst()) {
					context.getContentResolver().update(BalanceContract.Accounts.contentUri, values,
                            "_id= ?",
                            new String[]{String.valueOf(item.getId())});
				}
			} finally {
				CursorUtils.closeQuietly(cursor);
			}
		}
	}

    /**
     * groupId is the account_group being reordered and accountId is the moved item. An unknown action
     * falls to default and still rewrites the current order.
     */
    public final void moveAccount(Context context, int accountId, int action, int groupId) {
		getItems(context, new OrderCallback() {
			@Override
			public void setAccounts(List<AccountItem> items) {
				accounts = items;
			}

			@Override
			public void setSelectedIndex(int index) {
				selectedIndex = index;
			}
		}, accountId, groupId);

		// With zero or one account nothing can move, and the saving step is skipped too.
		if (accounts.size() <= 1) {
			return;
		}

		switch (action) {
			// Shifts the items above down one slot, e.g. [A, B, C, D] with index 2 becomes [C, A,
			// B, D].
			case MoveAction.MOVE_TO_TOP:
				if (selectedIndex > 0) {
					AccountItem oldItem = accounts.get(selectedIndex);
					for (int i = selectedIndex - 1; i >= 0; i--) {
						accounts.set(i + 1, accounts.get(i));
					}
					accounts.set(0, oldItem);
				}
				break;
			// Shifts the items below up one slot, e.g. [A, B, C, D] with index 1 becomes [A, C, D,
			// B].
			case MoveAction.MOVE_TO_BOTTOM:
				if (selectedIndex < accounts.size() - 1) {
					AccountItem oldItem = accounts.get(selectedIndex);
					for (int i = selectedIndex + 1; i < accounts.size(); i++) {
						accounts.set(i - 1, accounts.get(i));
					}
					accounts.set(accounts.size() - 1, oldItem);
				}
				break;
			// Swaps the account with its neighbour above; MOVE_DOWN swaps it with the one below.
			case MoveAction.MOVE_UP:
				if (selectedIndex > 0) {
					AccountItem oldItem = accounts.get(selectedIndex - 1);
					accounts.set(selectedIndex - 1, accounts.get(selectedIndex));
					accounts.set(selectedIndex, oldItem);
				}
				break;
			case MoveAction.MOVE_DOWN:
				if (selectedIndex < accounts.size() - 1) {
					AccountItem oldItem = accounts.get(selectedIndex + 1);
					accounts.set(selectedIndex + 1, accounts.get(selectedIndex));
					accounts.set(selectedIndex, oldItem);
				}
				break;
			case MoveAction.SORT:
				Collections.sort(accounts, new AccountComparator(false));
				break;
			default:
				break;
		}
		// Runs for every action that reaches here, including unknown codes and moves already at
		// the edge.
		saveOrder(context, accounts);
	}

	private void getItems(
			Context context, OrderCallback itemsSetter, 
			int currentId, int groupId) {
		// Leaves out rows with account_status 102; the ordering makes list positions match the
		// stored order.
		final Cursor cursor = context.getContentResolver().query(
				BalanceContract.Accounts.accountsWithBalancesUri,
				null, 
				"account_status<>102 AND account_group= ?",
				new String[]{String.valueOf(groupId)},
				"account_order_index");
		final List<AccountItem> requiredItems = new LinkedList<>();
		
		try {
			if (cursor != null) {
				int index = 0;
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					final AccountItem item = new AccountItem(
							CursorUtils.getInt(cursor, "_id"),
                            CursorUtils.getDouble(cursor, "balance_value_double0"));
					
					requiredItems.add(item);

					if (item.getId() == currentId) {
						itemsSetter.setSelectedIndex(index);
					}
					index++;
				}
				// Handed over only when the query returned a cursor.
				itemsSetter.setAccounts(requiredItems);
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}
}
