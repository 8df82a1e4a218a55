/*
 * Serves the app's SQLite tables through Android's ContentProvider interface, routing each URI by
 * its match code to a table or a join. Collection paths act on a whole table under the caller's
 * selection. Item paths end in a segment, and that segment's value restricts the rows by key. The
 * two join views build wide projections with place-suffixed balance columns, so one cursor row
 * holds an account or notification together with its balances. Every write sends a change
 * notification, and query cursors watch the URI they were asked for. onCreate must run before any
 * call, because every operation uses the helper it creates.
 */
package com.zalnodor.balance.core.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BalanceProvider extends ContentProvider {
    /**
     * A URI that was never registered matches NO_MATCH (-1). That code reaches the default branch
     * of each switch, which throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created once in onCreate and shared by query, insert, delete and update, each of which asks
     * it for a readable or writable database per call.
     */
    private BalanceDatabaseHelper dbHelper;

    static {
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "repo_catalog", 1);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "repo_catalog/*", 2);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "providers", 3);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "providers/*", 4);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "repository", 5);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "repository/*", 6);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "accounts", 7);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "accounts/*", 8);
        // The join views use codes from 107 up. Only query handles them.
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "accounts_with_balances", 107);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "accounts_with_balances/*", 108);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "balances", 9);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "balances/*", 10);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "properties", 11);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "properties/*", 12);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "groups", 18);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "groups/*", 19);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "lastlogs", 16);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "lastlogs/*", 17);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "notifications", 13);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "notifications/*", 14);
        uriMatcher.addURI("com.example.balancepro.BalanceProvider", "notifications_with_balance", 109);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new BalanceDatabaseHelper(getContext());
        // Returning true reports a successful load. The database itself is opened lazily, when the
        // first operation asks the helper for it.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The selection is checked before the database is opened, so a rejected selection fails
        // without touching storage.
        checkSelection(selection);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Turns on SQLiteQueryBuilder's strict checking of the query it builds from the caller's
        // selection.
        builder.setStrict(true);
        int match = uriMatcher.match(uri);
        // Stays null, meaning no LIMIT clause, for every code except the balances collection.
        String limit = null;
        switch (match) {
            case 1:
                builder.setTables("repo_catalog");
                break;
            case 2:
                builder.setTables("repo_catalog");
                // The builder ANDs this appended condition with the caller's selection. Each
                // condition goes in its own parentheses.
                builder.appendWhere("repo_id= ?");
                // The last path segment becomes the value for the "?" above. For example,
                // repo_catalog/abc binds "abc" to repo_id.
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 3:
                builder.setTables("providers");
                break;
            case 4:
                builder.setTables("providers");
                builder.appendWhere("provider_id= ?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 5:
                builder.setTables("repository");
                break;
            case 6:
                builder.setTables("repository");
                builder.appendWhere("repository_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 7:
                builder.setTables("accounts");
                break;
            case 107:
                // The caller's projection is replaced here, so the cursor always has the fixed
                // column set of the account join.
                builder.setTables(buildAccountsJoin());
                projection = buildAccountsProjection();
                break;
            case 108:
                builder.setTables(buildAccountsJoin());
                projection = buildAccountsProjection();
                // The table name qualifies _id because every balance alias in the join also has an
                // _id column.
                builder.appendWhere("accounts._id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 8:
                builder.setTables("accounts");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 13:
                builder.setTables("notifications");
                break;
            case 109:
                // LEFT JOINs keep a notification even when its balance or account row is missing.
                // The columns from the missing side come back as NULL.
                builder.setTables("notifications LEFT JOIN balances AS balance0 ON notifications.notification_balance_id"
                        + " = balance0._id LEFT JOIN accounts ON notifications.notification_account_id = accounts._id");
                List<String> columns = new ArrayList<>();
                // notifications.* keeps the notification's own key as _id. The joined balance's
                // key arrives separately as _id0.
                columns.add("notifications.*");
                columns.add("account_name");
                columns.add("account_provider_type");
                // The alias balance0 above has to match place 0 here, so the suffixed columns come
                // from the right joined table.
                addBalanceColumns(columns, 0);
                projection = columns.toArray(new String[0]);
                break;
            case 14:
                builder.setTables("notifications");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 9:
                builder.setTables("balances");
                // only the newest 100 balances are returned
                limit = "100";
                break;
            case 10:
                builder.setTables("balances");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 11:
                builder.setTables("properties");
                break;
            case 12:
                builder.setTables("properties");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 16:
                builder.setTables("lastlogs");
                break;
            case 17:
                builder.setTables("lastlogs");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 18:
                builder.setTables("groups");
                break;
            case 19:
                builder.setTables("groups");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Without a caller sort order, rows come back with the highest _ID first. A caller's
        // sortOrder replaces that default, and for the balances collection it also changes which
        // 100 rows the LIMIT keeps. No GROUP BY or HAVING is ever applied.
        Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "_ID DESC" : sortOrder, limit);
        // Calling getCount makes the cursor run its query now, inside this call, instead of on the
        // caller's first read.
        c.getCount();
        // The cursor watches the exact URI it was queried with. A notifyChange on that URI, or on
        // a URI that observers of it also cover, lets the cursor's holders refresh.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    // joins the account with each of its balance slots 0..10 and its repository entry
    private static String buildAccountsJoin() {
        // Each of the 11 iterations adds one alias. For i = 2 it adds " LEFT JOIN balances AS
        // balance2 ON accounts.account_balance_2 = balance2._id". LEFT JOIN keeps accounts whose
        // slot holds no matching balance.
        StringBuilder query = new StringBuilder("accounts");
        for (int i = 0; i <= 10; i++) {
            query.append(" LEFT JOIN balances AS balance").append(i)
                    .append(" ON accounts.account_balance_").append(i)
                    .append(" = balance").append(i).append("._id");
        }
        // Looks up the account's repository row by matching account_provider_type against
        // repository_id.
        query.append(" LEFT JOIN repository ON accounts.account_provider_type")
                .append(" = repository.repository_id");
        return query.toString();
    }

    private String[] buildAccountsProjection() {
        List<String> columns = new ArrayList<>();
        // This single element carries several comma-separated columns. The builder joins
        // projection elements with commas, so the element still yields separate result columns.
        columns.add("accounts.*, repository.repository_icon, repository.repository_flag, repository.repository_repo_id, repository.repository_parent_id");
        // The loop gives 11 places of 11 columns each. Together with the first element, the
        // projection has 122 entries, and the places line up with the aliases balance0 to
        // balance10 in the join.
        for (int i = 0; i <= 10; i++) addBalanceColumns(columns, i);
        return columns.toArray(new String[0]);
    }

    // adds the columns of the joined balance "balance<place>", suffixed with its place
    private static void addBalanceColumns(List<String> columns, int place) {
        // Every alias shares the same column names, so the place suffix keeps them apart. For
        // place 3, this line produces "balance3._id AS _id3".
        columns.add("balance" + place + "._id AS _id" + place);
        columns.add("balance" + place + ".balance_type AS balance_type" + place);
        columns.add("balance" + place + ".balance_name AS balance_name" + place);
        columns.add("balance" + place + ".balance_status AS balance_status" + place);
        columns.add("balance" + place + ".balance_units AS balance_units" + place);
        columns.add("balance" + place + ".balance_units_orientation AS balance_units_orientation" + place);
        columns.add("balance" + place + ".balance_format AS balance_format" + place);
        columns.add("balance" + place + ".balance_fractional AS balance_fractional" + place);
        columns.add("balance" + place + ".balance_value_double AS balance_value_double" + place);
        columns.add("balance" + place + ".balance_value_string AS balance_value_string" + place);
        columns.add("balance" + place + ".balance_color AS balance_color" + place);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert does no selection check, because it takes no selection. Only the collection codes
        // are accepted, and each one inserts into its own table.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentResolver contentResolver = getContext().getContentResolver();
        long id;
        switch (uriMatcher.match(uri)) {
            case 1:
                // The second argument is the nullColumnHack, which lets an empty ContentValues
                // still insert a row. SQLiteDatabase.insert returns -1 on failure. The id > 0 test
                // turns that into a SQLException instead of returning a bogus row URI.
                id = db.insert("repo_catalog", "repo_id", values);
                if (id > 0) {
                    // The returned URI appends the new rowid to the table's contract URI. For
                    // example, rowid 12 gives ".../repo_catalog/12".
                    Uri rowUri = ContentUris.withAppendedId(BalanceContract.RepoCatalog.contentUri, id);
                    // Only the new row's URI is notified. Observers of the collection URI hear of
                    // it only if they registered for descendants.
                    contentResolver.notifyChange(rowUri, null);
                    return rowUri;
                } else
                    throw new SQLException("Failed to insert row into " + uri);
            case 3:
                id = db.insert("providers", "provider_id", values);
                if (id > 0) {
                    Uri rowUri = ContentUris.withAppendedId(BalanceContract.Providers.contentUri, id);
                    contentResolver.notifyChange(rowUri, null);
                    return rowUri;
                } else
                    throw new SQLException("Failed to insert row into " + uri);
            case 5:
                id = db.insert("repository", "repository_id", values);
                if (id > 0) {
                    Uri rowUri = ContentUris.withAppendedId(BalanceContract.Repository.contentUri, id);
                    contentResolver.notifyChange(rowUri, null);
                    return rowUri;
                } else
                    throw new SQLException("Failed to insert row into " + uri);
            case 7:
                id = db.insert("accounts", "_id", values);
                if (id > 0) {
                    Uri rowUri = ContentUris.withAppendedId(BalanceContract.Accounts.contentUri, id);
                    contentResolver.notifyChange(rowUri, null);
                    return rowUri;
                } else
                    throw new SQLException("Failed to insert row into " + uri);
            case 9:
                id = db.insert("balances", "_id", values);
                if (id > 0) {
                    Uri rowUri = ContentUris.withAppendedId(BalanceContract.Balances.contentUri, id);
                    contentResolver.notifyChange(rowUri, null);
                    return rowUri;
                } else
                    throw new SQLException("Failed to insert row into " + uri);
            case 11:
                id = db.insert("properties", "_id", values);
                if (id > 0) {
                    Uri rowUri = ContentUris.withAppendedId(BalanceContract.Properties.contentUri, id);
                    contentResolver.notifyChange(rowUri, null);
                    return rowUri;
                } else
                    throw new SQLException("Failed to insert row into " + uri);
            case 13:
                id = db.insert("notifications", "_id", values);
                if (id > 0) {
                    Uri rowUri = ContentUris.withAppendedId(BalanceContract.Notifications.contentUri, id);
                    contentResolver.notifyChange(rowUri, null);
                    return rowUri;
                } else
                    throw new SQLException("Failed to insert row into " + uri);
            case 16:
                id = db.insert("lastlogs", "_id", values);
                if (id > 0) {
                    Uri rowUri = ContentUris.withAppendedId(BalanceContract.LastLogs.contentUri, id);
                    contentResolver.notifyChange(rowUri, null);
                    return rowUri;
                } else
                    throw new SQLException("Failed to insert row into " + uri);
            case 18:
                id = db.insert("groups", "_id", values);
                if (id > 0) {
                    Uri rowUri = ContentUris.withAppendedId(BalanceContract.Groups.contentUri, id);
                    contentResolver.notifyChange(rowUri, null);
                    return rowUri;
                } else
                    throw new SQLException("Failed to insert row into " + uri);
            // Item codes and the join-view codes fall here, so none of them can be inserted into.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Delete applies the same semicolon check as query.
        checkSelection(selection);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String finalWhere;
        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                // Collection codes pass the caller's selection through unchanged. A null or empty
                // selection deletes every row of the table.
                count = db.delete("repo_catalog", selection, selectionArgs);
                break;
            case 2:
                // Item codes put the key test first and append the caller's selection in
                // parentheses. For example, selection "name=?" gives "repo_id=? AND (name=?)".
                // This order matches withIdArg, which puts the key first.
                finalWhere = "repo_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("repo_catalog", finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 3:
                count = db.delete("providers", selection, selectionArgs);
                break;
            case 4:
                finalWhere = "provider_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("providers", finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 5:
                count = db.delete("repository", selection, selectionArgs);
                break;
            case 6:
                finalWhere = "repository_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("repository", finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 7:
                count = db.delete("accounts", selection, selectionArgs);
                break;
            case 8:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("accounts", finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 9:
                count = db.delete("balances", selection, selectionArgs);
                break;
            case 10:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("balances", finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 11:
                count = db.delete("properties", selection, selectionArgs);
                break;
            case 12:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("properties", finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 13:
                count = db.delete("notifications", selection, selectionArgs);
                break;
            case 14:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("notifications", finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 16:
                count = db.delete("lastlogs", selection, selectionArgs);
                break;
            case 17:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("lastlogs", finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 18:
                count = db.delete("groups", selection, selectionArgs);
                break;
            case 19:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("groups", finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The change is notified on the requested URI even when count is 0, so observers may
        // refresh when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update follows the same routing as delete: collection codes use the caller's selection
        // as is, and item codes prefix the key test.
        checkSelection(selection);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String finalWhere;

        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                // With a null selection, the given values are written to every row of the table.
                count = db.update("repo_catalog", values, selection, selectionArgs);
                break;
            case 2:
                finalWhere = "repo_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("repo_catalog", values, finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 3:
                count = db.update("providers", values, selection, selectionArgs);
                break;
            case 4:
                finalWhere = "provider_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("providers", values, finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 5:
                count = db.update("repository", values, selection, selectionArgs);
                break;
            case 6:
                finalWhere = "repository_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("repository", values, finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 7:
                count = db.update("accounts", values, selection, selectionArgs);
                break;
            case 8:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("accounts", values, finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 9:
                count = db.update("balances", values, selection, selectionArgs);
                break;
            case 10:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("balances", values, finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 11:
                count = db.update("properties", values, selection, selectionArgs);
                break;
            case 12:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("properties", values, finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 13:
                count = db.update("notifications", values, selection, selectionArgs);
                break;
            case 14:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("notifications", values, finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 16:
                count = db.update("lastlogs", values, selection, selectionArgs);
                break;
            case 17:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("lastlogs", values, finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            case 18:
                count = db.update("groups", values, selection, selectionArgs);
                break;
            case 19:
                finalWhere = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("groups", values, finalWhere, withIdArg(uri.getLastPathSegment(), selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // As with delete, this notification goes to the requested URI whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // binds the id taken from the uri as the first selection argument
    private static String[] withIdArg(String id, String[] selectionArgs) {
        // With no caller arguments, the key is the only value, filling the single "?" of the key
        // test.
        if (selectionArgs == null) {
            return new String[]{id};
        }
        // The key goes first and the caller's arguments shift right by one. For example, id "7"
        // with ["a", "b"] gives ["7", "a", "b"], lining up with "_id=? AND (x=? AND y=?)".
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    /**
     * A null selection passes. Otherwise any selection containing ";" throws
     * IllegalArgumentException before query, delete or update touches the database.
     */
    private static void checkSelection(String selection) {
        if (selection != null) {
            if (selection.contains(";"))
                throw new IllegalArgumentException("Illegal characters in selection");
        }
    }
}
