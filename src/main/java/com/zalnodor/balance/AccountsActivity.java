package com.zalnodor.balance;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher screen: the accounts, one page per group.
 */
public class AccountsActivity extends AppCompatActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AccountsActivity.class));
    }
}
