package com.zalnodor.balance.core.content.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract.RepoCatalog;

import static com.zalnodor.balance.io.CursorUtils.closeQuietly;
import static com.zalnodor.balance.io.CursorUtils.getString;

/**
 * class is used to insert/update data in repo catalog
 */
public final class RepositoryUpserter {
    /**
     * inserts or update row.
     *
     * @return 0 if updated nothing, 1 if inserted new row, 2 if updated existing row
     */
    public static int upsert(Context context, String repoId, ContentValues args) {
        int retVal = 0;
        // Only the first row with this repo_id is checked.
        final Cursor cursor = context.getContentResolver().query(RepoCatalog.contentUri,
                null, "repo_id= ?", new String[]{repoId}, null);
        try {
            // An existing row whose md5 equals the incoming one is left untouched; a null md5 in
            // args always leads to an update.
            if (cursor.moveToFirst()) {
                // if existing
                // if equals, then just exit
                if (args.get("md5") != null && args.get("md5").equals(getString(cursor, "md5"))) {
                    return retVal;
                }
                // else perform update
                context.getContentResolver().update(RepoCatalog.contentUri, args, "repo_id= ?", new String[]{repoId});
                return 2;
            } else {
                // if nothing exists, then insert
                context.getContentResolver().insert(RepoCatalog.contentUri, args);
                return 1;
            }
        } finally {
            // Runs on every return path, including the early exit when md5 values match.
            closeQuietly(cursor);
        }
    }
}
