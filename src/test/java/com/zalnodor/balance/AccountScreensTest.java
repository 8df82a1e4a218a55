package com.zalnodor.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.labels.VersionUtils;
import com.zalnodor.balancepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(TableRow row, int column) {
        return ((TextView) row.getChildAt(column)).getText().toString();
    }

    @Test
    public void statisticsShowTheBalancesAndTheirChanges() {
        Account account = new Account();
        account.setName("Home");
        account.setLogin("demo");
        account.setId(AccountsDbController.saveAccount(app, account));
        for (double value : new double[]{100, 80, 85}) {
            Balance balance = new Balance(value);
            balance.setName("Main");
            balance.setUnits("BYN");
            account.getBalances().clear();
            account.getBalances().add(balance);
            AccountsDbController.saveAccountUpdate(app, account, false);
        }

        Activity list = Robolectric.buildActivity(Activity.class).create().get();
        StatisticsActivity.start(list, account.getId());
        Intent started = shadowOf(list).getNextStartedActivity();
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, started).setup().get();

        assertEquals("Home", activity.getTitle().toString());
        TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.statisticsTable)).getChildAt(1);
        assertEquals("Main", text(row, 0));
        assertEquals("85.00 BYN", text(row, 1));
        // day, week, month and year: a rise of 5 after a fall of 20
        for (int column = 2; column <= 5; column++) {
            assertEquals("+5.00\n-20.00", text(row, column));
        }
    }

    @Test
    public void packageReplacedOpensTheVersionHistoryAndSavesTheVersion() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppUpdaterActivity.class.getName(), started.getComponent().getClassName());

        AppUpdaterActivity activity = Robolectric.buildActivity(AppUpdaterActivity.class, started).setup().get();
        String history = ((TextView) activity.findViewById(R.id.historyText)).getText().toString();
        assertTrue(history, history.startsWith("Version 1.0\nAccounts at providers"));
        assertTrue(((TextView) activity.findViewById(R.id.donateText)).getText().toString().contains("support"));
        assertEquals(1, VersionUtils.getSavedVersionCode(app));
    }
}
