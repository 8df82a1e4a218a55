package com.zalnodor.balance;

import android.content.Context;
import android.content.Intent;

import com.zalnodor.balance.view.ThemedActionBarActivity;

/**
 * An account's balances with their changes per day, week, month and year.
 */
public class StatisticsActivity extends ThemedActionBarActivity {

    public static void start(Context context, int accountId) {
        Intent intent = new Intent(context, StatisticsActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        context.startActivity(intent);
    }
}
