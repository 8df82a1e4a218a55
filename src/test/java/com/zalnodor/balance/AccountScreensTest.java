/*
 * Drives the account screens end to end under Robolectric: creating an account at the stub
 * repository's provider, editing one, the statistics table and the screen opened after a package
 * update. Each test builds a throwaway Activity only to start the real screen, then builds that
 * screen from the intent it started. Background work is flushed through idle, and the service
 * start the app sends is found through nextStartedService. Results are read back from
 * AccountsDbController and PropertyDao rather than from the screen.
 */
package com.zalnodor.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.content.accounts.PropertyDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.repository.RepositoryUpdaterTest;
import com.zalnodor.balance.labels.VersionUtils;
import com.zalnodor.balance.tasks.TaskRunner;
import com.zalnodor.balancepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The screen once the background load of the provider's script has shown its form.
     */
    private static NewAccountActivity idle(NewAccountActivity activity) throws Exception {
        // Waits on an empty task on TaskRunner's executor as a barrier behind the script load. It
        // then idles the main looper so the form built from the result is in place before the
        // caller looks at it.
        TaskRunner.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String field(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Drains the queue of started services, skipping intents for any other service. It returns the
     * first intent aimed at AccountsService, or null once the queue is empty. The loop has no body
     * because all the work is in its condition.
     */
    private Intent nextStartedService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !AccountsService.class.getName().equals(intent.getComponent().getClassName())) {
        }
        return intent;
    }

    @Test
    public void newUserAddsAnAccountAtARepositoryProvider() throws Exception {
        // The provider list can only be shown once the stub repository and its provider are
        // stored.
        RepositoryUpdaterTest.downloadStubRepository(app);
        // Collects every local broadcast on the update event action, so the last check can read
        // the first one.
        List<Intent> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.zalnodor.balancepro.service.UpdateEvent"));
        Activity list = Robolectric.buildActivity(Activity.class).create().get();
        // Group 3 travels in the intent and is checked on the saved account below.
        NewAccountActivity.launchForGroup(list, 3);
        NewAccountActivity activity = Robolectric.buildActivity(NewAccountActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // category, subcategory, provider
        ListView providers = activity.findViewById(R.id.providerList);
        providers.performItemClick(null, 0, 0);
        providers.performItemClick(null, 0, 0);
        assertEquals("Demo ISP", providers.getAdapter().getItem(0));
        // The third click picks the provider and starts the background load of its script, which
        // idle then waits for.
        providers.performItemClick(null, 0, 0);
        idle(activity);
        assertEquals("Demo ISP", ((TextView) activity.findViewById(R.id.providerName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordEdit).getVisibility());
        LinearLayout preferences = activity.findViewById(R.id.preferenceFields);
        // Exactly one extra field comes from the provider: a region edit whose hint is checked
        // next.
        assertEquals(1, preferences.getChildCount());
        EditText region = (EditText) preferences.getChildAt(0);
        assertEquals("Region", region.getHint().toString());

        // an empty login is refused
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals(app.getString(R.string.new_account_empty_login), ShadowToast.getTextOfLatestToast());
        // A refused save writes no account and leaves the screen open.
        assertEquals(0, AccountsDbController.countActiveAccounts(app));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.loginEdit)).setText("demo");
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText("secret");
        region.setText("Minsk");
        activity.findViewById(R.id.saveButton).performClick();
        // Lets the work that the save posted to the main looper finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        List<Account> accounts = AccountsDbController.getActiveAccounts(app);
        assertEquals(1, accounts.size());
        // Loaded in full by id so that every stored field, including properties, can be checked.
        Account account = AccountsDbController.getAccount(app, accounts.get(0).getId());
        assertEquals("demo", account.getProviderId());
        assertEquals("demo", account.getLogin());
        assertEquals("secret", account.getPassword());
        assertEquals("Demo ISP", account.getName());
        assertEquals(3, account.getGroup());
        assertEquals("Minsk", account.getProperties().get("region"));
        // no icon of its own: the row shows the provider's icon from the repository
        assertNull(account.getIconId());
        // Saving starts an update of the new account in AccountsService, and the intent carries
        // its id.
        Intent update = nextStartedService();
        assertEquals("com.example.balancepro.SERVICE.UPDATE_ACCOUNT", update.getAction());
        assertEquals(account.getId(), update.getIntExtra("ACCOUNT_ID", -1));
        // The first broadcast carries the new account's name in its first-account-added bundle.
        assertEquals("Demo ISP", events.get(0).getBundleExtra("BROADCAST_ACTION_FIRST_ACCOUNT_ADDED").getString("ACCOUNT_NAME"));
    }

    @Test
    public void editingSavesTheAccountAndItsUpdateIntervalInPlace() throws Exception {
        RepositoryUpdaterTest.downloadStubRepository(app);
        Account account = new Account();
        account.setProviderId("demo");
        account.setLogin("demo");
        account.setPassword("secret");
        account.setName("Home");
        // 3 * 3600 seconds is the 3-hour interval that the spinner must show as selected.
        account.setRefreshInterval1(3 * 3600);
        int id = AccountsDbController.saveAccount(app, account);
        PropertyDao.saveProperty(app, id, "region", "Minsk");

        Activity list = Robolectric.buildActivity(Activity.class).create().get();
        NewAccountActivity.startForEdit(list, id, 1);
        NewAccountActivity activity = idle(Robolectric.buildActivity(NewAccountActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get());
        assertEquals("demo", field(activity, R.id.loginEdit));
        assertEquals("secret", field(activity, R.id.passwordEdit));
        assertEquals("Minsk", ((EditText) ((LinearLayout) activity.findViewById(R.id.preferenceFields)).getChildAt(0)).getText().toString());
        Spinner interval = activity.findViewById(R.id.refreshInterval);
        assertEquals("Update every 3 hours", interval.getSelectedItem());
        // Position 5 is stored as 24 hours, as the check below shows: 24 * 3600 seconds.
        interval.setSelection(5);
        ((EditText) activity.findViewById(R.id.nameEdit)).setText("Office");
        activity.findViewById(R.id.saveButton).performClick();

        List<Account> accounts = AccountsDbController.getActiveAccounts(app);
        assertEquals(1, accounts.size());
        // Still one row with the same id, so the edit changed the account in place instead of
        // adding one.
        assertEquals(id, accounts.get(0).getId());
        assertEquals("Office", accounts.get(0).getName());
        assertEquals(24 * 3600, AccountsDbController.getAccount(app, id).getRefreshInterval1());
        // The save also starts an update of the edited account.
        assertEquals(id, nextStartedService().getIntExtra("ACCOUNT_ID", -1));
    }

    private static String text(TableRow row, int column) {
        return ((TextView) row.getChildAt(column)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void statisticsShowTheBalancesAndTheirChanges() {
        Account account = new Account();
        account.setName("Home");
        account.setLogin("demo");
        // The id from the save is set back on the object so that the later update saves write to
        // this account.
        account.setId(AccountsDbController.saveAccount(app, account));
        // Three updates give the main balance the history 100, 80, 85, while the bonus stays at 10
        // throughout.
        for (double value : new double[]{100, 80, 85}) {
            Balance balance = new Balance(value);
            balance.setName("Main");
            balance.setUnits("BYN");
            Balance bonus = new Balance(10);
            bonus.setName("Bonus");
            // Cleared each round so every update saves exactly these two balances.
            account.getBalances().clear();
            account.getBalances().add(balance);
            account.getBalances().add(bonus);
            AccountsDbController.saveAccountUpdate(app, account, false);
        }

        Activity list = Robolectric.buildActivity(Activity.class).create().get();
        StatisticsActivity.start(list, account.getId());
        Intent started = shadowOf(list).getNextStartedActivity();
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, started).setup().get();

        assertEquals("Home", activity.getTitle().toString());
        // Child 1 of the table is the main balance row, and child 2 (read below) is the bonus row.
        TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.statisticsTable)).getChildAt(1);
        assertEquals("Main", text(row, 0));
        assertEquals("85.00 BYN", text(row, 1));
        // day, week, month and year: a rise of 5 after a fall of 20
        for (int column = 2; column <= 5; column++) {
            // Each cell lists the rise, then the fall. The change from 80 to 85 gives +5.00 and
            // from 100 to 80 gives -20.00. All three saves fall inside every period, so all four
            // columns agree.
            assertEquals("+5.00\n-20.00", text(row, column));
        }
        // an unchanged balance, and every column on a 360 dp screen
        TableRow unchanged = (TableRow) ((TableLayout) activity.findViewById(R.id.statisticsTable)).getChildAt(2);
        // The bonus stayed at 10, so both of its lines are 0.00.
        assertEquals("0.00\n0.00", text(unchanged, 2));
        // The last column ends inside the row, so nothing is cut off at the 360 dp width set by
        // the Config qualifiers.
        assertTrue(row.getChildAt(5).getRight() <= row.getWidth());
    }

    @Test
    public void packageReplacedOpensTheVersionHistoryAndSavesTheVersion() {
        // The package-replaced broadcast is what opens AppUpdaterActivity, as the next checks
        // show.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppUpdaterActivity.class.getName(), started.getComponent().getClassName());

        AppUpdaterActivity activity = Robolectric.buildActivity(AppUpdaterActivity.class, started).setup().get();
        String history = ((TextView) activity.findViewById(R.id.historyText)).getText().toString();
        assertTrue(history, history.startsWith("Version 1.0\nAccounts at providers"));
        assertTrue(((TextView) activity.findViewById(R.id.donateText)).getText().toString().contains("support"));
        // Showing the history also stored the current version code, here 1.
        assertEquals(1, VersionUtils.getSavedVersionCode(app));
    }
}
