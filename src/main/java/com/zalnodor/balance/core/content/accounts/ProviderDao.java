/*
 * Stores a data text and an md5 string for each provider_id. getProviderData and
 * isProviderMd5Match read the row through queryProvider, and isProviderMd5Match compares a given
 * md5 with the stored one. saveProvider inserts or updates the row for the id.
 */
package com.zalnodor.balance.core.content.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.io.CursorUtils;

public final class ProviderDao {

	private static final String PROVIDER_ID = "provider_id";

	private static Cursor queryProvider(Context context, String providerId) {
		return context.getContentResolver().query(
				BalanceContract.Providers.contentUri,
				null,
				PROVIDER_ID + "= ?",
				new String[] { providerId }, null);
	}

	/**
	 * Null when no row has this provider id.
	 */
	public static String getProviderData(Context context, String providerId) {
		Cursor cursor = queryProvider(context, providerId);
		try {
			if (cursor.moveToFirst()) {
				return CursorUtils.getString(cursor, "provider_data");
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * False when there is no row, when the stored md5 is null, or when the strings differ; a null
	 * newMd5 never matches.
	 */
	public static boolean isProviderMd5Match(Context context, String providerId, String newMd5) {
		boolean matches = false;
		Cursor cursor = queryProvider(context, providerId);
		try {
			if (cursor.moveToFirst()) {
				String oldMd5 = CursorUtils.getString(cursor, "provider_md5");
				matches = oldMd5 != null && oldMd5.equals(newMd5);
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return matches;
	}

	/**
	 * All three columns are written on both insert and update, so the stored md5 is always the one
	 * saved with the stored data.
	 */
	public static void saveProvider(Context context, String providerId, String md5, String data) {
		ContentValues values = new ContentValues();
		values.put(PROVIDER_ID, providerId);
		values.put("provider_md5", md5);
		values.put("provider_data", data);
		Cursor cursor = context.getContentResolver().query(
				BalanceContract.Providers.contentUri,
				null,
				PROVIDER_ID + "= ?",
				new String[] { providerId }, null);

		try {
			if (!cursor.moveToFirst()) {
				context.getContentResolver().insert(BalanceContract.Providers.contentUri,
						values);
			} else {
				context.getContentResolver().update(
						BalanceContract.Providers.contentUri,
						values,
						PROVIDER_ID + "= ?",
						new String[] { providerId });
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}

}
