/*
 * Reads typed values from a Cursor by column name and runs single-column queries through the
 * ContentResolver. queryInt opens, reads and closes its own cursor via closeQuietly, while the
 * getters leave the cursor's position and lifetime to the caller.
 */
package com.zalnodor.balance.io;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class CursorUtils {

    /**
     * The column name is looked up with getColumnIndex on every call, so a caller reading many
     * rows repeats that lookup for each row.
     */
    public static String getString(@NonNull Cursor cursor, @NonNull String columnName){
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static int getInt(@NonNull Cursor cursor, @NonNull String columnName){
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }


    public static long getLong(@NonNull Cursor cursor, @NonNull String columnName){
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    public static double getDouble(@NonNull Cursor cursor, @NonNull String columnName){
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    public static boolean isNull(@NonNull Cursor cursor, @NonNull String columnName) {
        return cursor.isNull(cursor.getColumnIndex(columnName));
    }

    /**
     * Skips null and already-closed cursors and swallows any exception from close, so it can sit
     * in a finally block without hiding the original error.
     */
    public static void closeQuietly(@Nullable Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns column 0 of the first row, or 0 when the query gives null or no rows, so a stored 0
     * and an empty result look the same.
     */
    public static int queryInt(@NonNull Context context, Uri uri, String fieldName, String where) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{fieldName}, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return 0;
    }
}
