/*
 * Saves and loads notification rules of accounts through the content resolver. saveNotification
 * turns a Notification into columns and upserts them by its id. Every reader hands its cursor to
 * readNotifications, which closes it and builds each row with readNotification. That method
 * creates the object through RuleFactory from notification_type, fills its fields and attaches the
 * balance row named by notification_balance_id, so each loaded notification costs one more balance
 * query.
 */
package com.zalnodor.balance.core.content.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.model.Notification;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.IdListSql;
import com.zalnodor.balance.core.rule.RuleFactory;
import com.zalnodor.balance.io.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public final class NotificationDao {
	public static void saveNotification(Context context,
			Notification notification) {
		ContentValues values = new ContentValues();
		values.put("notification_type", notification.getType());
		values.put("notification_account_id", notification.getAccountId());
		values.put("notification_balance_id", notification.getBalanceId());
		values.put("notification_type", notification.getType());
		values.put("notification_status", notification.getStatus());
		values.put("notification_condition_1", notification.getCondition1());
		values.put("notification_condition_2", notification.getCondition2());
		values.put("notification_condition_3", notification.getCondition3());
		values.put("notification_action", notification.getAction());
		values.put("notification_action_data_1", notification.getActionData1());
		values.put("notification_action_data_2", notification.getActionData2());
		values.put("notification_action_data_3", notification.getActionData3());
		// The notification's id is not put in values, so an insert gets whatever _id the provider
		// assigns.
		upsertNotification(context, notification.getId(), values);
	}

	/**
	 * notificationId only selects the row to update. When no row has it, the values are inserted as
	 * given.
	 */
	public static void upsertNotification(Context context, int notificationId,
			ContentValues values) {
		Cursor cursor = context.getContentResolver().query(
				BalanceContract.Notifications.contentUri, null, "_id= ?",
				new String[] { String.valueOf(notificationId) }, null);
		try {
			if (!cursor.moveToFirst()) {
				context.getContentResolver().insert(BalanceContract.Notifications.contentUri,
						values);
			} else {
				context.getContentResolver().update(BalanceContract.Notifications.contentUri,
						values, "_id= ?",
						new String[] { String.valueOf(notificationId) });
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Removes every notification of the account, active or not.
	 */
	public static void deleteNotificationsForAccount(Context context,
			int accountId) {
		context.getContentResolver().delete(BalanceContract.Notifications.contentUri,
				"notification_account_id= ?",
				new String[] { String.valueOf(accountId) });
	}

	/**
	 * Returns only rows of the given accounts with notification_status 1, in ascending _id order.
	 * The id list goes into the SQL text through IdListSql.toSql rather than as bound arguments.
	 */
	public static List<Notification> getNotificationsForAccounts(
			Context context, List<Integer> accountIds) {
		return readNotifications(
				context,
				context.getContentResolver().query(
						BalanceContract.Notifications.contentUri,
						null,
						"notification_account_id IN "
							+ IdListSql.toSql(accountIds)
								+ " AND notification_status=1", null,
								"_ID ASC"));
	}

	public static Notification getNotification(Context context,
			int notificationId) {
		List<Notification> notifications = readNotifications(
				context,
				context.getContentResolver().query(
						BalanceContract.Notifications.contentUri,
						null,
						"_id= ?",
						new String[] { String.valueOf(notificationId) }, null));
		// Null when no row has this id.
		return !notifications.isEmpty() ? notifications.get(0) : null;
	}

	/**
	 * balanceId is the balance row _id, the same value getBalance looks up in readNotification.
	 */
	public static List<Notification> getNotificationsForBalance(
			Context context, int balanceId) {
		return readNotifications(
				context,
				context.getContentResolver().query(
						BalanceContract.Notifications.contentUri,
						null,
						"notification_balance_id= ?",
						new String[] { String.valueOf(balanceId) },
						"_ID ASC"));
	}

	/**
	 * Takes ownership of cursor and closes it in every case; rows for which readNotification
	 * returns null are skipped.
	 */
	private static List<Notification> readNotifications(Context context,
			Cursor cursor) {
		List<Notification> notifications = new ArrayList<Notification>();
		try {
			// On an empty cursor, isAfterLast is true at once and an empty list results.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Notification notification = readNotification(context, cursor);
				if (notification != null) {
					notifications.add(notification);
				}
				cursor.moveToNext();
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return notifications;
	}

	/**
	 * Reads the current row without moving the cursor, and returns null for a null or empty
	 * cursor.
	 */
	public static Notification readNotification(Context context, Cursor cursor) {
		if (cursor != null && cursor.getCount() > 0) {
			Notification notification = RuleFactory.create(CursorUtils.getInt(
					cursor, "notification_type"));

			notification.setId(CursorUtils.getInt(cursor, "_id"));
			notification.setStatus(CursorUtils.getInt(cursor,
					"notification_status"));
			notification.setAccountId(CursorUtils.getInt(cursor,
					"notification_account_id"));
			notification.setBalanceId(CursorUtils.getInt(cursor,
					"notification_balance_id"));
			notification.setCondition1(CursorUtils.getString(cursor,
					"notification_condition_1"));
			notification.setCondition2(CursorUtils.getString(cursor,
					"notification_condition_2"));
			notification.setCondition3(CursorUtils.getString(cursor,
					"notification_condition_3"));
			notification.setAction(CursorUtils.getInt(cursor,
					"notification_action"));
			notification.setActionData1(CursorUtils.getString(cursor,
					"notification_action_data_1"));
			notification.setActionData2(CursorUtils.getString(cursor,
					"notification_action_data_2"));
			notification.setActionData3(CursorUtils.getString(cursor,
					"notification_action_data_3"));
			// lastBalance ends up null when no balance row has this id, because getBalance returns
			// null then.
			notification.setLastBalance(BalanceDao.getBalance(context,
					notification.getBalanceId()));

			return notification;
		}
		return null;
	}

}
