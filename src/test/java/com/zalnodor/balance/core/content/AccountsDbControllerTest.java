/*
 * Exercises AccountsDbController and the DAOs behind it against the Robolectric database, going
 * through the app's content resolver. saveAccount stores an account's settings and returns its row
 * id. saveAccountUpdate then stores an update's balances, properties and status on that row and
 * compares each balance with the stored one to set deltas and a status. Updates that carry a
 * parent id and a sub-account id become child rows. Deleting a parent removes the children with
 * their balances, properties and notifications, while deleting a child only marks it.
 */
package com.zalnodor.balance.core.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.content.accounts.BalanceDao;
import com.zalnodor.balance.core.content.accounts.FileCache;
import com.zalnodor.balance.core.content.accounts.GroupDao;
import com.zalnodor.balance.core.content.accounts.NotificationDao;
import com.zalnodor.balance.core.content.accounts.PropertyDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.model.Notification;
import com.zalnodor.balance.core.rule.RuleFactory;
import com.zalnodor.balance.io.CursorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AccountsDbControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Id -1 goes to saveAccount, whose returned id the tests then use to read the row back.
     */
    static Account newAccount(String name) {
        Account account = new Account();
        account.setId(-1);
        account.setProviderId("site");
        account.setLogin("user");
        account.setPassword("s3cret");
        account.setName(name);
        return account;
    }

    /**
     * The balance name follows from the units, so balance("USD", 12.5) is named "USD balance".
     */
    static Balance balance(String units, double value) {
        Balance balance = new Balance(value);
        balance.setUnits(units);
        balance.setName(units + " balance");
        return balance;
    }

    @Test
    public void savedAccountReadsBackWithBalancesAndGroup() {
        // The returned group id is what the account stores and what getGroupMap is keyed by.
        int groupId = GroupDao.saveGroup(app, -1, "Work");
        Account account = newAccount("Phone");
        account.setGroup(groupId);
        int id = AccountsDbController.saveAccount(app, account);

        // Reads the raw row around the controller, because getAccount returns the password already
        // decoded and the stored column could not be checked otherwise.
        Cursor raw = app.getContentResolver().query(BalanceContract.Accounts.contentUri, null, "_id=?", new String[]{"" + id}, null);
        raw.moveToFirst();
        assertNotEquals("s3cret", CursorUtils.getString(raw, "account_password"));
        raw.close();

        // The update starts from the stored account, so it keeps the row id and saveAccountUpdate
        // writes onto the same row.
        Account update = AccountsDbController.getAccount(app, id);
        update.getBalances().add(balance("USD", 12.5));
        update.getProperties().put("region", "north");
        update.setTariffPlan("Basic");
        update.setStatus(1);
        update.setUpdateTime(1000L);
        AccountsDbController.saveAccountUpdate(app, update, true);

        Account read = AccountsDbController.getAccount(app, id);
        assertEquals("s3cret", read.getPassword());
        assertEquals("Phone", read.getName());
        assertEquals(groupId, read.getGroup());
        assertEquals("Basic", read.getTariffPlan());
        assertEquals("north", read.getProperties().get("region"));
        assertEquals(12.5, read.getBalance(0).getValue(), 0);
        assertEquals("USD", read.getBalance(0).getUnits());
        // The stored balance gets the id USD1 for units USD, which is what later updates are
        // matched against.
        assertEquals("USD1", read.getBalances().get(0).getBalanceId());
        assertEquals("Work", GroupDao.getGroupMap(app).get(groupId).getName());
        assertEquals(1, AccountsDbController.countActiveAccounts(app));
    }

    @Test
    public void secondUpdateFillsDeltas() {
        int id = AccountsDbController.saveAccount(app, newAccount("Bank"));
        Account first = AccountsDbController.getAccount(app, id);
        first.getBalances().add(balance("EUR", 100));
        // The first update is stamped now, so the second lands in the same periods and its change
        // adds to them.
        first.setUpdateTime(System.currentTimeMillis());
        AccountsDbController.saveAccountUpdate(app, first, true);

        Account second = AccountsDbController.getAccount(app, id);
        second.getBalances().clear();
        second.getBalances().add(balance("EUR", 80));
        AccountsDbController.saveAccountUpdate(app, second, true);

        Balance stored = BalanceDao.getBalances(app, id).get(0);
        assertEquals(80, stored.getValue(), 0);
        assertEquals(1, stored.getStatus());
        // 100 EUR then 80 EUR gives 20 under deltaMinus for both indexes and nothing under
        // deltaPlus, because the value fell.
        assertEquals(20, stored.getDeltaMinus(0), 0);
        assertEquals(0, stored.getDeltaPlus(0), 0);
        assertEquals(20, stored.getDeltaMinus(1), 0);

        // from the same day of the month before, the day's deltas start again
        GregorianCalendar monthAgo = new GregorianCalendar();
        monthAgo.add(GregorianCalendar.MONTH, -1);
        ContentValues time = new ContentValues();
        time.put("balance_update_time", monthAgo.getTimeInMillis());
        // A null selection updates every balance row; this account has only one, so its last
        // update time moves back one month.
        app.getContentResolver().update(BalanceContract.Balances.contentUri, time, null, null);
        Account third = AccountsDbController.getAccount(app, id);
        third.getBalances().clear();
        third.getBalances().add(balance("EUR", 70));
        AccountsDbController.saveAccountUpdate(app, third, true);
        // After the backdating, the 80 to 70 step restarts index 1 at 10 instead of adding up to
        // 30.
        assertEquals(10, BalanceDao.getBalances(app, id).get(0).getDeltaMinus(1), 0);
    }

    @Test
    public void unreadableRunLogReadsAsEmpty() {
        // A directory now sits where the run log for id 7 would be, so reading it fails and
        // readCache has to answer with an empty string.
        new File(app.getCacheDir(), "7.txt").mkdirs();
        assertEquals("", FileCache.readCache(app, 7));
    }

    @Test
    public void balanceMissingFromUpdateTurnsStale() {
        int id = AccountsDbController.saveAccount(app, newAccount("Bank"));
        Account first = AccountsDbController.getAccount(app, id);
        first.getBalances().add(balance("EUR", 5));
        first.getBalances().add(balance("USD", 7));
        AccountsDbController.saveAccountUpdate(app, first, true);

        Account second = AccountsDbController.getAccount(app, id);
        second.getBalances().clear();
        second.getBalances().add(balance("EUR", 6));
        AccountsDbController.saveAccountUpdate(app, second, true);

        // EUR, present in both updates, gets status 1; USD, absent from the second, gets status 2
        // and stays stored.
        assertEquals(1, BalanceDao.getBalances(app, id).get(0).getStatus());
        assertEquals(2, BalanceDao.getBalances(app, id).get(1).getStatus());
    }

    @Test
    public void subAccountIsChildRowAndDeleteTakesItsData() {
        int parentId = AccountsDbController.saveAccount(app, newAccount("Card"));
        // The sub-account has no row id of its own; the parent id and sub-account id are what
        // saveAccountUpdate uses to find or create its child row.
        Account sub = new Account();
        sub.setParentAccountId(parentId);
        sub.setSubAccountId("card-2");
        sub.setStatus(104);
        sub.getBalances().add(balance("BYN", 3));
        sub.getProperties().put("kind", "debit");
        int subId = AccountsDbController.saveAccountUpdate(app, sub, false);
        assertNotEquals(parentId, subId);

        // a second report of the same sub-account updates its row
        assertEquals(subId, AccountsDbController.saveAccountUpdate(app, sub, false));
        Account stored = AccountsDbController.getAccount(app, subId);
        assertEquals(parentId, stored.getParentAccountId());
        // The child takes the parent's name with an asterisk, "Card*", and getRootAccountId
        // follows its parent link back to the parent.
        assertEquals("Card*", stored.getName());
        assertEquals(parentId, AccountsDbController.getRootAccountId(app, subId));

        Notification rule = RuleFactory.create(1);
        rule.setAccountId(subId);
        rule.setStatus(1);
        // A notification is attached to the child so the delete below can show that it is removed
        // as well.
        NotificationDao.saveNotification(app, rule);
        assertEquals(1, NotificationDao.getNotificationsForAccounts(app, Collections.singletonList(subId)).size());

        // Deleting the parent cascades to the child row and its balances, properties and
        // notifications.
        AccountsDbController.deleteAccount(app, parentId);
        assertNull(AccountsDbController.getAccount(app, subId));
        assertTrue(BalanceDao.getBalances(app, subId).isEmpty());
        assertTrue(PropertyDao.getProperties(app, subId).isEmpty());
        assertTrue(NotificationDao.getNotificationsForAccounts(app, Collections.singletonList(subId)).isEmpty());
    }

    @Test
    public void deletingSubAccountOnlyIgnoresIt() {
        int parentId = AccountsDbController.saveAccount(app, newAccount("Card"));
        Account sub = new Account();
        sub.setParentAccountId(parentId);
        sub.setSubAccountId("card-2");
        int subId = AccountsDbController.saveAccountUpdate(app, sub, false);

        // Deleting a sub-account itself keeps the row and sets status 102.
        AccountsDbController.deleteAccount(app, subId);
        assertEquals(102, AccountsDbController.getAccount(app, subId).getStatus());
        // an ignored sub-account keeps its status on the next report
        sub.setStatus(104);
        AccountsDbController.saveAccountUpdate(app, sub, false);
        assertEquals(102, AccountsDbController.getAccount(app, subId).getStatus());
    }
}
