package com.zalnodor.balance.core.content.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalnodor.balance.core.content.BalanceContract.Repository;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.model.Provider.ProviderType;

import java.util.ArrayList;
import java.util.List;

import static com.zalnodor.balance.io.CursorUtils.closeQuietly;
import static com.zalnodor.balance.io.CursorUtils.getInt;
import static com.zalnodor.balance.io.CursorUtils.getLong;
import static com.zalnodor.balance.io.CursorUtils.getString;
import static com.zalnodor.balance.io.CursorUtils.isNull;
import static com.zalnodor.balance.io.CursorUtils.queryInt;
import static com.zalnodor.balance.labels.ResourceTitles.getTitle;

/**
 * DAO for Providers
 */
public final class RepositoryDao {
    /**
     * Stamps the row with the current wall-clock time in milliseconds; the return code comes from
     * upsertRow unchanged.
     */
    public static int insertOrUpdate(Context context, Provider provider) {
        ContentValues result = new ContentValues();

        result.put("repository_id", provider.getId());
        result.put("repository_parent_id", provider.getParentId());
        result.put("repository_repo_id", provider.getRepoId());
        result.put("repository_name", provider.getName());
        result.put("repository_md5", provider.getMd5());
        result.put("repository_type", provider.getType().toString());
        result.put("repository_xml", provider.getXml());
        result.put("repository_icon", provider.getIcon());
        result.put("repository_order", provider.getOrder());
        result.put("repository_flag", provider.getFlag());
        result.put("repository_update_time", System.currentTimeMillis());
        return upsertRow(context, provider.getId(), provider.getParentId(), result);
    }

    /**
     * inserts or update row
     *
     * @return 0 if updated nothing or the md5 is empty, 1 if inserted new row, 2 if updated existing row
     */
    private static int upsertRow(Context context, String providerId, String parentId, ContentValues args) {
        int retVal = 0;
        boolean isCustom = args.getAsInteger("repository_flag") == 1;
        // A catalog row with a parent is looked up by id and parent id, so the same id under another
        // parent counts as absent and gets inserted. SD-card (custom) entries (flag 1) are found by
        // id alone.
        boolean byParent = !isCustom && !TextUtils.isEmpty(parentId);
        final String where = "repository_id= ?" + (byParent ? " AND repository_parent_id= ?" : "");
        final String[] whereArgs = byParent ? new String[]{String.valueOf(providerId), parentId} : new String[]{String.valueOf(providerId)};
        final Cursor cursor = context.getContentResolver().query(Repository.contentUri,
                null, where, whereArgs, null);
        try {
            // Read before any keys are removed, and used only to pick the return code.
            String md5 = (String) args.get("repository_md5");// save md5 of the incoming values
            // Same md5 as the stored row means no write and a result of 0.
            if (cursor != null && cursor.moveToFirst()) {
                // if existing
                // if equals, then just exit
                if (args.get("repository_md5") != null
                        && args.get("repository_md5").equals(getString(cursor, "repository_md5"))) {
                    return retVal;
                }
                // else check if we could update
                int flag = 0;
                // A null stored flag counts as 0, so such rows can always be updated.
                if (!isNull(cursor, "repository_flag"))
                    flag = getInt(cursor, "repository_flag");
                // update only rows with flag 0, or flag 1 when the new flag is 1 too
                if (flag == 0 || (flag == 1 && args.getAsInteger("repository_flag") == 1)) {
                    // don't touch orders of SD-card (custom) entries
                    if (isCustom) {
                        // An SD-card (custom) entry keeps the stored parent, repo and order, so the
                        // row stays in its place.
                        args.remove("repository_parent_id");
                        args.remove("repository_repo_id");
                        args.remove("repository_order");
                    }
                    // The update matches the rows the lookup found, so the same id under another
                    // parent is left alone.
                    context.getContentResolver().update(Repository.contentUri, args, where, whereArgs);
                    // The write still happens when md5 is empty, but 0 is returned, so callers
                    // count only rows that carry an md5.
                    if (!TextUtils.isEmpty(md5))
                        retVal = 2;
                } else
                    return retVal;
            } else {
                // if nothing exists, then insert
                context.getContentResolver().insert(Repository.contentUri, args);
                if (!TextUtils.isEmpty(md5))
                    retVal = 1;
            }
        } finally {
            closeQuietly(cursor);
        }
        return retVal;
    }

    @Nullable
    public static Provider findById(final Context context, String id) {
        // When several rows share an id, the first by order and then by name is returned.
        final Cursor cursor = context.getContentResolver().query(
                Repository.contentUri, null,
                "repository_id= ?", new String[]{String.valueOf(id)},
                "repository_order ASC,repository_name ASC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return readRow(context, cursor);
            } else {
                return null;
            }
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * A null cursor yields an empty Provider instead of null.
     */
    private static Provider readRow(Context context, Cursor cursor) {
        final Provider provider = new Provider();
        if (cursor != null) {
            provider.setId(getString(cursor, "repository_id"));
            provider.setParentId(getString(cursor, "repository_parent_id"));
            provider.setRepoId(getString(cursor, "repository_repo_id"));
            provider.setMd5(getString(cursor, "repository_md5"));
            provider.setName(getString(cursor, "repository_name"));
            // names starting with '#' are resolved to localized titles
            if (provider.getName().startsWith("#"))
                provider.setName(getTitle(context, provider.getName()));
            provider.setXml(getString(cursor, "repository_xml"));
            provider.setIcon(getString(cursor, "repository_icon"));
            // The stored type must be a ProviderType constant name, or valueOf throws
            // IllegalArgumentException.
            provider.setType(ProviderType.valueOf(getString(cursor, "repository_type")));
            provider.setOrder(getInt(cursor, "repository_order"));
            provider.setFlag(getInt(cursor, "repository_flag"));
            provider.setUpdateTime(getLong(cursor, "repository_update_time"));
        }
        return provider;
    }

    public static int count(Context context) {
        return queryInt(context, Repository.contentUri, "count(*)", null);
    }

    public static List<Provider> findChildren(final Context context, String parentId) {
        Cursor cursor = null;
        // A null parentId selects top-level rows with IS NULL, because "= ?" never matches NULL in
        // SQL.
        if (parentId != null)
            cursor = context.getContentResolver().query(
                    Repository.contentUri, null,
                    "repository_parent_id= ?", new String[]{parentId},
                    "repository_order ASC,repository_name ASC");
        else
            cursor = context.getContentResolver().query(
                    Repository.contentUri, null,
                    "repository_parent_id IS NULL", null,
                    "repository_order ASC,repository_name ASC");
        List<Provider> providers = new ArrayList<Provider>();
        if (cursor != null) {
            try {
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the list comes
                // back empty, never null.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    providers.add(readRow(context, cursor));
                }

            } finally {
                closeQuietly(cursor);
            }
        }
        return providers;
    }
}
