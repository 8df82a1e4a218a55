/*
 * Loads one account by the id in its intent and lays out a table row per balance: its name, its
 * formatted value, then one cell per period. A missing or unknown id closes the screen before any
 * view is filled. The cells are plain TextViews padded on the right and at the bottom.
 */
package com.zalnodor.balance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.view.AmountFormat;
import com.zalnodor.balance.view.ThemedActionBarActivity;
import com.zalnodor.balancepro.R;

/**
 * An account's balances with their changes per day, week, month and year.
 */
public class StatisticsActivity extends ThemedActionBarActivity {

    /**
     * The delta slots of a balance kept per day, week, month and year (BalanceDao.buildDeltaValues).
     */
    private static final int[] PERIODS = {1, 2, 3, 4};

    public static void start(Context context, int accountId) {
        Intent intent = new Intent(context, StatisticsActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // The id is -1 when the intent has none; the null check below also covers an id that has
        // no account.
        Account account = AccountsDbController.getAccount(this, getIntent().getIntExtra("ACCOUNT_ID", -1));
        if (account == null) {
            finish();
            return;
        }
        setTitle(account.getName());

        TableLayout table = findViewById(R.id.statisticsTable);
        for (Balance balance : account.getBalances()) {
            TableRow row = new TableRow(this);
            addCell(row, balance.getName());
            addCell(row, AmountFormat.formatBalance(balance));
            // only number balances (type 0) keep their changes; 0 - x prints no change as 0.00, not -0.00
            for (int period : PERIODS) {
                // Each period cell has two lines, the plus delta and then the minus delta negated;
                // plus 5 and minus 2 show 5 above -2, each in the balance's format.
                addCell(row, balance.getType() != 0 ? "" :
                        AmountFormat.formatValue(balance.getDeltaPlus(period), balance.getFormat())
                        + "\n" + AmountFormat.formatValue(0 - balance.getDeltaMinus(period), balance.getFormat()));
            }
            table.addView(row);
        }
    }

    private void addCell(TableRow row, String text) {
        TextView cell = new TextView(this);
        cell.setText(text);
        // 16 pixels on the right and 8 below separate columns and rows; these are raw pixels, not
        // dp.
        cell.setPadding(0, 0, 16, 8);
        row.addView(cell);
    }
}
