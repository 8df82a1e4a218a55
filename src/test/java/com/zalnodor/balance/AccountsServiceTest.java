/*
 * Checks AccountsService against the stub repository and provider: account and group updates, UI
 * broadcasts, widget taps, provider downloads, notification rules, paid-only external commands,
 * the update thread, failures and next-update alarms. Each test stores accounts, calls one of the
 * service's static starters, which only queues an intent, and then builds the service from that
 * intent. start drains the service's two loopers, the main looper and TaskRunner's executor, in
 * that order, so every check sees the finished work. setUp counts every local broadcast on the
 * update event action in uiBroadcasts.
 */
package com.zalnodor.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.content.accounts.BalanceDao;
import com.zalnodor.balance.core.content.accounts.FileCache;
import com.zalnodor.balance.core.content.accounts.NotificationDao;
import com.zalnodor.balance.core.content.accounts.PropertyDao;
import com.zalnodor.balance.core.content.accounts.ProviderDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.model.Notification;
import com.zalnodor.balance.core.repository.RepositoryManager;
import com.zalnodor.balance.core.repository.RepositoryUpdaterTest;
import com.zalnodor.balance.core.rule.RuleFactory;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.stubs.StubServer;
import com.zalnodor.balance.tasks.TaskRunner;
import com.zalnodor.balance.widget.AccountWidget;
import com.zalnodor.balance.widget.WidgetConfig;
import com.zalnodor.balancepro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AccountsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written only by the receiver registered in setUp.
     */
    private int uiBroadcasts;

    @Before
    public void setUp() throws Exception {
        // Each test starts with the stub repository downloaded, so the demo provider is known.
        RepositoryUpdaterTest.downloadStubRepository(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uiBroadcasts++;
            }
        }, new IntentFilter("com.zalnodor.balancepro.service.UpdateEvent"));
    }

    private int addAccount(int group, int refreshInterval) {
        Account account = new Account();
        account.setId(-1);
        account.setProviderId("demo");
        account.setLogin("demo");
        account.setPassword("secret");
        account.setName("Home");
        account.setGroup(group);
        // Intervals are in seconds. Tests that check scheduling pass 3600, and the others pass -1.
        account.setRefreshInterval1(refreshInterval);
        return AccountsDbController.saveAccount(app, account);
    }

    /**
     * Creates the service for the intent a static starter sent, as Android would.
     */
    private ServiceController<AccountsService> createStartedService() {
        // Takes the next queued start, so it must follow the static starter call with no other
        // service start queued in between.
        return Robolectric.buildService(AccountsService.class, shadowOf(app).getNextStartedService()).create();
    }

    /**
     * Delivers the start and waits for the intent worker, then the update thread, then the main looper.
     */
    private void start(ServiceController<AccountsService> service, int startId) throws Exception {
        // startCommand only hands the intent over. The looper fields are read by reflection so the
        // test can run the intent worker and the update thread until their queues are empty.
        service.startCommand(0, startId);
        for (String looperField : new String[]{"mServiceLooper", "updateLooper"}) {
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), looperField)).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Waits on an empty task so that work handed to TaskRunner has finished before the checks.
        TaskRunner.executor.submit(() -> { }).get();
    }

    private void run(ServiceController<AccountsService> service) throws Exception {
        // Start id 1 is used for the first delivery. A later start of the same service uses 2, as
        // in the external command test.
        start(service, 1);
    }

    @Test
    public void updateAccountStoresBalancesSubAccountAndLog() throws Exception {
        int id = addAccount(1, -1);
        AccountsService.updateAccount(app, id);
        run(createStartedService());

        Account account = AccountsDbController.getAccount(app, id);
        assertEquals(1, account.getStatus());
        assertEquals("Start 100", account.getTariffPlan());
        assertEquals(123.45, account.getBalances().get(0).getValue(), 0.001);
        assertEquals(2, account.getBalances().size());
        // The update log is kept in the file cache under the account id.
        assertTrue(FileCache.readCache(app, id).contains("UPDATE: Demo ISP(demo)"));

        // The provider's answer adds a second account, a line under the main one. The order of the
        // two returned ids is not relied on, so the ternary picks whichever id is not the
        // parent's.
        List<Integer> ids = AccountsDbController.queryActiveAccountAndChildIds(app, id);
        assertEquals(2, ids.size());
        Account line = AccountsDbController.getAccount(app, ids.get(0) == id ? ids.get(1) : ids.get(0));
        assertEquals(id, line.getParentAccountId());
        assertEquals("+375291112233", line.getSubAccountId());
        assertEquals(5.5, line.getBalances().get(0).getValue(), 0.001);
    }

    @Test
    public void uiBroadcastReachesTheListsReceiver() throws Exception {
        AccountsService.requestUiBroadcast(app); // no account, so no update sends one
        run(createStartedService());
        // Checked as more than zero, since one run may send several broadcasts.
        assertTrue(uiBroadcasts > 0);
    }

    @Test
    public void widgetTapUpdatesItsAccount() throws Exception {
        int id = addAccount(1, -1);
        // Widget 5 with layout 0 is a config for this test alone. The tap's saved intent starts
        // the service directly rather than through a queued start.
        PendingIntent tap = AccountWidget.createPendingIntent(app, new WidgetConfig(5, id, 0), 1);
        run(Robolectric.buildService(AccountsService.class, shadowOf(tap).getSavedIntent()).create());
        assertEquals(1, AccountsDbController.getAccount(app, id).getStatus());
    }

    @Test
    public void downloadProviderStoresItsScript() throws Exception {
        AccountsService.downloadProvider(app, "demo");
        run(createStartedService());
        // The downloaded script is saved through ProviderDao, and its text holds a provider
        // element.
        assertTrue(ProviderDao.getProviderData(app, "demo").contains("<provider"));
    }

    @Test
    public void updateAccountsMarksTheGroupAndRunsIt() throws Exception {
        int first = addAccount(1, -1);
        int second = addAccount(1, 3600);
        int otherGroup = addAccount(2, -1);
        // Group 1 holds first and second. otherGroup must come out with status 0 and no balances.
        AccountsService.updateAccounts(app, 1);
        run(createStartedService());

        assertEquals(1, AccountsDbController.getAccount(app, first).getStatus());
        assertEquals(1, AccountsDbController.getAccount(app, second).getStatus());
        Account untouched = AccountsDbController.getAccount(app, otherGroup);
        assertEquals(0, untouched.getStatus());
        assertTrue(untouched.getBalances().isEmpty());
    }

    /**
     * Each rule watches one stored balance and carries "4" and "9" as its two action data values.
     * The colour check below expects 4 back.
     */
    private void addRule(int accountId, int balanceId, int action) {
        Notification rule = RuleFactory.create(3); // a rise of the balance
        rule.setStatus(1);
        rule.setAccountId(accountId);
        rule.setBalanceId(balanceId);
        rule.setAction(action);
        rule.setActionData1("4");
        rule.setActionData2("9");
        NotificationDao.saveNotification(app, rule);
    }

    @Test
    public void matchingRulesPostANotificationAndSetTheColour() throws Exception {
        int id = addAccount(1, -1);
        // the main balance as stored by an earlier update (its id is units + counter)
        int mainBalance = BalanceDao.saveBalance(app, id, "BYN1", new Balance(100));
        // Two rules on the same balance with different actions. After the update, the checks
        // expect both a posted notification and the colour set on the balance.
        addRule(id, mainBalance, 1);
        addRule(id, mainBalance, 2);
        AccountsService.updateAccount(app, id);
        run(createStartedService());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is derived from the account id, so each account's notification is
        // kept separately.
        android.app.Notification posted = shadowOf(manager).getNotification(id + 1501);
        assertNotNull(posted);
        // The text starts with the account's name.
        assertTrue(String.valueOf(posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).startsWith("Home: "));
        assertEquals(4, BalanceDao.getBalance(app, mainBalance).getColor());
    }

    @Test
    public void externalCommandIsRefusedUntilPaidThenRuns() throws Exception {
        int id = addAccount(1, -1);
        AccountsService.executeExternalCommand(app, id, "reset");
        ServiceController<AccountsService> service = createStartedService();
        run(service);

        // Without the paid flag, the command is refused with a toast, and neither the status nor
        // the command property changes.
        assertEquals(app.getString(R.string.available_in_pro_version), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountsDbController.getAccount(app, id).getStatus());
        assertNull(PropertyDao.getProperty(app, id, "command"));

        AppSettings.getInstance(app).setPaidVersion(true);
        // The same service instance gets a second start once the flag is on.
        start(service, 2);
        assertEquals("reset", PropertyDao.getProperty(app, id, "command"));
        assertEquals(1, AccountsDbController.getAccount(app, id).getStatus());
    }

    @Test
    public void aCommandThatComesDuringAnotherCommandRunsAfterIt() throws Exception {
        int id = addAccount(1, -1);
        AccountsService.executeExternalCommand(app, id, "reset");
        AccountsService.executeExternalCommand(app, id, "reset");
        ServiceController<AccountsService> service = createStartedService();
        AppSettings.getInstance(app).setPaidVersion(true);
        // Taken here because createStartedService consumed only the first queued intent.
        Intent second = shadowOf(app).getNextStartedService();
        boolean[] delivered = new boolean[1];
        // once the first run has stored its property, the second command arrives
        app.getContentResolver().registerContentObserver(BalanceContract.Properties.contentUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // The delivered flag stops re-entry, because the second run writes the property
                // again and fires onChange once more.
                if (!delivered[0] && PropertyDao.getProperty(app, id, "command") != null) {
                    delivered[0] = true;
                    // Deleting first means the command found at the end was written by the second
                    // run.
                    PropertyDao.deleteProperties(app, id);
                    // Handed straight into onHandleIntent while the first run has not yet
                    // returned.
                    service.get().onHandleIntent(second);
                }
            }
        });
        run(service);

        assertTrue(delivered[0]);
        assertEquals("reset", PropertyDao.getProperty(app, id, "command"));
    }

    @Test
    public void aNewStartOfTheServiceLeavesNoSecondUpdateThread() {
        // Threads are compared as sets by name, so update threads left by earlier tests do not
        // count.
        Set<Thread> before = updateThreads();
        Robolectric.buildService(AccountsService.class).create().destroy();
        Robolectric.buildService(AccountsService.class).create().destroy();
        Set<Thread> added = updateThreads();
        added.removeAll(before);
        // Two create and destroy cycles may add at most one update thread between them.
        assertTrue(added.size() <= 1);
    }

    private static Set<Thread> updateThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AccountsService[updateHandlerLooper]")) threads.add(thread);
        }
        return threads;
    }

    @Test
    public void unreachableSiteLeavesTheErrorAndANextUpdateTime() throws Exception {
        int id = addAccount(1, 3600);
        RepositoryManager.createRepository(app, "demo", true); // the script is stored, the site goes away
        // With the server stopped, the update fails on the network.
        StubServer.stop();
        AccountsService.updateAccount(app, id);
        run(createStartedService());

        Account account = AccountsDbController.getAccount(app, id);
        assertEquals(100, account.getStatus());
        assertTrue(account.hasError());
        // A failed update still gets a later try, so the next update time lies in the future.
        assertTrue(account.getNextUpdateTime() > System.currentTimeMillis());
    }

    @Test
    public void nextUpdateIsScheduledWithAnAlarmThatStartsTheUpdateAgain() throws Exception {
        int id = addAccount(1, 3600);
        AccountsService.updateAccount(app, id);
        run(createStartedService());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm fires exactly at the account's stored next update time, as a wall-clock alarm
        // that wakes the device.
        assertEquals((long) AccountsDbController.getAccount(app, id).getNextUpdateTime(), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // Firing the alarm's pending intent queues a start of AccountsService.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccountsService.class.getName(), started.getComponent().getClassName());

        // the service it starts updates the account once its time has come
        ContentValues due = new ContentValues();
        // Moved one second into the past so that the started service finds the account due and
        // updates it.
        due.put("account_next_update_time", System.currentTimeMillis() - 1000);
        AccountsDbController.upsertAccountValues(app, id, due);
        run(Robolectric.buildService(AccountsService.class, started).create());
        assertTrue(AccountsDbController.getAccount(app, id).getNextUpdateTime() > System.currentTimeMillis());
    }

    @Test
    public void anAccountDueSecondsAfterAnUpdateGetsItsAlarm() throws Exception {
        int first = addAccount(1, 3600);
        int second = addAccount(1, 3600);
        ContentValues soon = new ContentValues();
        soon.put("account_next_update_time", System.currentTimeMillis() + 4900); // due less than 5 s after the first update
        AccountsDbController.upsertAccountValues(app, second, soon);
        AccountsService.updateAccount(app, first);
        run(createStartedService());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Trace: the first account's next update is about 3600 s away and the second is due in 4.9
        // s. The alarm is therefore set for the second account's time, not skipped for being too
        // close to the update.
        assertEquals((long) AccountsDbController.getAccount(app, second).getNextUpdateTime(), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void networkAndOutgoingCallStartTheServiceWithTheirExtras() throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's active network is a mobile one
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("ConnectivityReceiverExtra", 0));

        int id = addAccount(1, 3600); // not due for an hour
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        run(createStartedService());
        // The account is updated even though it is not due for an hour.
        assertEquals(1, AccountsDbController.getAccount(app, id).getStatus());
    }
}
