/*
 * Persists account balances through the content resolver and reads them back as Balance objects.
 * saveBalance turns a Balance into columns and passes them to upsertBalance, which looks the row
 * up by balance_id and account id. An existing row of type 0 first gets its change columns
 * recomputed from the stored row by buildDeltaValues. A new row is inserted and may take a free
 * account_balance_ slot of its account. Account slots, setBalanceColor and getBalance all work
 * with the row _id, not the balance_id string.
 */
package com.zalnodor.balance.core.content.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.io.CursorUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public final class BalanceDao {
	/**
	 * Stores one balance of an account and returns its row _id. An empty balanceId falls back to
	 * the id carried by balance. Whatever status balance has is overwritten in upsertBalance.
	 */
	public static int saveBalance(Context context, int accountId,
			String balanceId, Balance balance) {
		ContentValues balanceValues = new ContentValues();
		balanceValues.put("balance_account_id", accountId);
		// TextUtils.isEmpty covers both null and "", and either one falls back to the Balance's
		// own id. The same choice is made again for the lookup key below, so the stored column and
		// the query match.
		balanceValues.put("balance_id",
				TextUtils.isEmpty(balanceId) ? balance.getBalanceId() : balanceId);
		balanceValues.put("balance_name", balance.getName());
		balanceValues.put("balance_update_time", balance.getUpdateTime());
		balanceValues.put("balance_status", balance.getStatus());
		balanceValues.put("balance_type", balance.getType());
		balanceValues.put("balance_value_double", balance.getValue());
		balanceValues.put("balance_value_string", balance.getValueString());
		balanceValues.put("balance_units", balance.getUnits());
		balanceValues.put("balance_units_orientation",
				balance.getUnitsOrientation());
		balanceValues.put("balance_format", balance.getFormat());
		balanceValues.put("balance_fractional", balance.isFractional() ? 1 : 0);
		return upsertBalance(context, accountId,
				TextUtils.isEmpty(balanceId) ? balance.getBalanceId() : balanceId,
				balanceValues);
	}

	/**
	 * Returns the _id of the updated or inserted row. The lookup matches balance_id and account
	 * together, so one balance_id under two accounts gives two rows. Updated rows get status 1 and
	 * inserted rows status 0.
	 */
	private static int upsertBalance(Context context, int accountId,
			String balanceId, ContentValues values) {
		int balanceDbId = -1;
		Cursor storedBalanceCursor = context.getContentResolver().query(
				BalanceContract.Balances.contentUri, null,
				"balance_id = ? AND balance_account_id = ?",
				new String[] { String.valueOf(balanceId),
						String.valueOf(accountId) }, null);
		try {
			if (storedBalanceCursor != null && storedBalanceCursor.moveToFirst()) {
				Balance storedBalance = readBalance(storedBalanceCursor);
				balanceDbId = CursorUtils.getInt(storedBalanceCursor, "_id");

				// Only type 0 rows track changes. The new value and time are read back from values
				// and unboxed, so both keys must be present.
				if (storedBalance.getType() == 0) {
					values.putAll(buildDeltaValues(storedBalance,
							values.getAsDouble("balance_value_double"),
							values.getAsLong("balance_update_time")));
				}
				values.put("balance_status", 1);
				context.getContentResolver().update(
						BalanceContract.Balances.contentUri,
						values,
						"balance_id= ? AND balance_account_id= ?",
						new String[] { String.valueOf(balanceId),
								String.valueOf(accountId) });
			} else {
				values.put("balance_status", 0);
				// The insert URI ends in the new row id, which becomes the returned _id.
				balanceDbId = Integer.parseInt(context.getContentResolver()
						.insert(BalanceContract.Balances.contentUri, values)
						.getLastPathSegment());

				// find next empty balance spot in account for showing on
				// account card
				boolean hideInCard = values
						.getAsInteger("balance_type")
						.equals(0)
						&& values.getAsDouble("balance_value_double") == 0
						|| values.getAsInteger("balance_type").equals(1)
						&& TextUtils.isEmpty(values
								.getAsString("balance_value_string"));
				// hideInCard is true for a type 0 balance with value 0, or a type 1 balance with
				// an empty string; && binds tighter than ||, so these are two separate cases.
				Cursor accountCursor = AccountsDbController
						.queryAccountById(context, accountId);
				if (accountCursor.moveToFirst()) {
					// Looks for the first NULL column among account_balance_0 to
					// account_balance_10. Slot 0 is filled even for a hidden balance, but a later
					// free slot is not. With slots 0 and 1 taken, a zero-valued type 0 balance
					// stops at slot 2 and gets no slot; with all eleven taken, no balance gets
					// one.
					for (int i = 0; i < 11; i++) {
						if (CursorUtils.isNull(accountCursor,
								"account_balance_" + i)) {
							if (i != 0 && hideInCard) {
								break;
							}
							ContentValues accountValues = new ContentValues();
							accountValues.put(
									"account_balance_" + i,
									balanceDbId);
							AccountsDbController.upsertAccountValues(context,
									accountId, accountValues);
							break;
						}
					}
				}
				CursorUtils.closeQuietly(accountCursor);
			}
		} finally {
			CursorUtils.closeQuietly(storedBalanceCursor);
		}
		return balanceDbId;
	}

	public static void setBalanceColor(Context context, int id, int color) {
		ContentValues balanceValues = new ContentValues();
		balanceValues.put("balance_color", color);
		context.getContentResolver().update(
				BalanceContract.Balances.contentUri,
				balanceValues,
				"_id= ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Builds the fourteen columns balance_delta_minus_1..7 and balance_delta_plus_1..7, where
	 * column n holds Balance index n-1. Periods are compared with GregorianCalendar in the default
	 * time zone and locale, so day, week and month boundaries follow the device settings.
	 */
	private static ContentValues buildDeltaValues(Balance prev,
			double newValue, long newTime) {
		ContentValues values = new ContentValues();

		GregorianCalendar prevCal = new GregorianCalendar();
		prevCal.setTimeInMillis(prev.getUpdateTime());
		GregorianCalendar newCal = new GregorianCalendar();
		newCal.setTimeInMillis(newTime);

		// Example: prev on Jan 31 has a month minus (index 3, column _4) of 40 and the new value
		// comes on Feb 1, so _6 gets 40 before _4 restarts below. Within one month, _6 keeps its
		// stored value.
		if (prevCal.get(GregorianCalendar.MONTH) != newCal
				.get(GregorianCalendar.MONTH)) {
			// Month has changed: slot 6 takes the deltas of the finished month
			values.put("balance_delta_minus_6",
					prev.getDeltaMinus(3));
			values.put("balance_delta_plus_6",
					prev.getDeltaPlus(3));
		} else {
			values.put("balance_delta_minus_6",
					prev.getDeltaMinus(5));
			values.put("balance_delta_plus_6",
					prev.getDeltaPlus(5));
		}

		// then, calculate new ones for each period
		for (int i = 0; i <= 6; i++) {
			if (i == 5)
				continue; // slot 6 is set above
			// A drop sets only the minus delta and a rise only the plus delta; an unchanged value
			// gives 0 for both. For prev 100 and new 80, minus is 20 and plus is 0.
			double deltaMinus = newValue < prev.getValue() ? Math.abs(prev.getValue()
					- newValue) : 0;
			double deltaPlus = newValue > prev.getValue() ? Math.abs(newValue
					- prev.getValue()) : 0;
			// Index 0 (column _1) never adds the stored value, so it always holds just the latest
			// change. The other columns accumulate while their day, week or month of the same
			// year, or the year, matches: a stored minus of 30 on the same day plus a drop of 20
			// gives 50.
			boolean sameYear = prevCal.get(GregorianCalendar.YEAR) == newCal
					.get(GregorianCalendar.YEAR);
			if (i == 1 && sameYear
					&& prevCal.get(GregorianCalendar.DAY_OF_YEAR) == newCal
							.get(GregorianCalendar.DAY_OF_YEAR)
					|| i == 2 && sameYear
					&& prevCal.get(GregorianCalendar.WEEK_OF_YEAR) == newCal
							.get(GregorianCalendar.WEEK_OF_YEAR)
					|| i == 3 && sameYear
					&& prevCal.get(GregorianCalendar.MONTH) == newCal
							.get(GregorianCalendar.MONTH)
					|| i == 4 && sameYear
					|| i == 6) {
				// still in the same period (always for slot 7): the change
				// adds to the stored deltas
				deltaMinus += prev.getDeltaMinus(i);
				deltaPlus += prev.getDeltaPlus(i);
			}

			// Once a period has ended, its stored total is dropped and the column holds only this
			// change.
			values.put("balance_delta_minus_" + (i + 1), deltaMinus);
			values.put("balance_delta_plus_" + (i + 1), deltaPlus);
		}
		return values;
	}

	/**
	 * Returns null when the query gives no cursor or no row with this _id.
	 */
	public static Balance getBalance(Context context, int id) {
		Cursor cursor = context.getContentResolver().query(BalanceContract.Balances.contentUri,
				null, "_id = ?",
				new String[] { String.valueOf(id) }, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return readBalance(cursor);
				}
			}
			return null;
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Reads a Balance from columns whose names end in suffix. Returns null when c is null or its
	 * suffixed _id is NULL. Unlike readBalance, it leaves balance_id, update time and deltas
	 * unset.
	 */
	public static Balance readBalanceAliased(Cursor c, String suffix) {
		Balance balance = null;
		if (c != null && !CursorUtils.isNull(c, "_id" + suffix)) {
			balance = new Balance();
			balance.setId(CursorUtils.getInt(c, "_id" + suffix));
			balance.setType(CursorUtils.getInt(c, "balance_type" + suffix));
			balance.setName(CursorUtils.getString(c, "balance_name" + suffix));
			balance.setStatus(CursorUtils.getInt(c, "balance_status" + suffix));
			balance.setUnits(CursorUtils.getString(c, "balance_units" + suffix));
			balance.setUnitsOrientation(CursorUtils.getInt(c, "balance_units_orientation" + suffix));
			balance.setFormat(CursorUtils.getString(c, "balance_format" + suffix));
			balance.setFractional(CursorUtils.getInt(c, "balance_fractional" + suffix) == 1);
			balance.setValue(CursorUtils.getDouble(c, "balance_value_double" + suffix));
			balance.setValueString(CursorUtils.getString(c, "balance_value_string" + suffix));
			balance.setColor(CursorUtils.getInt(c, "balance_color" + suffix));
		}
		return balance;
	}

	@Nullable
	private static Balance readBalance(@Nullable Cursor cursor) {
		if (cursor != null) {
			Balance balance = new Balance();
			balance.setId(CursorUtils.getInt(cursor, "_id"));
			balance.setBalanceId(CursorUtils.getString(cursor, "balance_id"));
			balance.setName(CursorUtils.getString(cursor, "balance_name"));
			balance.setUpdateTime(CursorUtils.getLong(cursor, "balance_update_time"));
			balance.setType(CursorUtils.getInt(cursor, "balance_type"));
			balance.setStatus(CursorUtils.getInt(cursor, "balance_status"));
			balance.setUnits(CursorUtils.getString(cursor, "balance_units"));
			balance.setUnitsOrientation(CursorUtils.getInt(cursor, "balance_units_orientation"));
			balance.setFractional(CursorUtils.getInt(cursor, "balance_fractional") == 1);
			balance.setFormat(CursorUtils.getString(cursor, "balance_format"));
			balance.setValue(CursorUtils.getDouble(cursor, "balance_value_double"));
			balance.setValueString(CursorUtils.getString(cursor, "balance_value_string"));
			balance.setColor(CursorUtils.getInt(cursor, "balance_color"));
			for (int i = 0; i <= 6; i++) {
				balance.setDeltaMinus(i,
						CursorUtils.getDouble(cursor, "balance_delta_minus_"
								+ (i + 1)));
				balance.setDeltaPlus(i,
						CursorUtils.getDouble(cursor, "balance_delta_plus_"
								+ (i + 1)));
			}
			return balance;
		}
		return null;
	}

	/**
	 * Returns the account's balances in ascending _id order, or an empty list when there are none
	 * or the cursor is null.
	 */
	public static List<Balance> getBalances(Context context, int accountId) {
		Cursor cursor = context.getContentResolver().query(
				BalanceContract.Balances.contentUri,
				null,
				"balance_account_id = ?",
				new String[] { String.valueOf(accountId) },
				"_ID ASC");
		List<Balance> balances = new ArrayList<Balance>();
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					balances.add(readBalance(cursor));
					cursor.moveToNext();
				}
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return balances;
	}

	/**
	 * Keeps an existing balance_id. Otherwise it builds one from the units and a per-units
	 * counter, which it updates in unitsCount, so ids only stay distinct when one map is shared.
	 * From an empty map, two balances in "MB" get "MB1" and "MB2".
	 */
	public static String buildBalanceId(Map<String, Integer> unitsCount, Balance balance) {
		String ret;
		if (TextUtils.isEmpty(balance.getBalanceId())) {
			Integer balanceNum = unitsCount.get(balance.getUnits());
			if (balanceNum == null)
				balanceNum = 0;
			ret = balance.getUnits() + (++balanceNum);
			unitsCount.put(balance.getUnits(), balanceNum);
		} else {
			ret = balance.getBalanceId();
		}
		return ret;
	}

	/**
	 * Deletes all balance rows of the account; account_balance_ slots that point to them are left
	 * as they are.
	 */
	public static void deleteBalances(Context context, int accountId) {
		context.getContentResolver().delete(
				BalanceContract.Balances.contentUri,
				"balance_account_id = ?",
				new String[] { String.valueOf(accountId) });
	}

}
