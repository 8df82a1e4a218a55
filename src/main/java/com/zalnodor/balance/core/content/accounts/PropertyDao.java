/*
 * Keeps named string properties per account, one row per pair of account id and property_name.
 * saveProperty inserts or overwrites the row for that pair, getProperty reads one value,
 * getProperties reads all of them, and deleteProperties removes an account's set.
 */
package com.zalnodor.balance.core.content.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.io.CursorUtils;

import java.util.HashMap;
import java.util.Map;

public final class PropertyDao {
	public static void saveProperty(Context context, int accountId, String name,
			String value) {
		ContentValues values = new ContentValues();
		values.put("property_account_id", accountId);
		values.put("property_name", name);
		values.put("property_value", value);
		Cursor cursor = context.getContentResolver().query(
				BalanceContract.Properties.contentUri,
				null,
				"property_account_id= ? AND property_name= ?",
				new String[] { String.valueOf(accountId), name }, null);

		try {
			// The lookup uses the same pair as the update, so writes made here keep at most one
			// row per name and account.
			if (!cursor.moveToFirst()) {
				context.getContentResolver().insert(BalanceContract.Properties.contentUri,
						values);
			} else {
				context.getContentResolver().update(
						BalanceContract.Properties.contentUri,
						values,
						"property_account_id= ? AND property_name= ?",
						new String[] { String.valueOf(accountId), name });
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Removes every property of the account.
	 */
	public static void deleteProperties(Context context, int accountId) {
		context.getContentResolver().delete(BalanceContract.Properties.contentUri,
				"property_account_id= ?", new String[] { String.valueOf(accountId) });
	}

	public static Map<String, String> getProperties(Context context,
			int accountId) {
		Cursor cursor = context.getContentResolver().query(
				BalanceContract.Properties.contentUri,
				null,
				"property_account_id= ?",
				new String[] { String.valueOf(accountId) }, null);
		// Keyed by property_name; if two rows shared a name, the one read later would win.
		Map<String, String> props = new HashMap<String, String>();
		try {
			// An empty cursor skips the loop and gives an empty map.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				props.put(CursorUtils.getString(cursor, "property_name"),
						CursorUtils.getString(cursor, "property_value"));
				cursor.moveToNext();
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return props;
	}

	public static String getProperty(Context context, int accountId, String name) {
		Cursor cursor = context.getContentResolver().query(
				BalanceContract.Properties.contentUri,
				null,
				"property_account_id= ?  AND property_name= ? ",
				new String[] { String.valueOf(accountId), name }, null);
		// Stays null when the account has no property of this name.
		String value = null;
		try {
			if (cursor.moveToFirst()) {
				value = CursorUtils.getString(cursor, "property_value");
			}
			return value;
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}

}
