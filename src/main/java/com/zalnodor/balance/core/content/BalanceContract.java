/*
 * Declares the content URIs that clients use to reach the balance provider. A single root URI
 * carries the provider's authority, and each nested class appends one path segment to it, naming
 * one table or, for the two extra URIs, one joined view. The nested classes also inherit the
 * standard _ID and _COUNT column names from BaseColumns.
 */
package com.zalnodor.balance.core.content;

import android.net.Uri;
import android.provider.BaseColumns;

public final class BalanceContract {
    /**
     * The authority string has to match the one the provider registers in its UriMatcher, or no
     * URI built here will resolve.
     */
    public static final Uri contentUri =
            new Uri.Builder().scheme("content").authority("com.example.balancepro.BalanceProvider").build();

    /**
     * Appending an id segment to this URI gives the item form, which the provider matches on
     * repo_id.
     */
    public static final class RepoCatalog implements BaseColumns {
        public static final Uri
                contentUri = Uri.withAppendedPath(BalanceContract.contentUri, "repo_catalog");
    }

    public static final class Providers implements BaseColumns {
        public static final Uri
                contentUri = Uri.withAppendedPath(BalanceContract.contentUri, "providers");
    }

    public static final class Repository implements BaseColumns {
        public static final Uri
                contentUri = Uri.withAppendedPath(BalanceContract.contentUri, "repository");
    }

    public static final class Accounts implements BaseColumns {
        public static final Uri
                contentUri = Uri.withAppendedPath(BalanceContract.contentUri, "accounts");

        /**
         * Read-only view. The provider serves it from query only, and insert, update and delete
         * reject it.
         */
        public static final Uri accountsWithBalancesUri =
                Uri.withAppendedPath(BalanceContract.contentUri, "accounts_with_balances");
    }

    public static final class Balances implements BaseColumns {
        public static final Uri
                contentUri = Uri.withAppendedPath(BalanceContract.contentUri, "balances");
    }

    public static final class Properties implements BaseColumns {
        public static final Uri
                contentUri = Uri.withAppendedPath(BalanceContract.contentUri, "properties");
    }

    public static final class Notifications implements BaseColumns {
        public static final Uri
                contentUri = Uri.withAppendedPath(BalanceContract.contentUri, "notifications");

        /**
         * Query-only view with no item form. The provider joins each notification with its balance
         * and its account.
         */
        public static final Uri
                notificationsWithBalanceUri = Uri.withAppendedPath(BalanceContract.contentUri, "notifications_with_balance");
    }

    public static final class LastLogs implements BaseColumns {
        public static final Uri
                contentUri = Uri.withAppendedPath(BalanceContract.contentUri, "lastlogs");
    }

    public static final class Groups implements BaseColumns {
        public static final Uri
                contentUri = Uri.withAppendedPath(BalanceContract.contentUri, "groups");
    }


}
