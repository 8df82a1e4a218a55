/*
 * Stores and reads accounts through the app's content provider and schedules their refreshes. Rows
 * are turned into Account objects by readAccount, which also pulls each account's balances and
 * properties through BalanceDao and PropertyDao. Writes go through upsertAccountValues, which
 * updates an existing row or inserts a new one at the end of its group's order. After a refresh,
 * saveAccountUpdate stores the result, and a child result is routed to a sub-account row keyed by
 * its parent id and sub-account id. The status and next-update-time columns are the shared state
 * that the marking methods set and that nextAccountToUpdate and getNextUpdateTime read back.
 */
package com.zalnodor.balance.core.content.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.IdListSql;
import com.zalnodor.balance.core.security.ActivationValidator;
import com.zalnodor.balance.io.CursorUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AccountsDbController {

    /**
     * Returns null when no row has this id. Otherwise the full account is built by readAccount,
     * which runs further queries for balances and properties.
     */
    public static Account getAccount(Context c, int id) {
        Cursor accCursor = queryAccountById(c, id);
        try {
            if (accCursor != null && accCursor.moveToFirst())
                return readAccount(c, accCursor);
        } finally {
            CursorUtils.closeQuietly(accCursor);
        }
        return null;
    }

    /**
     * Uses the accounts-with-balances URI rather than the plain accounts URI, because readAccount
     * expects the aliased monitored-balance columns that this cursor carries. The caller owns the
     * returned cursor and must close it.
     */
    public static Cursor queryAccountById(Context c, int id) {
        return c.getContentResolver().query(
                BalanceContract.Accounts.accountsWithBalancesUri,
                null,
                "accounts._id = ?",
                new String[]{ String.valueOf(id) }, null
        );
    }

    /**
     * Skips ignored accounts (status 102) and orders the rows by account_order_index, which is the
     * order upsertAccountValues assigns within a group.
     */
    public static Cursor queryActiveAccounts(Context c) {
        return c.getContentResolver().query(
                BalanceContract.Accounts.accountsWithBalancesUri,
                null,
                "account_status<>102",
                null,
                "account_order_index"
        );
    }

    /**
     * Builds light accounts from only seven columns. Login, password, balances and properties are
     * not loaded, so these objects must not be passed to saveAccount.
     */
    public static List<Account> getActiveAccounts(Context c) {
        Cursor cursor = queryActiveAccounts(c);
        List<Account> accounts = new ArrayList<Account>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Account account = new Account();
                account.setId(CursorUtils.getInt(cursor, "_id"));
                account.setProviderId(CursorUtils.getString(cursor, "account_provider_type"));
                account.setStatus(CursorUtils.getInt(cursor, "account_status"));
                account.setName(CursorUtils.getString(cursor, "account_name"));
                account.setTariffPlan(CursorUtils.getString(cursor, "account_tarif_plan"));
                account.setUpdateTime(CursorUtils.getLong(cursor, "account_update_time"));
                account.setIconId(CursorUtils.getString(cursor, "account_icon_id"));
                accounts.add(account);
                cursor.moveToNext();
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return accounts;
    }

    /**
     * Returns the row id in both cases. On the update path that is the given accountId, and on the
     * insert path it is the id parsed from the last segment of the returned URI.
     */
    public static int upsertAccountValues(Context c, int accountId, ContentValues newValues) {
        Cursor cursor = c.getContentResolver().query(
                BalanceContract.Accounts.contentUri,
                new String[]{"_id"},
                "_id= ?",
                new String[]{String.valueOf(accountId)},
                null);
        try {
            // Only the existence check decides between the two paths. Any columns missing from
            // newValues stay untouched on update.
            if (cursor.moveToFirst()) {
                c.getContentResolver().update(
                        BalanceContract.Accounts.contentUri,
                        newValues,
                        "_id= ?",
                        new String[]{String.valueOf(accountId)});
                return accountId;
            } else {
                // A new row defaults to status 0 unless the caller supplied a status.
                if (!newValues.containsKey("account_status"))
                    newValues.put("account_status", 0);
                // The new row goes after the last one in its group, with group 1 assumed when no
                // group is given. For example, if group 2 already holds order indexes up to 4, the
                // new row gets 5.
                newValues.put("account_order_index",
                        getMaxOrderIndex(c, newValues.containsKey("account_group")
                                ? (Integer) newValues.get("account_group")
                                : 1) + 1);
                Uri uri = c.getContentResolver().insert(BalanceContract.Accounts.contentUri, newValues);
                return Integer.parseInt(uri.getLastPathSegment());
            }

        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * Writes every editable column and lets upsertAccountValues choose between update and insert.
     * The password is stored only in the form ActivationValidator.encrypt produces, and
     * readAccount reverses it with decrypt.
     */
    public static int saveAccount(Context c, Account account) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("account_provider_type", account.getProviderId());
        contentValues.put("account_login", account.getLogin());
        contentValues.put("account_password", ActivationValidator.encrypt(account.getPassword())); // store as encrypted
        contentValues.put("account_status", account.getStatus());
        contentValues.put("account_refresh_interval_1", account.getRefreshInterval1());
        contentValues.put("account_refresh_interval_2", account.getRefreshInterval2());
        contentValues.put("account_refresh_interval_3", account.getRefreshInterval3());
        contentValues.put("account_refresh_interval_4", account.getRefreshInterval4());
        contentValues.put("account_update_network_status", account.getUpdateNetworkStatus());
        contentValues.put("account_name", account.getName());
        contentValues.put("account_parent_account_id", account.getParentAccountId());
        contentValues.put("account_sub_account_id", account.getSubAccountId());
        contentValues.put("account_group", account.getGroup());
        contentValues.put("account_icon_id", account.getIconId());
        // A startFrom of 0 makes the interval count from the account's real update time.
        contentValues.put("account_next_update_time", computeNextUpdateTime(account, 0));
        return upsertAccountValues(c, account.getId(), contentValues);
    }

    /**
     * Sub-accounts are identified by the pair of parent id and sub-account id, not by their own
     * _id. Repeated refreshes of the parent therefore update the same row.
     */
    private static int saveSubAccount(Context c, int accountId, String subAccountId, ContentValues newContentValues) {
        Cursor cursor = c.getContentResolver().query(
                BalanceContract.Accounts.contentUri,
                new String[]{"_id", "account_status"},
                "account_parent_account_id= ? AND "
                        + "account_sub_account_id= ?",
                new String[]{String.valueOf(accountId), subAccountId},
                null);
        try {
            // The existing-row branch returns that row's id, so later balance and property writes
            // attach to it.
            if (cursor.moveToFirst()) {
                int existingId = CursorUtils.getInt(cursor, "_id");
                if (CursorUtils.getInt(cursor, "account_status")
                        == 102) {
                    // Because of this, a sub-account that deleteAccount has set to status 102
                    // stays hidden when the parent reports it again.
                    newContentValues.remove("account_status"); // an ignored sub-account keeps its status
                }
                newContentValues.remove("account_group"); // an existing sub-account keeps its group
                c.getContentResolver().update(
                        BalanceContract.Accounts.contentUri,
                        newContentValues,
                        "_id= ?",
                        new String[]{String.valueOf(existingId)});
                return existingId;
            } else {
                // Inherits the provider and name from the parent, with "*" appended. For example,
                // a parent named "Home" gets a sub-account named "Home*".
                Account parentAccount = getAccount(c, accountId);
                newContentValues.put("account_parent_account_id", accountId);
                newContentValues.put("account_provider_type", parentAccount.getProviderId());
                newContentValues.put("account_name", parentAccount.getName() + "*");
                // The unboxing cast relies on the caller having put account_group, as
                // saveAccountUpdate does before calling this.
                newContentValues.put("account_order_index",
                        getMaxOrderIndex(c, (Integer) newContentValues.get("account_group")) + 1);
                Uri uri = c.getContentResolver().insert(BalanceContract.Accounts.contentUri, newContentValues);
                return Integer.parseInt(uri.getLastPathSegment());
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * Stores the outcome of a refresh: status, error, tariff plan, every returned balance, an
     * optional stale mark on older balances, and all properties. Returns the id of the row
     * written, which for a sub-account is that sub-account's row rather than account.getId().
     */
    public static int saveAccountUpdate(Context c, Account account,
                                        boolean markStaleBalances) {

        ContentValues newContentValues = new ContentValues();
        newContentValues.put("account_update_time", account.getUpdateTime());
        // One timestamp serves the whole save, so the balance stamps below and the stale cut-off
        // compare against the same value.
        long now = System.currentTimeMillis();
        // Any status other than 200 is stored as given and also records the real update time.
        // Status 200 is stored as 1 and turns off stale marking for this call.
        if (account.getStatus() != 200) {
            newContentValues.put("account_status", account.getStatus());
            newContentValues.put("account_real_update_time", now);
        } else {
            newContentValues.put("account_status", 1);
            markStaleBalances = false;
        }
        if (account.hasError()) {
            newContentValues.put("account_error_message", account.getErrorMessage());
        } else {
            newContentValues.putNull("account_error_message");
        }
        newContentValues.put("account_tarif_plan", account.getTariffPlan());
        newContentValues.put("account_sub_account_id", account.getSubAccountId());

        int savedAccountId;
        // A sub-account route needs both a positive parent id and a non-empty sub-account id.
        // Otherwise the account's own row is upserted, and only that branch recomputes the next
        // update time.
        if (account.getParentAccountId() > 0 && !TextUtils.isEmpty(account.getSubAccountId())) {
            // sub-account is saved under its parent
            newContentValues.put("account_group", account.getGroup());
            savedAccountId = saveSubAccount(c, account.getParentAccountId(), account.getSubAccountId(), newContentValues);
        } else {
            newContentValues.put("account_next_update_time",
                    computeNextUpdateTime(account, now));
            savedAccountId = AccountsDbController.upsertAccountValues(c, account.getId(), newContentValues);
        }

        // Save balances
        Map<String, Integer> usedBalanceIds = new HashMap<String, Integer>();
        // BalanceDao.buildBalanceId receives the map shared across the loop, so ids are derived
        // with knowledge of those already used in this save.
        for (Balance balance : account.getBalances()) {
            balance.setUpdateTime(now);
            String balanceId = BalanceDao.buildBalanceId(usedBalanceIds, balance);
            BalanceDao.saveBalance(c, savedAccountId, balanceId, balance);
        }

        if (markStaleBalances) {
            // Mark balances as stale if they not updated
            ContentValues staleBalanceValues = new ContentValues();
            // Targets this account's balances whose update time is older than the now stamped on
            // each balance above.
            staleBalanceValues.put("balance_status",
                    2);
            c.getContentResolver().update(BalanceContract.Balances.contentUri, staleBalanceValues,
                    "balance_account_id= ? AND "
                            + "balance_update_time< ?",
                    new String[]{String.valueOf(savedAccountId), String.valueOf(now)});
        }

        // Save properties
        for (Map.Entry<String, String> property: account.getProperties().entrySet()) {
            PropertyDao.saveProperty(c, savedAccountId, property.getKey(), property.getValue());
        }
        return savedAccountId;
    }

    /**
     * Counts every row that is not ignored, sub-accounts included.
     */
    public static int countActiveAccounts(Context c) {
        return CursorUtils.queryInt(c,
                BalanceContract.Accounts.contentUri,
                "count(*)",
                "account_status !=102");
    }

    public static int countUpdatingAccounts(Context c) {
        return CursorUtils.queryInt(c,
                BalanceContract.Accounts.contentUri,
                "count(*)",
                "account_status == 100");
    }

    /**
     * The group number is concatenated straight into the selection, so only an int can reach it.
     */
    public static int getMaxOrderIndex(Context c, int group) {
        return CursorUtils.queryInt(c,
                BalanceContract.Accounts.contentUri,
                "max(account_order_index)",
                "account_group=" + group);
    }

    /**
     * Stores up to 11 ids in columns account_balance_0 to account_balance_10, the same range
     * readAccount reads back. Extra ids are dropped. A shorter list leaves the higher columns of
     * an existing row as they were, because only the columns put here are written.
     */
    public static void setBalanceIds(Context c, int accountId, List<Integer> idList) {
        ContentValues contentValues = new ContentValues();
        for (int index = 0; index < idList.size() && index < 11; index++) { // at most 11 monitored balances
            contentValues.put("account_balance_" + index, idList.get(index));
        }
        upsertAccountValues(c, accountId, contentValues);
    }

    /**
     * A sub-account is only set to status 102 instead of being removed, so saveSubAccount keeps it
     * hidden when the parent reports it again. A root account is deleted together with all of its
     * sub-accounts.
     */
    public static void deleteAccount(Context c, int accountId) {
        Account accountToDelete = getAccount(c, accountId);
        if (accountToDelete != null) {
            if (accountToDelete.getParentAccountId() > 0) {
                updateAccountStatus(c, accountId, 102);
            } else {
                // The ids must be collected before the delete, because afterwards the rows can no
                // longer be found. They are needed to remove each account's balances, properties
                // and notifications.
                List<Integer> accountsToDelete = AccountsDbController.queryAccountAndChildIds(c, accountId);
                c.getContentResolver().delete(
                        BalanceContract.Accounts.contentUri,
                        "_id= ? OR account_parent_account_id= ?",
                        new String[]{String.valueOf(accountId), String.valueOf(accountId)});
                for (Integer id : accountsToDelete) {
                    BalanceDao.deleteBalances(c, id);
                    PropertyDao.deleteProperties(c, id);
                    NotificationDao.deleteNotificationsForAccount(c, id);
                }
            }
        }
    }

    /**
     * Returns the account's own id plus the ids of its direct children, whatever their status.
     */
    private static List<Integer> queryAccountAndChildIds(Context c, int accountId) {
        Cursor cursor = c.getContentResolver().query(
                BalanceContract.Accounts.contentUri,
                null,
                "_id= ? OR account_parent_account_id= ?",
                new String[]{String.valueOf(accountId), String.valueOf(accountId)},
                null);
        List<Integer> accountIds = new ArrayList<Integer>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                accountIds.add(CursorUtils.getInt(cursor, "_id"));
                cursor.moveToNext();
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return accountIds;
    }

    /**
     * Looks up one level only. A child's parent id is returned as is, and unknown or root ids come
     * back unchanged.
     */
    public static int getRootAccountId(Context c, int accountId) {
        Account account = getAccount(c, accountId);
        return account != null && account.getParentAccountId() > 0 ?
                account.getParentAccountId() : accountId;
    }

    /**
     * Passing a null error message clears the stored error, and a next update time of 0 leaves
     * that column alone.
     */
    public static void updateAccountStatus(Context c, int accountId, int status) {
        updateAccountStatusAndError(c, accountId, status, null, 0);
    }

    /**
     * @param c Context
     * @param accountId account in scope
     * @param status new account status
     * @param errorMessage new error message
     * @param nextUpdateTime may be zero
     */
    public static void updateAccountStatusAndError(Context c, int accountId, int status, String errorMessage, long nextUpdateTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("account_status", status);
        contentValues.put("account_error_message", errorMessage);
        // When the value is zero or negative, the stored next update time is kept.
        if (nextUpdateTime > 0)
            contentValues.put("account_next_update_time", nextUpdateTime);
        if (errorMessage != null) // an error message also records the real update time
                contentValues.put("account_real_update_time", System.currentTimeMillis());
        upsertAccountValues(c, accountId, contentValues);
    }

    public static void markStaleAccounts(Context c, long before, boolean allowInactive, int newState, int group) {
        // Builds the time and group filters. For example, with allowInactive false, group 3 and a
        // cut-off B, the selection becomes "account_refresh_interval_1 > 0 AND account_group = 3
        // AND account_real_update_time < B AND account_status NOT IN (104,102)". A group of 0 or
        // less drops the group condition.
        String timeLine = (!allowInactive ? ("account_refresh_interval_1" + " > 0 AND ") : "")
                + (group > 0 ? ("account_group" + " = " + group + " AND ") : "")
                + "account_real_update_time" + " < " + before;

        // Sub-accounts (104) and ignored accounts (102) never change status here.
        String stateLine = "account_status"
                + " NOT IN ("
                + 104
                + "," + 102
                + ")";

        ContentValues cv = new ContentValues();
        cv.put("account_status", newState);
        // Clears the error message so that a re-marked account starts its next refresh without an
        // old error.
        cv.put("account_error_message", (String) null);

        c.getContentResolver().update(BalanceContract.Accounts.contentUri,
                cv,
                timeLine + " AND " + stateLine,
                null);
    }

    /**
     * Marks accounts by refresh setting. For example, with periodic false and group 0 the
     * selection is "account_refresh_interval_1 = -1 AND account_status NOT IN (104,102)".
     */
    public static void markAccountsForRefresh(Context c, boolean periodic, int newState, int group) {
        ContentValues cv = new ContentValues();
        cv.put("account_status", 2);

        // When periodic is true the condition is only interval_1 > 0. The group and status
        // filters belong to the false branch alone. The status is always set to 2.
        String selection = periodic ?
                "account_refresh_interval_1" + " > 0"
                : "account_refresh_interval_1" + " = -1"
                + (group > 0 ? " AND " + "account_group" +" = " + group : "")
                + " AND " + "account_status"
                + " NOT IN ("
                + 104
                + "," + 102
                + ")";
        c.getContentResolver().update(BalanceContract.Accounts.contentUri,
                cv,
                selection,
                null);
    }

    /**
     * Accounts the update service may pick: not ignored (102), without a known provider (103) or a
     * sub-account (104), which is updated through its parent.
     */
    private static final String UPDATABLE = "account_status NOT IN (102,103,104)";

    /**
     * The next account to update, or null: one the user asked for (status 21) first, then one
     * marked (status 2), then the one whose next update time passed longest ago.
     */
    public static Account nextAccountToUpdate(Context c) {
        // Accounts with a next update time of 0 only qualify through status 2 or 21, so a zero
        // time is never treated as overdue.
        Cursor cursor = c.getContentResolver().query(
                BalanceContract.Accounts.accountsWithBalancesUri,
                null,
                UPDATABLE + " AND (account_status IN (2,21)"
                        + " OR (account_next_update_time > 0 AND account_next_update_time <= ?))",
                new String[]{String.valueOf(System.currentTimeMillis())},
                "account_status = 21 DESC, account_status = 2 DESC, account_next_update_time");
        try {
            if (cursor != null && cursor.moveToFirst())
                return readAccount(c, cursor);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * The earliest next update time stored for an account the service may pick, 0 when none has one.
     */
    public static long getNextUpdateTime(Context c) {
        // The aggregate always yields one row. When no account qualifies its value is SQL NULL,
        // which getLong reads as 0.
        Cursor cursor = c.getContentResolver().query(
                BalanceContract.Accounts.contentUri,
                new String[]{"min(account_next_update_time)"},
                UPDATABLE + " AND account_next_update_time > 0",
                null, null);
        try {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return 0;
    }

    /**
     * Marks the accounts with periodic updates (refresh interval 1 set) with the given status and
     * clears their error message, like markStaleAccounts.
     */
    public static void markActiveForUpdate(Context c, int newState) {
        // Unlike markStaleAccounts, no time or group condition applies here, so every periodic
        // account that is not a sub-account or ignored is marked.
        ContentValues cv = new ContentValues();
        cv.put("account_status", newState);
        cv.put("account_error_message", (String) null);
        c.getContentResolver().update(BalanceContract.Accounts.contentUri,
                cv,
                "account_refresh_interval_1 > 0 AND account_status NOT IN (104,102)",
                null);
    }

    /**
     * The cursor must already be positioned on a row. The columns read here come from the
     * accounts-with-balances query, and any column absent from the cursor yields whatever
     * CursorUtils returns for it.
     */
    @NonNull
    public static Account readAccount(Context c, Cursor accCursor) {
        Account account = new Account();
        account.setId(CursorUtils.getInt(accCursor, "_id"));
        account.setProviderId(CursorUtils.getString(accCursor, "account_provider_type"));
        account.setLogin(CursorUtils.getString(accCursor, "account_login"));
        account.setPassword(ActivationValidator.decrypt(CursorUtils.getString(accCursor, "account_password"))); //decrypt and save plain text
        account.setStatus(CursorUtils.getInt(accCursor, "account_status"));
        account.setRefreshInterval1(CursorUtils.getInt(accCursor, "account_refresh_interval_1"));
        account.setRefreshInterval2(CursorUtils.getInt(accCursor, "account_refresh_interval_2"));
        account.setRefreshInterval3(CursorUtils.getInt(accCursor, "account_refresh_interval_3"));
        account.setRefreshInterval4(CursorUtils.getInt(accCursor, "account_refresh_interval_4"));
        account.setUpdateNetworkStatus(CursorUtils.getInt(accCursor, "account_update_network_status"));
        account.setParentAccountId(CursorUtils.getInt(accCursor, "account_parent_account_id"));
        account.setSubAccountId(CursorUtils.getString(accCursor, "account_sub_account_id"));
        account.setGroup(CursorUtils.getInt(accCursor, "account_group"));
        account.setIconId(CursorUtils.getString(accCursor, "account_icon_id"));

        account.setName(CursorUtils.getString(accCursor, "account_name"));
        account.setTariffPlan(CursorUtils.getString(accCursor, "account_tarif_plan"));

        account.setUpdateTime(CursorUtils.getLong(accCursor, "account_update_time"));
        account.setRealUpdateTime(CursorUtils.getLong(accCursor, "account_real_update_time"));
        account.setNextUpdateTime(CursorUtils.getLong(accCursor, "account_next_update_time"));
        account.setOrderIndex(CursorUtils.getInt(accCursor, "account_order_index"));
        account.setErrorMessage(CursorUtils.getString(accCursor, "account_error_message"));

        List<Balance> monitoredBalances = new ArrayList<Balance>();
        // Slots 0 to 10 match the account_balance_ columns that setBalanceIds writes. A slot for
        // which readBalanceAliased returns null is skipped, so the monitored list can be shorter
        // than 11 and has no gaps.
        for (int i = 0; i <= 10; i++) {
            Balance balance = BalanceDao.readBalanceAliased(accCursor, i + "");
            if (balance != null) {
                balance.setBalanceId(CursorUtils.getInt(accCursor, "account_balance_" + i));
                monitoredBalances.add(balance);
            }
        }
        account.setMonitoredBalances(monitoredBalances);
        // Runs two further queries for each account read, so reading many accounts this way costs
        // more than getActiveAccounts.
        account.setBalances(BalanceDao.getBalances(c, account.getId()));
        account.setProperties(PropertyDao.getProperties(c, account.getId()));

        // Only cursors that carry repository_parent_id set this field, which leaves it unset for
        // rows from the accounts URIs above.
        if (accCursor.getColumnIndex("repository_parent_id") != -1) { //if fetched from repository
            account.setRepositoryParentId(CursorUtils.getString(
                    accCursor,
                    "repository_parent_id")
            );
        }
        return account;
    }

    /**
     * With startFrom 0 and forceNow false, the base is the account's real update time and refresh
     * interval 2 is ignored.
     */
    public static long computeNextUpdateTime(Account account, long startFrom) {
        return computeNextUpdateTime(account, startFrom, false);
    }

    /**
     * Returns the earliest of three candidates, plus 5 seconds: the interval-based time, the next
     * allowed hour from the bitmask, and, when forcing, now plus interval 2. A stored next update
     * time that is still in the future wins if it is earlier. Returns 0 when there is no candidate
     * and no future stored time.
     */
    public static long computeNextUpdateTime(Account account,
                                             long startFrom, boolean forceNow) {
        long nextUpdateTime = Long.MAX_VALUE;
        // A missing real update time is set to now on the passed account itself, so the caller's
        // object is changed.
        if (account.getRealUpdateTime() == null)
            account.setRealUpdateTime(System.currentTimeMillis());
        if (account.getRefreshInterval1() != -1) {
            long base = startFrom > 0 ? startFrom
                    : account.getRealUpdateTime();
            // Refresh intervals are in seconds. For example, an interval 1 of 3600 with a base T
            // gives T plus 3,600,000 ms before the 5-second padding.
            nextUpdateTime = base + account.getRefreshInterval1() * 1000;
        }

        // refresh interval 4 is a bitmask of hours of the day
        if (account.getRefreshInterval4() != 0) {
            boolean matched = false;
            int hours = account.getRefreshInterval4();
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTimeInMillis(System.currentTimeMillis());
            int hourNow = calendarNow.get(Calendar.HOUR_OF_DAY);
            // Searches the hours after the current one today. For example, with bits 8 and 20 set
            // and the time now 14:xx, hour 20 matches and today 20:00:00 becomes a candidate.
            for (int i = hourNow + 1; i < 24; i++) {
                if ((hours & (1 << i)) != 0) {
                    matched = true;
                    calendarNow.set(Calendar.HOUR_OF_DAY, i);
                    break;
                }
            }
            if (!matched) { // search again from 0 hour next day
                // When nothing is left today, the search wraps to tomorrow and includes the
                // current hour. With the same bits at 21:xx, no hour from 22 to 23 matches, so
                // 08:00 tomorrow is chosen.
                for (int i = 0; i <= hourNow; i++) {
                    if ((hours & (1 << i)) != 0) {
                        matched = true;
                        calendarNow.set(Calendar.HOUR_OF_DAY, i);
                        calendarNow.add(Calendar.DATE, 1);
                        break;
                    }
                }
            }
            if (matched) {
                calendarNow.set(Calendar.MINUTE, 0);
                calendarNow.set(Calendar.SECOND, 0);
                // The hour slot can only pull the time earlier; it never delays an interval-based
                // update.
                nextUpdateTime = Math.min(nextUpdateTime,
                        calendarNow.getTimeInMillis());
            }
        }

        if (forceNow && account.getRefreshInterval2() > 0) { // forced updates wait refresh interval 2 at most
            nextUpdateTime = Math.min(nextUpdateTime, System.currentTimeMillis() + account.getRefreshInterval2() * 1000);
        }

        // Add 5 seconds
        if (nextUpdateTime < Long.MAX_VALUE) {
            nextUpdateTime += 5000L;
            // A stored time that is still ahead of now is kept if it comes sooner, so recomputing
            // never postpones an update that is already scheduled.
            if (account.getNextUpdateTime() != null && account.getNextUpdateTime() >= System.currentTimeMillis()) {
                return Math.min(nextUpdateTime, account.getNextUpdateTime());
            } else {
                return nextUpdateTime;
            }
        } else {
            // With no interval, no matching hour and no forcing, only a future stored time
            // survives. A stored time that has already passed becomes 0, which nextAccountToUpdate
            // treats as unscheduled.
            return (account.getNextUpdateTime() != null && account.getNextUpdateTime() > System.currentTimeMillis())
                    ? account.getNextUpdateTime() : 0;
        }

    }

    /**
     * Same set as queryAccountAndChildIds but without ignored (102) rows, and ordered by
     * account_order_index so the root and its sub-accounts come back in display order.
     */
    public static List<Integer> queryActiveAccountAndChildIds(Context c, int accountId) {
        Cursor cursor = c.getContentResolver().query(
                BalanceContract.Accounts.contentUri,
                null,
                "(" +
                        "_id" + "=" + accountId + " OR "
                        + "account_parent_account_id" + "=" + accountId + ")"
                        + " AND " + "account_status" + "<>" + 102,
                null,
                "account_order_index");
        List<Integer> accountIds = new ArrayList<Integer>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                accountIds.add(CursorUtils.getInt(cursor, "_id"));
                cursor.moveToNext();
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return accountIds;
    }

    public static List<String> getUsedProviderTypes(Context c,
                                                    List<String> ids) {

        // An empty list is returned when the query fails or yields no cursor.
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = c.getContentResolver().query(
                    BalanceContract.Accounts.contentUri,
                    new String[]{"account_provider_type"},
                    "account_provider_type" + " IN " + IdListSql.toInClause(ids)
                            + " AND " + "account_status" + "<>" + 102,
                    null,
                    "account_provider_type"
            );
            if (cursor != null) {
                // The set removes duplicates, since many accounts can share a provider. As a
                // result, the sort order of the query is not kept in the returned list.
                Set<String> types = new HashSet<String>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    types.add(CursorUtils.getString(cursor,
                            "account_provider_type"));
                    cursor.moveToNext();
                }
                result.addAll(types);
            }
        } catch (Exception e) {
            Log.e("AccountsDbController", "getUsedProviderTypes: ", e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return result;
    }

}
