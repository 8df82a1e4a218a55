/*
 * Stores account groups, each a row with an _id and a group_name, through the content resolver.
 * saveGroup renames an existing row or inserts a new one and returns its id. getGroups and
 * getGroupMap read all groups in _id order through queryGroups. deleteUnusedGroups and
 * ensureDefaultGroup keep the table in line with the accounts.
 */
package com.zalnodor.balance.core.content.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalnodor.balance.core.model.Group;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.io.CursorUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class GroupDao {
	/**
	 * groupId selects the row to rename. When no row has that id, a new group is inserted and the
	 * id taken from the returned URI is returned instead.
	 */
	public static int saveGroup(Context context, int groupId, String name) {
		ContentValues groupValues = new ContentValues();
		groupValues.put("group_name", name);
		Cursor storedGroupCursor = context.getContentResolver().query(
				BalanceContract.Groups.contentUri, null,
				"_id = ?",
				new String[] { String.valueOf(groupId) }, null);
		try {
			if (storedGroupCursor.moveToFirst()) {
				context.getContentResolver().update(
						BalanceContract.Groups.contentUri,
						groupValues,
						"_id = ?",
						new String[] { String.valueOf(groupId) });
			} else {
				Uri uri = context.getContentResolver().insert(
						BalanceContract.Groups.contentUri, groupValues);
				groupId = Integer.parseInt(uri.getLastPathSegment());
			}
		} finally {
			CursorUtils.closeQuietly(storedGroupCursor);
		}
		return groupId;
	}

	private static Cursor queryGroups(Context context) {
		return context.getContentResolver().query(
				BalanceContract.Groups.contentUri,
				null,
				null,
				null,
				"_id");
	}

	public static List<Group> getGroups(Context context) {
		Cursor cursor = queryGroups(context);
		List<Group> groups = new ArrayList<Group>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				groups.add(new Group(CursorUtils.getInt(cursor,
						"_id"), CursorUtils.getString(
						cursor, "group_name")));
				cursor.moveToNext();
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return groups;
	}

	/**
	 * The LinkedHashMap is keyed by group id and keeps the _id order of the query.
	 */
	public static LinkedHashMap<Integer, Group> getGroupMap(Context context) {
		Cursor cursor = queryGroups(context);
		LinkedHashMap<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int id = CursorUtils.getInt(cursor, "_id");
				groups.put(id, new Group(id, CursorUtils.getString(cursor,
						"group_name")));
				cursor.moveToNext();
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return groups;
	}

	/**
	 * Deletes every group whose _id is not used as account_group by any row of the accounts table,
	 * which the subquery names directly.
	 */
	public static void deleteUnusedGroups(Context context) {
		context.getContentResolver().delete(
				BalanceContract.Groups.contentUri,
				"_id NOT IN (select account_group from accounts GROUP BY account_group)",
				null);
	}

	public static void ensureDefaultGroup(Context context) {
		Cursor cursor = queryGroups(context);
		try {
			if (cursor.getCount() == 0) {
				// Given -1, saveGroup inserts a group with an empty name whenever no row has _id
				// -1.
				saveGroup(context, -1, "");
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}
}
