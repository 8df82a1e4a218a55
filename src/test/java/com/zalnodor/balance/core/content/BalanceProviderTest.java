/*
 * Checks the content provider's guards, the routing of its single-row URIs and the database
 * helper's upgrade from schema version 4. Each query goes through the resolver, so the provider's
 * selection check and URI matching run exactly as they do for the app.
 */
package com.zalnodor.balance.core.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.content.accounts.GroupDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.io.CursorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BalanceProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test(expected = IllegalArgumentException.class)
    public void selectionWithSemicolonIsRefused() {
        // A selection containing a semicolon is refused with IllegalArgumentException, so a second
        // statement never reaches the database.
        resolver.query(BalanceContract.Accounts.contentUri, null, "1=1; DROP TABLE accounts", null, null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        // A path that no route matches is refused rather than answered with an empty cursor.
        resolver.query(Uri.withAppendedPath(BalanceContract.contentUri, "nothing"), null, null, null, null);
    }

    /**
     * Counts rows and closes the cursor so repeated calls leave no open cursors behind.
     */
    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void singleRowUrisReachTheirRow() {
        Account account = new Account();
        account.setId(-1);
        account.setProviderId("site");
        account.setName("Phone");
        int id = AccountsDbController.saveAccount(app, account);
        // The appended id limits the joined accounts-with-balances view to that one account.
        Cursor withBalances = resolver.query(Uri.withAppendedPath(BalanceContract.Accounts.accountsWithBalancesUri, "" + id), null, null, null, null);
        assertTrue(withBalances.moveToFirst());
        assertEquals("Phone", CursorUtils.getString(withBalances, "account_name"));
        withBalances.close();

        ContentValues entry = new ContentValues();
        entry.put("repository_id", "shop");
        resolver.insert(BalanceContract.Repository.contentUri, entry);
        // Repository entries are addressed by their text id, so the path segment "shop" reaches
        // the inserted row.
        assertEquals(1, count(Uri.withAppendedPath(BalanceContract.Repository.contentUri, "shop")));

        int group = GroupDao.saveGroup(app, -1, "Work");
        assertEquals(1, resolver.delete(Uri.withAppendedPath(BalanceContract.Groups.contentUri, "" + group), null, null));
        // Deleting the new group by id removes one row, and one group row still remains
        // afterwards.
        assertEquals(1, count(BalanceContract.Groups.contentUri));
    }

    @Test
    public void databaseOfVersion4UpgradesToTheCurrentSchema() {
        // Only a version number is written here, with no tables, so opening through the helper has
        // to run the whole upgrade path from 4.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("balance.db"), null);
        old.setVersion(4);
        old.close();

        SQLiteDatabase db = new BalanceDatabaseHelper(app).getWritableDatabase();
        // rawQuery fails if either column is missing, so compiling the query checks the schema
        // without reading any row.
        Cursor accounts = db.rawQuery("SELECT account_group, account_icon_id FROM accounts", null);
        accounts.close();
        Cursor groups = db.rawQuery("SELECT * FROM groups", null);
        // The upgrade leaves exactly one row in groups.
        assertEquals(1, groups.getCount());
        groups.close();
        db.close();
    }
}
