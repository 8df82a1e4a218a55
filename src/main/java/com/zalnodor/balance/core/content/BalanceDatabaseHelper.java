/*
 * Creates and migrates the SQLite schema that stores repository catalogues, provider data,
 * accounts with their balances, properties, groups, last logs and notification rules. onCreate
 * builds the full current layout in one pass, while onUpgrade applies ordered steps, each guarded
 * by a threshold on the old version, so a database several versions behind runs every later step
 * in sequence. The private createGroupsTable helper is shared by both paths, so a new database and
 * an upgraded one end up with the same groups table and the same single blank group.
 */
package com.zalnodor.balance.core.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class BalanceDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Opens "balance.db" at schema version 11 with the default cursor factory; when a device holds
	 * an older version, SQLiteOpenHelper calls onUpgrade with the stored number. Upgrade steps
	 * exist only below 9, so a database at version 9 or 10 moves to 11 without running any
	 * statements.
	 */
	public BalanceDatabaseHelper(final Context context) {
		super(context, "balance.db", null, 11);
	}

	/**
	 * Runs only when no database file exists yet, so every table is created here directly in its
	 * final form and no upgrade step runs afterwards.
	 */
	@Override
    public final void onCreate(final SQLiteDatabase db) {
    	//  Репозитории
		db.execSQL("CREATE TABLE repo_catalog (_id INTEGER PRIMARY KEY, repo_id TEXT, md5 TEXT );");
		// repository_order defaults to 100 and repository_update_time to 0, so rows inserted
		// without these values still sort and compare.
		db.execSQL("CREATE TABLE repository (_id INTEGER PRIMARY KEY, repository_name TEXT, repository_md5 TEXT, repository_id TEXT, repository_parent_id TEXT, repository_repo_id TEXT, repository_type TEXT, repository_xml TEXT, repository_icon TEXT, repository_order INTEGER DEFAULT 100, repository_flag INTEGER, repository_update_time INTEGER DEFAULT 0, repository_key_words TEXT );");
		db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY, provider_md5 TEXT, provider_id TEXT, provider_data TEXT );");

        //  Аккаунты
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, account_provider_type TEXT, account_login TEXT, account_password TEXT, account_status INTEGER DEFAULT 0, account_refresh_interval_1 INTEGER DEFAULT -1, account_refresh_interval_2 INTEGER DEFAULT -1, account_refresh_interval_3 INTEGER DEFAULT -1, account_refresh_interval_4 INTEGER DEFAULT 0, account_update_network_status INTEGER DEFAULT 0, account_parent_account_id INTEGER DEFAULT -1, account_sub_account_id TEXT, account_group INTEGER DEFAULT 1, account_icon_id TEXT, account_name TEXT, account_tarif_plan TEXT DEFAULT '', account_update_time INTEGER DEFAULT 0, account_real_update_time INTEGER DEFAULT 0, account_next_update_time INTEGER DEFAULT 0, account_order_index INTEGER, account_balance_0 INTEGER, account_balance_1 INTEGER, account_balance_2 INTEGER, account_balance_3 INTEGER, account_balance_4 INTEGER, account_balance_5 INTEGER, account_balance_6 INTEGER, account_balance_7 INTEGER, account_balance_8 INTEGER, account_balance_9 INTEGER, account_balance_10 INTEGER, account_error_message TEXT );");

        //  Значения балансов
        db.execSQL("CREATE TABLE balances (_id INTEGER PRIMARY KEY, balance_account_id INTEGER, balance_id TEXT, balance_name TEXT, balance_update_time INTEGER, balance_status INTEGER DEFAULT 0, balance_type INTEGER DEFAULT 0, balance_value_double REAL, balance_value_string TEXT, balance_units TEXT, balance_units_orientation INTEGER DEFAULT 0, balance_format TEXT, balance_fractional INTEGER DEFAULT 1, balance_color INTEGER DEFAULT 0, balance_delta_minus_1 REAL DEFAULT 0.0, balance_delta_plus_1 REAL DEFAULT 0.0, balance_delta_minus_2 REAL DEFAULT 0.0, balance_delta_plus_2 REAL DEFAULT 0.0, balance_delta_minus_3 REAL DEFAULT 0.0, balance_delta_plus_3 REAL DEFAULT 0.0, balance_delta_minus_4 REAL DEFAULT 0.0, balance_delta_plus_4 REAL DEFAULT 0.0, balance_delta_minus_5 REAL DEFAULT 0.0, balance_delta_plus_5 REAL DEFAULT 0.0, balance_delta_minus_6 REAL DEFAULT 0.0, balance_delta_plus_6 REAL DEFAULT 0.0, balance_delta_minus_7 REAL DEFAULT 0.0, balance_delta_plus_7 REAL DEFAULT 0.0 );");

        //  Свойства аккаунтов
        db.execSQL("CREATE TABLE properties (_id INTEGER PRIMARY KEY, property_account_id INTEGER, property_name TEXT, property_value TEXT );");

        //  Группы аккаунтов
        createGroupsTable(db);

        //  Последние логи аккаунтов
        db.execSQL("CREATE TABLE lastlogs (_id INTEGER PRIMARY KEY, lastlog_account_id INTEGER, lastlog_log TEXT );");

        //  Настраиваемые уведомления
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, notification_status INTEGER, notification_account_id INTEGER, notification_balance_id INTEGER, notification_type INTEGER, notification_condition_1 TEXT, notification_condition_2 TEXT, notification_condition_3 TEXT, notification_action INTEGER, notification_action_data_1 TEXT, notification_action_data_2 TEXT, notification_action_data_3 TEXT );");

    }

    /**
     * Each step tests oldVersion against its own bound and there is no else, so steps add up. For
     * example, oldVersion 4 runs the steps for 5, 6, 7, 8 and 9 in that order, while oldVersion 7
     * runs only the steps for 8 and 9.
     */
    @Override
    public final void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
    	if (oldVersion < 5){
          // The accounts table of version 5: the steps to 6 and 7 add its group and icon columns.
          db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, account_provider_type TEXT, account_login TEXT, account_password TEXT, account_status INTEGER DEFAULT 0, account_refresh_interval_1 INTEGER DEFAULT -1, account_refresh_interval_2 INTEGER DEFAULT -1, account_refresh_interval_3 INTEGER DEFAULT -1, account_refresh_interval_4 INTEGER DEFAULT 0, account_update_network_status INTEGER DEFAULT 0, account_parent_account_id INTEGER DEFAULT -1, account_sub_account_id TEXT, account_name TEXT, account_tarif_plan TEXT DEFAULT '', account_update_time INTEGER DEFAULT 0, account_real_update_time INTEGER DEFAULT 0, account_next_update_time INTEGER DEFAULT 0, account_order_index INTEGER, account_balance_0 INTEGER, account_balance_1 INTEGER, account_balance_2 INTEGER, account_balance_3 INTEGER, account_balance_4 INTEGER, account_balance_5 INTEGER, account_balance_6 INTEGER, account_balance_7 INTEGER, account_balance_8 INTEGER, account_balance_9 INTEGER, account_balance_10 INTEGER, account_error_message TEXT );");
          // Seven pairs of minus and plus delta columns default to 0.0, so rows written before the
          // step for version 8 hold zeros in the seventh pair until that step copies into it.
          db.execSQL("CREATE TABLE balances (_id INTEGER PRIMARY KEY, balance_account_id INTEGER, balance_id TEXT, balance_name TEXT, balance_update_time INTEGER, balance_status INTEGER DEFAULT 0, balance_type INTEGER DEFAULT 0, balance_value_double REAL, balance_value_string TEXT, balance_units TEXT, balance_units_orientation INTEGER DEFAULT 0, balance_format TEXT, balance_fractional INTEGER DEFAULT 1, balance_color INTEGER DEFAULT 0, balance_delta_minus_1 REAL DEFAULT 0.0, balance_delta_plus_1 REAL DEFAULT 0.0, balance_delta_minus_2 REAL DEFAULT 0.0, balance_delta_plus_2 REAL DEFAULT 0.0, balance_delta_minus_3 REAL DEFAULT 0.0, balance_delta_plus_3 REAL DEFAULT 0.0, balance_delta_minus_4 REAL DEFAULT 0.0, balance_delta_plus_4 REAL DEFAULT 0.0, balance_delta_minus_5 REAL DEFAULT 0.0, balance_delta_plus_5 REAL DEFAULT 0.0, balance_delta_minus_6 REAL DEFAULT 0.0, balance_delta_plus_6 REAL DEFAULT 0.0, balance_delta_minus_7 REAL DEFAULT 0.0, balance_delta_plus_7 REAL DEFAULT 0.0 );");
          db.execSQL("CREATE TABLE properties (_id INTEGER PRIMARY KEY, property_account_id INTEGER, property_name TEXT, property_value TEXT );");
          db.execSQL("CREATE TABLE lastlogs (_id INTEGER PRIMARY KEY, lastlog_account_id INTEGER, lastlog_log TEXT );");
          db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, notification_status INTEGER, notification_account_id INTEGER, notification_balance_id INTEGER, notification_type INTEGER, notification_condition_1 TEXT, notification_condition_2 TEXT, notification_condition_3 TEXT, notification_action INTEGER, notification_action_data_1 TEXT, notification_action_data_2 TEXT, notification_action_data_3 TEXT );");
        } // end of update to version 5

    	// This step must follow the one for version 5, because the ALTER below needs the accounts
    	// table to exist.
    	if (oldVersion < 6){
            // Older databases get the groups table, with its one blank group, here, while new
            // ones get it from onCreate.
            createGroupsTable(db);
            // SQLite fills the new column with the default 1 for every existing row, which puts
            // all current accounts into the blank group just created.
            db.execSQL("ALTER TABLE accounts ADD COLUMN account_group INTEGER DEFAULT 1;");
        } // end of update to version 6

    	// Drops every repository-related table, including two names that this class never creates;
    	// IF EXISTS stops the DROP from failing when a table is absent. The drops also discard all
    	// stored catalogue content, and the tables are then rebuilt empty with the current layout.
    	if (oldVersion < 7){
    		db.execSQL("DROP TABLE IF EXISTS repositories");
    		db.execSQL("DROP TABLE IF EXISTS repository");
    		db.execSQL("DROP TABLE IF EXISTS providers");
            db.execSQL("DROP TABLE IF EXISTS icons");
    		db.execSQL("CREATE TABLE repo_catalog (_id INTEGER PRIMARY KEY, repo_id TEXT, md5 TEXT );");
    		db.execSQL("CREATE TABLE repository (_id INTEGER PRIMARY KEY, repository_name TEXT, repository_md5 TEXT, repository_id TEXT, repository_parent_id TEXT, repository_repo_id TEXT, repository_type TEXT, repository_xml TEXT, repository_icon TEXT, repository_order INTEGER DEFAULT 100, repository_flag INTEGER, repository_update_time INTEGER DEFAULT 0, repository_key_words TEXT );");
    		db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY, provider_md5 TEXT, provider_id TEXT, provider_data TEXT );");
            // Existing accounts get NULL in the new icon column, because no default is given.
            db.execSQL("ALTER TABLE accounts ADD COLUMN account_icon_id TEXT;");
    	} // end of update to version 7 

        // For rows that predate version 8, the seventh delta pair still holds the 0.0 default, so
        // it is filled from the fifth pair. For example, a row with balance_delta_minus_5 = 2.5
        // ends with balance_delta_minus_7 = 2.5.
        if (oldVersion < 8){
            db.execSQL("UPDATE balances SET balance_delta_minus_7 = balance_delta_minus_5");
            db.execSQL("UPDATE balances SET balance_delta_plus_7 = balance_delta_plus_5");
        }

        if (oldVersion < 9){
            // Removes only the catalogue rows that match both this name and repository_id '5021'.
            // If no row matches, nothing changes.
            db.execSQL("DELETE FROM repository WHERE repository_name = 'Мегафон (Личный кабинет)' AND repository_id = '5021'");
        }

    } // end of on Upgrade


    /**
     * Uses a plain CREATE TABLE without IF NOT EXISTS, so it throws if a groups table already
     * exists; each database path must call it only once. Because the table starts empty, the
     * inserted blank-named row receives _id 1, which is the value that account_group defaults to.
     */
    private static void createGroupsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, group_name TEXT, group_order_index INTEGER DEFAULT 0);");
        db.execSQL("INSERT INTO groups (group_name) VALUES ('')");
    }
}
